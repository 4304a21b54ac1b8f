/*
 * Groups the lists behind a commodity header: Advances, Labels, and two CommodityAndSalon lists,
 * recommend and previous, each with a getter and setter.
 */
package com.veldefen.linglong.model;

import java.util.List;

/**
 * 商品
 */
public class CommodityHeaderInfo {
    private List<Advances> advances;
    private List<Label> labels;//标签
    private List<CommodityAndSalon> recommend;//推荐
    /**
     * Shares recommend's element type, CommodityAndSalon.
     */
    private List<CommodityAndSalon> previous;

    /**
     * Getters return the stored list itself, so a caller's changes to it show in this object.
     */
    public List<Advances> getAdvances() {
        return advances;
    }

    public void setAdvances(List<Advances> advances) {
        this.advances = advances;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }

    public List<CommodityAndSalon> getRecommend() {
        return recommend;
    }

    public void setRecommend(List<CommodityAndSalon> recommend) {
        this.recommend = recommend;
    }

    public List<CommodityAndSalon> getPrevious() {
        return previous;
    }

    public void setPrevious(List<CommodityAndSalon> previous) {
        this.previous = previous;
    }
}
