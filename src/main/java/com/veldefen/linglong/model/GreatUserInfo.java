package com.veldefen.linglong.model;

import java.util.List;

public class GreatUserInfo {
    private int id;
    private String name;
    private String head_img;
    private int post_count;
    private int fav_count;
    private int friend_type;
    private List<SalonCardSmail> salons;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHead_img() {
        return head_img;
    }

    public int getPost_count() {
        return post_count;
    }

    public int getFav_count() {
        return fav_count;
    }

    public int getFriend_type() {
        return friend_type;
    }

    public List<SalonCardSmail> getSalons() {
        return salons;
    }
}
