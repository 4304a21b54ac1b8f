/*
 * Holds one subscribe status, whose field starts at -1 until a value is set.
 */
package com.veldefen.linglong.model;

/**
 * 关注相关信息
 */
public class GetSubscribeResponse {
    public int subscribestatus = -1;  // -1，初始化
}
