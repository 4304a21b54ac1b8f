package com.veldefen.linglong.model;

import java.util.List;

public class CategoryList {
    private int current_page;
    private int total_page;
    private List<SalonCard> results;
    private List<UserInfoDetail> users;

    public int getCurrent_page() {
        return current_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public List<SalonCard> getResults() {
        return results;
    }

    public List<UserInfoDetail> getUsers() {
        return users;
    }
}
