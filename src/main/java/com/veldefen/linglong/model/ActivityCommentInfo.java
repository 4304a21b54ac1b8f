package com.veldefen.linglong.model;

/**
 * 活动评论
 */
public class ActivityCommentInfo {
}
