/*
 * Holds an int errorCode plus result and description strings for one push-setting reply.
 */
package com.veldefen.linglong.model;

/**
 * 设置用户推送接口的返回結果
 */
public class PushSetting {

    public int      errorCode ;
    public String       result ;
    public String       description ;

}
