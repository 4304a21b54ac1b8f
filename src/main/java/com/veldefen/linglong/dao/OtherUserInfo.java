package com.veldefen.linglong.dao;

/**
 * Avatar and nickname of a chat peer (table OTHER_USER_INFO), one row per chat user name
 * ("linglong_" + user id).
 */
public class OtherUserInfo {

    private String userId;
    private String avatar;
    private String nickname;

    public OtherUserInfo() {
    }

    public OtherUserInfo(String userId, String avatar, String nickname) {
        this.userId = userId;
        this.avatar = avatar;
        this.nickname = nickname;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
