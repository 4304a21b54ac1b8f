package com.veldefen.linglong.model;

public class DraftCount {
    private int count;

    public int getCount() {
        return count;
    }
}
