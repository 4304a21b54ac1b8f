/*
 * Wraps a single ActivityPostInfo in post, with a plain getter and setter.
 */
package com.veldefen.linglong.model;

public class ActivityPostResponse {
    private ActivityPostInfo post;

    public ActivityPostInfo getPost() {
        return post;
    }

    public void setPost(ActivityPostInfo post) {
        this.post = post;
    }
}
