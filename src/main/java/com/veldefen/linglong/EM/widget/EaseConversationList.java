/*
 * A ListView that draws ConversationPageDate items from a list held by reference. init stores the
 * caller's list and attaches the adapter; refresh only notifies the adapter. To update the screen,
 * the caller changes that same list and then calls refresh. Each row reads its unread count and
 * last message live from the item's chat conversation, while the avatar and name come from the
 * item's own fields.
 */
package com.veldefen.linglong.EM.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.ConversationPageDate;

import java.util.List;

/**
 * The chat conversations: the peer's avatar and name, the last message with its time and the
 * number of unread messages. The list given to init is shown; refill it and call refresh.
 */
public class EaseConversationList extends ListView {

    /**
     * The caller's list, not a copy. Before init it is null and the adapter reports zero rows.
     */
    private List<ConversationPageDate> conversations;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return conversations == null ? 0 : conversations.size();
        }

        @Override
        public ConversationPageDate getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.ease_row_conversation, parent, false);
            }
            ConversationPageDate item = getItem(position);
            Glide.with(getContext()).load(item.avatra).placeholder(R.drawable.me_head_big)
                    .error(R.drawable.me_head_big).dontAnimate().into((ImageView) row.findViewById(R.id.avatar));
            ((TextView) row.findViewById(R.id.name)).setText(TextUtils.isEmpty(item.nickname) ? item.hxid : item.nickname);

            // The item's emConversation must not be null, since its counts and last message are
            // read directly.
            EMConversation conversation = item.emConversation;
            TextView unread = (TextView) row.findViewById(R.id.unread_msg_number);
            unread.setText(String.valueOf(conversation.getUnreadMsgCount()));
            // The count text is always set; at zero the badge is hidden instead of showing 0.
            unread.setVisibility(conversation.getUnreadMsgCount() > 0 ? VISIBLE : GONE);

            EMMessage last = conversation.getLastMessage();
            TextView message = (TextView) row.findViewById(R.id.message);
            TextView time = (TextView) row.findViewById(R.id.time);
            // Both texts are cleared here because a recycled row would otherwise keep another
            // conversation's message and time.
            if (last == null) {
                message.setText("");
                time.setText("");
            } else {
                // Only text shows its content; images and locations get a label, and any other
                // body type shows nothing.
                if (last.getBody() instanceof TextMessageBody) {
                    message.setText(((TextMessageBody) last.getBody()).getMessage());
                } else if (last.getBody() instanceof ImageMessageBody) {
                    message.setText("[图片]");
                } else if (last.getBody() instanceof LocationMessageBody) {
                    message.setText("[位置]");
                } else {
                    message.setText("");
                }
                time.setText(DateUtils.formatDateTime(getContext(), last.getMsgTime(),
                        DateUtils.isToday(last.getMsgTime()) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE));
            }
            return row;
        }
    };

    public EaseConversationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(List<ConversationPageDate> conversations) {
        this.conversations = conversations;
        // Calling init again swaps the list and attaches the same adapter again.
        setAdapter(adapter);
    }

    /** Shows the list again after it was changed; before init there is nothing to show. */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public ConversationPageDate getItem(int position) {
        // Reads the same list the rows show. Before init the list is null, so this throws.
        return conversations.get(position);
    }
}
