package com.veldefen.linglong.model;

import java.util.List;

public class HotLabelInfo {
    private int id;
    private String name;
    private List<SalonCardSmail> salonlist;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SalonCardSmail> getSalonlist() {
        return salonlist;
    }
}
