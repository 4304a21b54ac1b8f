/*
 * Holds one comment on an activity, with its author and the comment it answers in the target
 * fields. It has getters only, so values can be set only by reflection, as Gson does, or from
 * within the class.
 */
package com.veldefen.linglong.model;

/**
 * 活动评论
 */
public class ActivityCommentInfo {
    private int id;
    private int createrId;
    private String createrName;
    private String createrImg;
    /**
     * A long here, unlike the String create_at in Comment.
     */
    private long createAt;
    private String content;
    private int targetId;
    private String targetContent;
    private String targetCreaterName;

    public int getId() {
        return id;
    }

    public int getCreaterId() {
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

    public String getContent() {
        return content;
    }

    public int getTargetId() {
        return targetId;
    }

    public String getTargetContent() {
        return targetContent;
    }

    public String getTargetCreaterName() {
        return targetCreaterName;
    }
}
