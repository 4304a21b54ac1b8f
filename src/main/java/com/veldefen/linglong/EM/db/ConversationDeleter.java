package com.veldefen.linglong.EM.db;

import android.content.Context;

import com.veldefen.linglong.LinglongApplication;

/**
 * Deletes what the app keeps locally about a chat peer once the conversation is deleted.
 */
public class ConversationDeleter {

    private final Context context;

    public ConversationDeleter(Context context) {
        this.context = context;
    }

    /** Removes the stored avatar and nickname of the chat user (e.g. "linglong_42"). */
    public void delete(String username) {
        ((LinglongApplication) context.getApplicationContext()).getDaoSession()
                .getOtherUserInfoDao().deleteByKey(username);
    }
}
