package com.veldefen.linglong.model;

import java.util.List;

public class CommodityResult {
    private Page page;
    private List<Commodity> commodity;

    public Page getPage() {
        return page;
    }

    public List<Commodity> getCommodity() {
        return commodity;
    }
}
