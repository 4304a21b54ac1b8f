/*
 * Holds the isforbid value as a String, not a boolean, so callers compare its text; toString
 * prints it in quotes.
 */
package com.veldefen.linglong.model;

/**
 * 用发帖权限
 */
public class Isforbid {
    private String isforbid;

    public String getIsforbid() {
        return isforbid;
    }

    public void setIsforbid(String isforbid) {
        this.isforbid = isforbid;
    }

    @Override
    public String toString() {
        return "Isforbid{" +
                "isforbid='" + isforbid + '\'' +
                '}';
    }
}
