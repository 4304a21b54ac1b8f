/*
 * Groups a Salon with its tag, its creator's details, a list of GreatePost entries and two int
 * counters, so they can travel as one Serializable unit. It only holds references, and the getters
 * return the same objects, so changes made through them show up here.
 */
package com.veldefen.linglong.model;

import java.io.Serializable;
import java.util.List;

public class SalonDetail implements Serializable {
    private Salon salon;
    private int del_btn;
    private SalonTag salon_tag;
    private UserInfoDetail creater;
    private int fold_count;

    public List<GreatePost> getGreateposts() {
        return greateposts;
    }

    public void setGreateposts(List<GreatePost> greateposts) {
        this.greateposts = greateposts;
    }

    /**
     * Declared after its accessors; null until setGreateposts is called.
     */
    private List<GreatePost> greateposts;


    public int getFold_count() {
        return fold_count;
    }

    public void setFold_count(int fold_count) {
        this.fold_count = fold_count;
    }

    public SalonTag getSalon_tag() {
        return salon_tag;
    }

    public void setSalon_tag(SalonTag salon_tag) {
        this.salon_tag = salon_tag;
    }

    public Salon getSalon() {
        return salon;
    }

    public void setSalon(Salon salon) {
        this.salon = salon;
    }

    public UserInfoDetail getCreater() {
        return creater;
    }

    public void setCreater(UserInfoDetail creater) {
        this.creater = creater;
    }

    public int getDel_btn() {
        return del_btn;
    }

    public void setDel_btn(int del_btn) {
        this.del_btn = del_btn;
    }
}
