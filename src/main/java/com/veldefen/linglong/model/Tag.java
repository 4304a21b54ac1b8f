package com.veldefen.linglong.model;

/**
 * Holder of tag/getTag's result (Tags). No field of it is read.
 */
public class Tag {

    public static class Tags {
    }
}
