package com.veldefen.linglong.model;

import java.util.List;

public class PreviousResponse {
    private List<CommodityAndSalon> results;

    public List<CommodityAndSalon> getResults() {
        return results;
    }
}
