package com.veldefen.linglong.model;

/**
 * Result of special/get. No field of it is read.
 */
public class SingleSpecial {
}
