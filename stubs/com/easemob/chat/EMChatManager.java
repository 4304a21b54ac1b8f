// Stand-in for the Easemob chat SDK: log-in, conversations kept per user in memory, sending through a Transport, events.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat users are "linglong_" + a numeric user id; any such user logs in (the password is not
 * checked). Callbacks and events run on the main thread.
 */
public class EMChatManager {

    /**
     * Carries a sent message to its receiver, who gets it through onMessageReceived. The callback
     * may be called from any thread.
     */
    public interface Transport {
        void send(EMMessage message, EMCallBack callback);
    }

    /** Delivers to the receiver's conversations in this process. */
    public static final Transport IN_PROCESS = new Transport() {
        @Override
        public void send(EMMessage message, EMCallBack callback) {
            if (message.getBody() instanceof ImageMessageBody) {
                ImageMessageBody body = (ImageMessageBody) message.getBody();
                if (body.getRemoteUrl() == null) {
                    body.setRemoteUrl("file://" + body.getLocalUrl());
                }
            }
            getInstance().onMessageReceived(EMMessage.createReceiveMessage(message.getType(), message.getMsgId(),
                    message.getFrom(), message.getTo(), message.getMsgTime(), message.getBody()));
            callback.onSuccess();
        }
    };

    private static EMChatManager instance;
    private static Transport transport = IN_PROCESS;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Hashtable<String, EMConversation>> stores = new HashMap<>();
    private final Map<EMEventListener, List<EMNotifierEvent.Event>> listeners = new LinkedHashMap<>();
    private volatile String currentUser;
    private long lastMsgId;

    public static synchronized EMChatManager getInstance() {
        if (instance == null) {
            instance = new EMChatManager();
        }
        return instance;
    }

    public static void setTransport(Transport newTransport) {
        transport = newTransport;
    }

    public void login(final String username, String password, final EMCallBack callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (username == null || !username.matches("linglong_\\d+")) {
                    callback.onError(204, "User does not exist");
                    return;
                }
                currentUser = username;
                callback.onSuccess();
            }
        });
    }

    public void logout() {
        currentUser = null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /** Loads the signed-in user's conversations, each with its last message in memory. */
    public void loadAllConversations() {
        Hashtable<String, EMConversation> conversations = getAllConversations();
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                conversation.unloadOlder();
            }
        }
    }

    /** The signed-in user's conversations by peer user name (empty when nobody is signed in). */
    public Hashtable<String, EMConversation> getAllConversations() {
        return store(currentUser);
    }

    public EMConversation getConversation(String username) {
        return conversation(currentUser, username);
    }

    public boolean deleteConversation(String username, boolean isGroup, boolean deleteMessages) {
        return getAllConversations().remove(username) != null;
    }

    public boolean clearConversation(String username) {
        EMConversation conversation = getAllConversations().get(username);
        if (conversation == null) {
            return false;
        }
        conversation.clear();
        return true;
    }

    /**
     * Adds the message to its conversation at once (a resent message stays where it is) and
     * hands it to the transport; status ends as SUCCESS or FAIL.
     */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        if (currentUser == null) {
            message.status = EMMessage.Status.FAIL;
            if (callback != null) {
                callback.onError(201, "Not logged in");
            }
            return;
        }
        if (message.msgId == null) {
            message.msgId = nextMsgId();
            message.msgTime = System.currentTimeMillis();
        }
        if (message.from == null) {
            message.from = currentUser;
        }
        getConversation(message.getTo()).addMessage(message, false);
        message.status = EMMessage.Status.INPROGRESS;
        transport.send(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                finish(EMMessage.Status.SUCCESS, 0, null);
            }

            @Override
            public void onError(int code, String error) {
                finish(EMMessage.Status.FAIL, code, error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            private void finish(final EMMessage.Status status, final int code, final String error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        message.status = status;
                        if (callback != null) {
                            if (status == EMMessage.Status.SUCCESS) {
                                callback.onSuccess();
                            } else {
                                callback.onError(code, error);
                            }
                        }
                        fire(new EMNotifierEvent(EMNotifierEvent.Event.EventDeliveryAck, message));
                    }
                });
            }
        });
    }

    /**
     * Stores a message that arrived for its receiver (getTo()) as unread; when the receiver is
     * signed in, EventNewMessage goes to the listeners. May be called from any thread.
     */
    public void onMessageReceived(final EMMessage message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                conversation(message.getTo(), message.getFrom()).addMessage(message, true);
                if (message.getTo().equals(currentUser)) {
                    fire(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
                }
            }
        });
    }

    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        synchronized (listeners) {
            listeners.put(listener, Arrays.asList(events));
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void fire(EMNotifierEvent event) {
        Map<EMEventListener, List<EMNotifierEvent.Event>> copy;
        synchronized (listeners) {
            copy = new LinkedHashMap<>(listeners);
        }
        for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> entry : copy.entrySet()) {
            if (entry.getValue().contains(event.getEvent())) {
                entry.getKey().onEvent(event);
            }
        }
    }

    private synchronized Hashtable<String, EMConversation> store(String user) {
        if (user == null) {
            return new Hashtable<>();
        }
        Hashtable<String, EMConversation> conversations = stores.get(user);
        if (conversations == null) {
            conversations = new Hashtable<>();
            stores.put(user, conversations);
        }
        return conversations;
    }

    private EMConversation conversation(String owner, String peer) {
        Hashtable<String, EMConversation> conversations = store(owner);
        synchronized (conversations) {
            EMConversation conversation = conversations.get(peer);
            if (conversation == null) {
                conversation = new EMConversation(peer);
                conversations.put(peer, conversation);
            }
            return conversation;
        }
    }

    private synchronized String nextMsgId() {
        lastMsgId = Math.max(lastMsgId + 1, System.currentTimeMillis());
        return String.valueOf(lastMsgId);
    }
}
