/*
 * Holds one post with its vote counts, author and salon, through plain getters and setters. It is
 * Serializable with no declared serialVersionUID, so its serialized form changes whenever its
 * fields change.
 */
package com.veldefen.linglong.model;

import java.io.Serializable;

/**
 * 点赞
 */
public class GreatePost implements Serializable {
    /**
     * Fields mix snake_case (down_count, salon_id) and camelCase (commentCount, upDownType); if
     * parsed by Gson, each must match its JSON key exactly as written.
     */
    private int down_count;//踩数
    private int type;//帖子类型
    private int up_count;//赞数
    private int creater_id;//发帖人Id
    /**
     * deleteFlag, foldFlag and upDownType are ints whose values nothing in this class checks; an
     * unset one reads 0.
     */
    private int deleteFlag;
    private int commentCount;
    private int foldFlag;
    private int replyId;
    private int id;
    private int upDownType;
    /**
     * salon_title and salon_id are stored independently; setting one leaves the other as it was.
     */
    private String salon_title;
    private int salon_id;
    private int friend_type;

    public int getFriend_type() {
        return friend_type;
    }

    public void setFriend_type(int friend_type) {
        this.friend_type = friend_type;
    }

    public int getSalon_id() {
        return salon_id;
    }

    public void setSalon_id(int salon_id) {
        this.salon_id = salon_id;
    }

    public int getDown_count() {
        return down_count;
    }

    public void setDown_count(int down_count) {
        this.down_count = down_count;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUp_count() {
        return up_count;
    }

    public void setUp_count(int up_count) {
        this.up_count = up_count;
    }

    public int getCreater_id() {
        return creater_id;
    }

    public void setCreater_id(int creater_id) {
        this.creater_id = creater_id;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(int deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public int getFoldFlag() {
        return foldFlag;
    }

    public void setFoldFlag(int foldFlag) {
        this.foldFlag = foldFlag;
    }

    public int getReplyId() {
        return replyId;
    }

    public void setReplyId(int replyId) {
        this.replyId = replyId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Setters check no ranges, so a negative count set here is kept as given.
     */
    public int getUpDownType() {
        return upDownType;
    }

    public void setUpDownType(int upDownType) {
        this.upDownType = upDownType;
    }

    public String getSalon_title() {
        return salon_title;
    }

    public void setSalon_title(String salon_title) {
        this.salon_title = salon_title;
    }

    /**
     * Declared below the methods, these four Strings are still ordinary fields; their position in
     * the class changes nothing.
     */
    private String createrName;//发帖人名
    /**
     * The post time is a String, not a number, so sorting by it needs parsing first.
     */
    private String createAt;//发表时间
    private String content;//内容
    private String createrHeadImg;//发表人头像地址

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreaterHeadImg() {
        return createrHeadImg;
    }

    public void setCreaterHeadImg(String createrHeadImg) {
        this.createrHeadImg = createrHeadImg;
    }
}
