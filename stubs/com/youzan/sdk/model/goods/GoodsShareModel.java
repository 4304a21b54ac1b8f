// Stand-in for the Youzan shop SDK: the share data of a shop page.
package com.youzan.sdk.model.goods;

public class GoodsShareModel {
    private final String title;
    private final String link;
    private final String imgUrl;

    public GoodsShareModel(String title, String link, String imgUrl) {
        this.title = title;
        this.link = link;
        this.imgUrl = imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
