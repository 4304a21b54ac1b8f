/*
 * Shows one conversation's messages in a ListView wrapped by a SwipeRefreshLayout, both created in
 * code. init looks up the conversation, attaches the adapter and scrolls to the end. Each refresh
 * copies the conversation's loaded messages into the messages array the adapter reads, so later
 * changes show only after another refresh. Rows use a sent or received layout depending on whether
 * the signed-in chat user is the sender. Taps on the avatar, the bubble and the failed-send mark
 * are passed to the item click listener.
 */
package com.veldefen.linglong.EM.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.veldefen.linglong.EM.ui.ChatFragment2;
import com.veldefen.linglong.EM.widget.chatrow.ChatRowProvider;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.UserInfoDetail;

import java.io.File;

/**
 * The messages of one conversation, oldest at the top, inside a pull-to-refresh layout. Own
 * messages are drawn on the right, the peer's on the left; text, image and location rows.
 * Call the refresh methods on the main thread after the conversation changed.
 */
public class EaseChatMessageList extends FrameLayout {

    public interface MessageListItemClickListener {
        void onAvatarClick(String username);

        /**
         * The result is returned from the bubble's long-click handler; true consumes the long
         * click.
         */
        boolean onMessageLongClick(EMMessage message);

        void onResendClick(EMMessage message);

        void onMessageClick(EMMessage message);
    }

