/*
 * Serializable pair of an int index and a list of image URL strings.
 */
package com.veldefen.linglong.model;

import java.io.Serializable;
import java.util.List;

public class ImgsInfo implements Serializable {
    public int     index ;
    public List<String>     imageURLArr ;
}
