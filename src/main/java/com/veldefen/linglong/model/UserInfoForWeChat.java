/*
 * Public fields for a user's image, ids, channel, gender, phone, openid and nickname; no logic.
 */
package com.veldefen.linglong.model;

public class UserInfoForWeChat {
    public String img;
    public String uuid;
    public String channel;
    public String gender;
    public String phone;
    public String openid;
    public String nickname;
}
