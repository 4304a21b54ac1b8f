package com.veldefen.linglong.EM.widget.chatrow;

/**
 * Custom chat rows a chat screen can hand to EaseChatMessageList.init. Nothing in the app supplies
 * one, so no member is asked of it and the list draws its own rows.
 */
public interface ChatRowProvider {
}
