package com.veldefen.linglong.model;

public class Message {
    private int id;
    private int type;
    private int readFlag;
    private String name;
    private String message;
    private String title;
    private String url;
    private int postId;
    private int commentId;
    private int salonId;
    private int sourceId;
    private int userId;
    private int replyId;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getPostId() {
        return postId;
    }

    public int getCommentId() {
        return commentId;
    }

    public int getSalonId() {
        return salonId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getUserId() {
        return userId;
    }

    public int getReplyId() {
        return replyId;
    }
}
