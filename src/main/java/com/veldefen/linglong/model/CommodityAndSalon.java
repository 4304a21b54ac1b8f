package com.veldefen.linglong.model;

import java.util.List;

public class CommodityAndSalon {
    private Salon ecommerce;
    private List<Commodity> commodity;

    public Salon getEcommerce() {
        return ecommerce;
    }

    public List<Commodity> getCommodity() {
        return commodity;
    }
}
