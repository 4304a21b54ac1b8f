package com.veldefen.linglong.model;

public class ActLikeResponse {
    /**
     * true 已喜欢
     * false 没有喜欢
     */
    public boolean isLike;
    /**
     * Like count sent together with isLike in the same response.
     */
    public int up_count;
}