    /** A time line is shown above a message sent more than this after the one before. */
    private static final long TIME_GAP = 5 * 60 * 1000;

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final ListView listView;
    private final MessageAdapter adapter = new MessageAdapter();
    /**
     * Null until init. While it is null, refresh keeps the current array and only redraws.
     */
    private EMConversation conversation;
    /** What the list shows: a copy of the conversation's loaded messages taken on refresh. */
    private EMMessage[] messages = new EMMessage[0];
    /**
     * Read only for received rows, which are the only rows with a nick view.
     */
    private boolean showUserNick;
    private MessageListItemClickListener itemClickListener;

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list is the refresh layout's single child. Callers reach the refresh layout through
        // its getter to handle the pull gesture.
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setBackgroundColor(0xFFF0F0F0);
        swipeRefreshLayout.addView(listView);
        addView(swipeRefreshLayout);
    }

    /**
     * Shows the conversation with toChatUsername, scrolled to the newest message. Only one-to-one
     * rows exist, so the chat type and a custom row provider change nothing.
     */
    public void init(String toChatUsername, int chatType, ChatRowProvider customRowProvider) {
        // Looked up by the peer's chat user name, for example "linglong_42".
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        listView.setAdapter(adapter);
        refreshSelectLast();
    }

    public void setShowUserNick(boolean showUserNick) {
        this.showUserNick = showUserNick;
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        itemClickListener = listener;
    }

    public ListView getListView() {
        return listView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * Indexes the last copied array, so positions match what is on screen rather than the live
     * conversation. A position outside the array throws.
     */
    public EMMessage getItem(int position) {
        return messages[position];
    }

    public void refresh() {
        if (conversation != null) {
            // toArray creates a new array each time, so the adapter never sees the conversation's
            // list change between refreshes.
            messages = conversation.getAllMessages().toArray(new EMMessage[0]);
        }
        adapter.notifyDataSetChanged();
    }

    public void refreshSelectLast() {
        refresh();
        // The index of the newest message: with 12 messages, position 11 is selected.
        listView.setSelection(messages.length - 1);
    }

    public void refreshSeekTo(int position) {
        refresh();
        // The position indexes the newly copied array.
        listView.setSelection(position);
    }

    private static boolean isSent(EMMessage message) {
        // Only a non-null sender equal to the signed-in chat user counts as sent; a null sender is
        // drawn as received.
        return message.getFrom() != null && message.getFrom().equals(EMChatManager.getInstance().getCurrentUser());
    }

    private void showAvatar(String url, ImageView view) {
        // The same default head is shown while the image loads and when loading fails.
        Glide.with(getContext()).load(url).placeholder(R.drawable.me_head_big).error(R.drawable.me_head_big)
                .dontAnimate().into(view);
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.length;
        }

        @Override
        public EMMessage getItem(int position) {
            return messages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types match getItemViewType: 0 for received, 1 for sent. The ListView hands back
            // only a recycled row of the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isSent(messages[position]) ? 1 : 0;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            final EMMessage message = messages[position];
            boolean sent = isSent(message);
            // A recycled row already has the right sent or received layout, because its view type
            // matched.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(
                        sent ? R.layout.ease_row_sent_message : R.layout.ease_row_received_message, parent, false);
            }

            TextView timestamp = (TextView) row.findViewById(R.id.timestamp);
            // The time shows on the first row and wherever the gap to the previous message is over
            // five minutes. Messages at 10:00 and 10:06 show it; 10:00 and 10:05 exactly do not.
            if (position == 0 || message.getMsgTime() - messages[position - 1].getMsgTime() > TIME_GAP) {
                timestamp.setText(DateUtils.formatDateTime(getContext(), message.getMsgTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                timestamp.setVisibility(VISIBLE);
            } else {
                timestamp.setVisibility(GONE);
            }

            ImageView avatar = (ImageView) row.findViewById(R.id.iv_userhead);
            if (sent) {
                // Own rows show the signed-in account's head image, or a null url when it has no
                // info. Peer rows use ChatFragment2.chatUser the same way.
                UserInfoDetail info = Account.getAccount().getInfo();
                showAvatar(info != null ? info.getHead_img() : null, avatar);
            } else {
                showAvatar(ChatFragment2.chatUser != null ? ChatFragment2.chatUser.avatar : null, avatar);
                TextView nick = (TextView) row.findViewById(R.id.tv_userid);
                // Shows the raw chat user name of the sender.
                nick.setText(message.getFrom());
                nick.setVisibility(showUserNick ? VISIBLE : GONE);
            }
            // Listeners are set on every call because a recycled row must act on its current
            // message, not the one it last showed.
            avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAvatarClick(message.getFrom());
                    }
                }
            });

            TextView content = (TextView) row.findViewById(R.id.tv_chatcontent);
            ImageView image = (ImageView) row.findViewById(R.id.iv_image);
            MessageBody body = message.getBody();
            if (body instanceof ImageMessageBody) {
                ImageMessageBody imageBody = (ImageMessageBody) body;
                String path = imageBody.getLocalUrl();
                // The local file is used when it exists; a null path or a missing file falls back
                // to the remote url.
                if (path == null || !new File(path).exists()) {
                    path = imageBody.getRemoteUrl();
                }
                content.setVisibility(GONE);
                image.setVisibility(VISIBLE);
                Glide.with(getContext()).load(path).placeholder(R.drawable.default_salon_content_img).into(image);
            } else {
                // Both views are set every time, since a recycled row may have last shown the
                // other kind of message.
                image.setVisibility(GONE);
                content.setVisibility(VISIBLE);
                if (body instanceof TextMessageBody) {
                    content.setText(((TextMessageBody) body).getMessage());
                } else if (body instanceof LocationMessageBody) {
                    LocationMessageBody location = (LocationMessageBody) body;
                    // Shown as "latitude,longitude".
                    content.setText(location.getLatitude() + "," + location.getLongitude());
                } else {
                    content.setText("");
                }
            }

            View bubble = row.findViewById(R.id.bubble);
            bubble.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onMessageClick(message);
                    }
                }
            });
            bubble.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return itemClickListener != null && itemClickListener.onMessageLongClick(message);
                }
            });

            // Only the sent layout has these views. INPROGRESS shows the spinner; FAIL shows the
            // mark whose tap asks for a resend.
            if (sent) {
                row.findViewById(R.id.progress_bar).setVisibility(
                        message.status == EMMessage.Status.INPROGRESS ? VISIBLE : GONE);
                View status = row.findViewById(R.id.msg_status);
                status.setVisibility(message.status == EMMessage.Status.FAIL ? VISIBLE : GONE);
                status.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onResendClick(message);
                        }
                    }
                });
            }
            return row;
        }
    }
}
