package com.veldefen.linglong.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * One part of a salon's or post's body: a text, an image (Qiniu key) or an audio. A body is sent and stored as the
 * JSON text of a Content array.
 */
public class Content implements Serializable {
    private String text;
    private String image;
    private Audio audio;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Audio getAudio() {
        return audio;
    }

    public static String contents2Json(List<Content> contents) {
        return new Gson().toJson(contents);
    }
}
