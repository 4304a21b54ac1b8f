/*
 * Pairs an EMConversation from the Easemob chat library with the avatar, hxid and nickname shown
 * for it.
 */
package com.veldefen.linglong.model;

import com.easemob.chat.EMConversation;

/**
 * 环信会话列表
 */
public class ConversationPageDate {
    public boolean isInitDate;
    public EMConversation emConversation;

    public String avatra;
    public String hxid;
    public String nickname;
}
