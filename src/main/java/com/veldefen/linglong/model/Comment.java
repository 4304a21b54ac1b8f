/*
 * Holds one comment on a post, with its author and, in the reply_ fields, the person it answers;
 * every field has a plain getter and setter.
 */
package com.veldefen.linglong.model;

public class Comment {
    /**
     * Field names are snake_case. If parsed by Gson, as Account's info is, each name must match
     * its JSON key, and a missing key leaves an int at 0 and a String at null.
     */
    private int id;
    /**
     * Being ints, reply_id and reply_creater_id can't be null; unset they read 0, while
     * reply_creater_name reads null.
     */
    private int reply_id;
    private int post_id;
    private int creater_id;
    /**
     * The creation time is kept as a String, so ordering by time needs parsing first.
     */
    private String create_at;
    private String creater_name;
    private int reply_creater_id;    //被回复人的ID
    private String reply_creater_name;//被回复人名称
    private String content;//内容
    private String creater_head_img;//头像地址
    private int relation;//关系

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReply_id() {
        return reply_id;
    }

    public void setReply_id(int reply_id) {
        this.reply_id = reply_id;
    }

    public int getPost_id() {
        return post_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    public int getCreater_id() {
        return creater_id;
    }

    public void setCreater_id(int creater_id) {
        this.creater_id = creater_id;
    }

    public String getCreate_at() {
        return create_at;
    }

    public void setCreate_at(String create_at) {
        this.create_at = create_at;
    }

    public String getCreater_name() {
        return creater_name;
    }

    public void setCreater_name(String creater_name) {
        this.creater_name = creater_name;
    }

    public int getReply_creater_id() {
        return reply_creater_id;
    }

    public void setReply_creater_id(int reply_creater_id) {
        this.reply_creater_id = reply_creater_id;
    }

    public String getReply_creater_name() {
        return reply_creater_name;
    }

    public void setReply_creater_name(String reply_creater_name) {
        this.reply_creater_name = reply_creater_name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreater_head_img() {
        return creater_head_img;
    }

    public void setCreater_head_img(String creater_head_img) {
        this.creater_head_img = creater_head_img;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }
}
