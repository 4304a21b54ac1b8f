package com.veldefen.linglong.model;

import java.util.List;

public class SalonMainLabel {
    private int current_page;
    private int total_page;
    private List<SalonCard> results;

    public int getCurrent_page() {
        return current_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public List<SalonCard> getResults() {
        return results;
    }
}
