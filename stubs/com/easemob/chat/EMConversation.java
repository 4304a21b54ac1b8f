// Stand-in for the Easemob chat SDK: the messages one user has with one peer.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Every message of the conversation is kept in stored (the "database"); messages holds the newest
 * part of it that is loaded, oldest first, and grows towards the past with loadMoreMsgFromDB.
 */
public class EMConversation {

    private final String userName;
    private final List<EMMessage> stored = new ArrayList<>();
    private final List<EMMessage> messages = new ArrayList<>();
    private int unreadMsgCount;

    EMConversation(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isGroup() {
        return false;
    }

    public int getMsgCount() {
        return messages.size();
    }

    public int getAllMsgCount() {
        return stored.size();
    }

    public EMMessage getMessage(int position) {
        return messages.get(position);
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public EMMessage getLastMessage() {
        return stored.isEmpty() ? null : stored.get(stored.size() - 1);
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void markAllMessagesAsRead() {
        unreadMsgCount = 0;
    }

    /**
     * Loads up to pageSize stored messages older than startMsgId (null: older than the loaded
     * ones) in front of the loaded messages and returns them.
     */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        if (startMsgId == null && !messages.isEmpty()) {
            startMsgId = messages.get(0).getMsgId();
        }
        int end = stored.size();
        if (startMsgId != null) {
            end = -1;
            for (int i = 0; i < stored.size(); i++) {
                if (startMsgId.equals(stored.get(i).getMsgId())) {
                    end = i;
                    break;
                }
            }
        }
        List<EMMessage> page = new ArrayList<>();
        if (end > 0) {
            page.addAll(stored.subList(Math.max(0, end - pageSize), end));
            messages.addAll(0, page);
        }
        return page;
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return loadMoreMsgFromDB(startMsgId, pageSize);
    }

    void addMessage(EMMessage message, boolean unread) {
        if (!stored.contains(message)) {
            stored.add(message);
            messages.add(message);
        }
        if (unread) {
            unreadMsgCount++;
        }
    }

    void clear() {
        stored.clear();
        messages.clear();
        unreadMsgCount = 0;
    }

    /** Leaves only the last message loaded, as after a fresh log-in. */
    void unloadOlder() {
        messages.clear();
        if (!stored.isEmpty()) {
            messages.add(stored.get(stored.size() - 1));
        }
    }
}
