package com.veldefen.linglong.model;

import java.io.Serializable;

/**
 * type: 1 take part, 2 reply, 3 quote. content is JSON text of a Content array.
 * upDownType: 0 none, 1 up, 2 down.
 */
public class Post implements Serializable {
    private int id;
    private int type;
    private int salon_id;
    private int creater_id;
    private String createrName;
    private String createrHeadImg;
    private int upDownType;
    private int up_count;
    private int down_count;
    private int commentCount;
    private String content;
    private int friend_type;
    private int reply_id;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSalon_id() {
        return salon_id;
    }

    public int getCreater_id() {
        return creater_id;
    }

    public String getCreaterName() {
        return createrName;
    }

    public String getCreaterHeadImg() {
        return createrHeadImg;
    }

    public int getUpDownType() {
        return upDownType;
    }

    public void setUpDownType(int upDownType) {
        this.upDownType = upDownType;
    }

    public int getUp_count() {
        return up_count;
    }

    public void setUp_count(int up_count) {
        this.up_count = up_count;
    }

    public int getDown_count() {
        return down_count;
    }

    public void setDown_count(int down_count) {
        this.down_count = down_count;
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

    public void setFriend_type(int friend_type) {
        this.friend_type = friend_type;
    }

    public int getReply_id() {
        return reply_id;
    }

    public static class PostWrapper implements Serializable {
        private Post post;

        public Post getPost() {
            return post;
        }
    }
}
