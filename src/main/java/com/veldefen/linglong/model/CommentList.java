package com.veldefen.linglong.model;

import java.util.List;

public class CommentList {
    private int current_page;
    private int total_page;
    private List<Comment> results;

    public int getCurrent_page() {
        return current_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public List<Comment> getResults() {
        return results;
    }

    public static class CommentWrapper {
        private CommentList comment;

        public CommentList getComment() {
            return comment;
        }
    }
}
