package com.veldefen.linglong.model;

import java.util.List;

/**
 * A goods row ({img, title, price, url}) or, set by the shop screen, one of its other rows:
 * type 1 recommend / 2 previous (commodityAndSalon), advances, or the tag list (tagInfos).
 */
public class CommodityNormal {
    private int type;
    private String img;
    private String title;
    private String price;
    private String url;
    private transient CommodityAndSalon commodityAndSalon;
    private transient Advances advances;
    private transient boolean firstData;
    private transient boolean showAll;
    private transient List<CommodityTag.TagInfo> tagInfos;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getUrl() {
        return url;
    }

    public CommodityAndSalon getCommodityAndSalon() {
        return commodityAndSalon;
    }

    public void setCommodityAndSalon(CommodityAndSalon commodityAndSalon) {
        this.commodityAndSalon = commodityAndSalon;
    }

    public Advances getAdvances() {
        return advances;
    }

    public void setAdvances(Advances advances) {
        this.advances = advances;
    }

    public boolean isFirstData() {
        return firstData;
    }

    public void setIsFirstData(boolean firstData) {
        this.firstData = firstData;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setIsShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public List<CommodityTag.TagInfo> getTagInfos() {
        return tagInfos;
    }

    public void setTagInfos(List<CommodityTag.TagInfo> tagInfos) {
        this.tagInfos = tagInfos;
    }
}
