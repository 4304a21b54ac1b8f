package com.veldefen.linglong.model;

import java.util.List;

public class PostList {
    private int current_page;
    private int total_page;
    private List<Post> post;

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public List<Post> getPost() {
        return post;
    }
}
