/*
 * Serializable record of a chat user's avatar, nickname and hxid.
 */
package com.veldefen.linglong.model;

import java.io.Serializable;

/**
 * 环信用户对象
 */
public class EMUserInfo implements Serializable {

    public String    avatar;
    public String    nickname;
    public String    hxid ;

}
