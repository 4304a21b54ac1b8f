// Stand-in for the Easemob chat SDK: one chat message (text, image or location) between two users.
package com.easemob.chat;

import java.io.File;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, LOCATION
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Status {
        CREATE, INPROGRESS, SUCCESS, FAIL
    }

    public Status status = Status.CREATE;

    String msgId;
    String from;
    long msgTime;
    private final String to;
    private final Type type;
    private final MessageBody body;

    EMMessage(Type type, String from, String to, MessageBody body) {
        this.type = type;
        this.from = from;
        this.to = to;
        this.body = body;
    }

    public static EMMessage createTxtSendMessage(String content, String toUsername) {
        return new EMMessage(Type.TXT, EMChatManager.getInstance().getCurrentUser(), toUsername,
                new TextMessageBody(content));
    }

    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginal, String toUsername) {
        ImageMessageBody body = new ImageMessageBody(new File(filePath));
        body.setSendOriginalImage(sendOriginal);
        return new EMMessage(Type.IMAGE, EMChatManager.getInstance().getCurrentUser(), toUsername, body);
    }

    public static EMMessage createLocationSendMessage(String latitude, String longitude, String toUsername) {
        return new EMMessage(Type.LOCATION, EMChatManager.getInstance().getCurrentUser(), toUsername,
                new LocationMessageBody(latitude, longitude));
    }

    /**
     * A message as it arrives for its receiver; a transport hands it to
     * EMChatManager.onMessageReceived.
     */
    public static EMMessage createReceiveMessage(Type type, String msgId, String from, String to, long msgTime,
                                                 MessageBody body) {
        EMMessage message = new EMMessage(type, from, to, body);
        message.msgId = msgId;
        message.msgTime = msgTime;
        message.status = Status.SUCCESS;
        return message;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    public MessageBody getBody() {
        return body;
    }

    /**
     * Always Chat in this stub, whatever the message is; the SDK's message keeps a chat type set
     * on it, so group and chat-room messages report their own type there.
     */
    public ChatType getChatType() {
        return ChatType.Chat;
    }
}
