package com.veldefen.linglong.model;

/**
 * 启动页动作
 */
public class LaunchAction {
}
