package com.veldefen.linglong.model;

public class Relationship {
    private int type;

    public int getType() {
        return type;
    }
}
