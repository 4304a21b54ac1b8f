package com.veldefen.linglong.model;

/**
 * 消息配置
 */
public class MessageConfig {
}
