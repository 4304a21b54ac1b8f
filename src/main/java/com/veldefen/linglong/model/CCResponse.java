package com.veldefen.linglong.model;

import java.util.List;

public class CCResponse {
    private int current_page;
    private int total_page;
    private Good good;

    public int getCurrent_page() {
        return current_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public Good getGood() {
        return good;
    }

    public static class Good {
        private List<GoodInfo> list;

        public List<GoodInfo> getList() {
            return list;
        }
    }
}
