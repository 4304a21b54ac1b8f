package com.veldefen.linglong.model;

public class Commodity {
    private int id;
    private String img;
    private String yzimg;
    private String title;
    private String price;
    private String old_price;
    private String content;
    private String url;

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getYzimg() {
        return yzimg;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getOld_price() {
        return old_price;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
