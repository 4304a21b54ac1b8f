package com.veldefen.linglong.model;

import java.util.List;

public class SpecialByLabel {
    private List<Special> specials;

    public List<Special> getSpecials() {
        return specials;
    }
}
