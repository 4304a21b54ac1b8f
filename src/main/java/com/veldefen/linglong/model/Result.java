package com.veldefen.linglong.model;

import java.util.List;

public class Result {
    private Users users;

    public Users getUsers() {
        return users;
    }

    public static class Users {
        private int current_page;
        private int total_page;
        private List<Results> results;

        public int getCurrent_page() {
            return current_page;
        }

        public int getTotal_page() {
            return total_page;
        }

        public List<Results> getResults() {
            return results;
        }
    }
}
