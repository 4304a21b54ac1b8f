package com.veldefen.linglong.model;

import java.util.List;

public class FavUserList {
    private int current_page;
    private int total_page;
    private List<UserInfoDetail> results;

    public int getCurrent_page() {
        return current_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public List<UserInfoDetail> getResults() {
        return results;
    }
}
