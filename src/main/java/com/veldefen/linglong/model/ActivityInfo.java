package com.veldefen.linglong.model;

/**
 * content is JSON text of a Content array. type: 1 text replies, 2 image posts.
 */
public class ActivityInfo {
    private int id;
    private String title;
    private String img;
    private String content;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
