// Stand-in for the Easemob chat SDK: log-in, conversations kept per user in memory, sending through a Transport, events.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat users are "linglong_" + a numeric user id; any such user logs in (the password is not
 * checked). Callbacks and events run on the main thread. Messages go through the server stand-in
 * when the setting "linglong.portal" names it (else in-process), unless setTransport chose another way.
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

    /**
     * Relays through the app's server stand-in (the setting "linglong.portal"): chat/send takes a message for a
     * user of the app (an image goes along as base64 and gets a URL there); chat/receive hands the signed-in
     * user what waits for them, asked every 300 ms while someone is signed in.
     */
    public static final Transport SERVER = new Transport() {
        @Override
        public void send(final EMMessage message, final EMCallBack callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> form = new LinkedHashMap<>();
                        form.put("id", message.getMsgId());
                        form.put("from", message.getFrom());
                        form.put("to", message.getTo());
                        form.put("time", String.valueOf(message.getMsgTime()));
                        form.put("type", message.getType().name());
                        MessageBody body = message.getBody();
                        if (body instanceof TextMessageBody) {
                            form.put("text", ((TextMessageBody) body).getMessage());
                        } else if (body instanceof LocationMessageBody) {
                            form.put("lat", ((LocationMessageBody) body).getLatitude());
                            form.put("lng", ((LocationMessageBody) body).getLongitude());
                        } else if (body instanceof ImageMessageBody) {
                            form.put("image", android.util.Base64.encodeToString(java.nio.file.Files.readAllBytes(
                                    new java.io.File(((ImageMessageBody) body).getLocalUrl()).toPath()), android.util.Base64.NO_WRAP));
                        }
                        JsonObject reply = post("chat/send", form);
                        if (reply.get("errorCode").getAsInt() != 0) {
                            callback.onError(reply.get("errorCode").getAsInt(), reply.get("description").getAsString());
                            return;
                        }
                        if (body instanceof ImageMessageBody) {
                            ((ImageMessageBody) body).setRemoteUrl(reply.getAsJsonObject("result").get("url").getAsString());
                        }
                        callback.onSuccess();
                    } catch (Exception e) {
                        callback.onError(300, String.valueOf(e));
                    }
                }
            }).start();
        }
    };

    private static EMChatManager instance;
    private static Transport transport;
    private Thread poller;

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
                // Only the name pattern decides the result, and nothing is sent anywhere. The
                // Easemob SDK instead authenticates the user name and password with its server,
                // and a wrong password fails there.
                if (username == null || !username.matches("linglong_\\d+")) {
                    callback.onError(204, "User does not exist");
                    return;
                }
                currentUser = username;
                startPolling();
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
        // Nothing is read from storage: conversations live only in memory for this process, so
        // they are gone after a restart. The Easemob SDK keeps them in a local database.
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
        // isGroup and deleteMessages are ignored, and the conversation is only dropped from
        // memory. The Easemob SDK can also delete the conversation's stored messages.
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
        // The portal property, when set, routes messages to the server over HTTP instead of
        // contacting Easemob's service. Without it, delivery happens in this process.
        Transport via = transport != null ? transport : System.getProperty("linglong.portal") != null ? SERVER : IN_PROCESS;
        via.send(message, new EMCallBack() {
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

    private synchronized void startPolling() {
        if (poller != null || System.getProperty("linglong.portal") == null) {
            return;
        }
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    String user = currentUser;
                    try {
                        if (user != null) {
                            for (JsonElement item : post("chat/receive", Collections.singletonMap("user", user))
                                    .getAsJsonArray("result")) {
                                onMessageReceived(received(item.getAsJsonObject()));
                            }
                        }
                        Thread.sleep(300);
                    } catch (Exception e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            }
        }, "chat-receive");
        poller.setDaemon(true);
        poller.start();
    }

    private static EMMessage received(JsonObject m) {
        EMMessage.Type type = EMMessage.Type.valueOf(m.get("type").getAsString());
        MessageBody body = type == EMMessage.Type.TXT ? new TextMessageBody(m.get("text").getAsString())
                : type == EMMessage.Type.IMAGE ? new ImageMessageBody(m.get("url").getAsString())
                : new LocationMessageBody(m.get("lat").getAsString(), m.get("lng").getAsString());
        return EMMessage.createReceiveMessage(type, m.get("id").getAsString(), m.get("from").getAsString(),
                m.get("to").getAsString(), Long.parseLong(m.get("time").getAsString()), body);
    }

    private static JsonObject post(String path, Map<String, String> form) throws java.io.IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + System.getProperty("linglong.portal")
                + "/linglong/api/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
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
