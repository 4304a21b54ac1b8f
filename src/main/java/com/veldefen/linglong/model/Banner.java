/*
 * Read-only data for one banner: its id, image, title and link address. The nested Banners class
 * wraps a list of them in a field named banners.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class Banner {
    private int id;
    private String img;
    private String title;
    private String url;

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public static class Banners {
        private List<Banner> banners;

        public List<Banner> getBanners() {
            return banners;
        }
    }
}
