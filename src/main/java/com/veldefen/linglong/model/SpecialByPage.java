package com.veldefen.linglong.model;

import java.util.List;

public class SpecialByPage {
    private List<Special> specials;
    private Page page;

    public List<Special> getSpecials() {
        return specials;
    }

    public Page getPage() {
        return page;
    }
}
