package com.veldefen.linglong.model;

import java.io.Serializable;

public class SalonTag implements Serializable {
}
