/*
 * Public string fields for a login reply: status, userid, token, openid and uuid.
 */
package com.veldefen.linglong.model;

public class WeChatLoginResponse {
    public String status;
    public String userid;
    public String token;
    public String openid;
    public String uuid;
}
