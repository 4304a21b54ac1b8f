/*
 * Data for one post in an activity: its author, creation time, like state and counts, and its body
 * both as raw text and as a parsed list. Apart from contents, only upState and upCount have
 * setters, so the client can change the like state and count of a post it already holds without
 * replacing the object.
 */
package com.veldefen.linglong.model;

import java.util.List;

/**
 * content is JSON text of a Content array; contents is its parsed copy, kept on the client only.
 */
public class ActivityPostInfo {
    private long id;
    private int activityId;
    private String activityTitle;
    private long createrId;
    private String createrName;
    private String createrImg;
    private long createAt;
    private int upState;
    private int upCount;
    private int commentCount;
    private String content;
    private int friend_type;
    /**
     * transient, so serialization leaves it out and it stays null until setContents fills it from
     * the content text.
     */
    private transient List<Content> contents;

    public long getId() {
        return id;
    }

    public int getActivityId() {
        return activityId;
    }

    public String getActivityTitle() {
        return activityTitle;
    }

    public long getCreaterId() {
        return createrId;
    }

    public String getCreaterName() {
        return createrName;
    }

    public String getCreaterImg() {
        return createrImg;
    }

    public long getCreateAt() {
        return createAt;
    }

    public int getUpState() {
        return upState;
    }

    /**
     * Changed together with upCount when the like state is changed on the client.
     */
    public void setUpState(int upState) {
        this.upState = upState;
    }

    public int getUpCount() {
        return upCount;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getContent() {
        return content;
    }

    public int getFriend_type() {
        return friend_type;
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }
}
