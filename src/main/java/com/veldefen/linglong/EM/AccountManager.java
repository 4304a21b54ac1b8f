package com.veldefen.linglong.EM;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.veldefen.linglong.model.Account;

/**
 * The chat session of the signed-in account. Its chat user name is "linglong_" + the user id.
 */
public class AccountManager {

    private static final String TAG = "AccountManager";
    private static final String CHAT_PASSWORD = "linglong";

    private static AccountManager instance;

    private Context appContext;
    private String currentUsername;

    /**
     * A new chat message tells the conversation list ("easemob.has.new.msg") and the message tab
     * (ACTION_SET_MSG_ICON); while no chat screen is open it also shows a notification.
     */
    private final EMEventListener newMessageListener = new EMEventListener() {
        @Override
        public void onEvent(EMNotifierEvent event) {
            appContext.sendBroadcast(new Intent("easemob.has.new.msg"));
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_SET_MSG_ICON"));
            if (!Dispatcher.getInstance().hasActivity()) {
                Dispatcher.getInstance().getNotifier().onNewMessage((EMMessage) event.getData());
            }
        }
    };

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Sets up the chat layer once; later calls do nothing.
     */
    public void init(Context context) {
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();
        EMChatManager.getInstance().registerEventListener(newMessageListener,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    /**
     * Logs the signed-in account into chat; does nothing without a valid account.
     */
    public void login(Context context) {
        if (Account.hasValidAccount()) {
            login("linglong_" + Account.getAccount().getUserid(), CHAT_PASSWORD);
        }
    }

    public void login(final String username, String password) {
        EMChatManager.getInstance().login(username, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                setCurrentUsername(username);
                EMChatManager.getInstance().loadAllConversations();
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "chat login failed: " + code + " " + message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    public void setCurrentUsername(String username) {
        currentUsername = username;
    }

    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMChatManager.getInstance().logout();
        currentUsername = null;
        Dispatcher.getInstance().getNotifier().reset();
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
