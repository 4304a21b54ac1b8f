/*
 * Shows a list of notification messages, styles each row by its numeric type and read flag, and
 * turns taps into navigation. Each clickable view is tagged with its row position, so onClick
 * looks the Message up in the current list and routes by view id, either to the owner's profile or
 * to a target chosen from the message type. After routing it marks the message read locally and
 * reports that to the server. Most targets are fragments posted as FragmentStartRequest events on
 * the default EventBus; the join page is an H5 activity started directly from the adapter's
 * context. None of the list mutators notify, so callers refresh the view themselves.
 */
package com.veldefen.linglong.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.MessageApi;
import com.veldefen.linglong.app.MedalH5Activity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.CommentListFragment;
import com.veldefen.linglong.fragment.CommonWebFragment;
import com.veldefen.linglong.fragment.FriendListFragment;
import com.veldefen.linglong.fragment.SalonCreateFragment;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.fragment.SalonTakePartFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Message;
import com.veldefen.linglong.utils.UserLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MessageAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = MessageAdapter.class.getSimpleName();

    /**
     * Backing list. setMessages stores the caller's list object itself, so outside changes to it
     * reach the adapter.
     */
    private List<Message> messages;
    private Context context;

    public MessageAdapter(Context context) {
        this.context = context;
        this.messages = new ArrayList<>();
    }

    public void setMessages(List<Message> newMessages) {
        if (newMessages != null) {
            this.messages = newMessages;
        }
    }

    public List<Message> getMessages() {
        return this.messages;
    }

    /**
     * Empties the list in place without notifying; if setMessages supplied the caller's list, that
     * list is emptied as well.
     */
    public void clear() {
        messages.clear();
    }

    public void addMessages(List<Message> newMessages) {
        if (newMessages != null) {
            this.messages.addAll(newMessages);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = messages.get(position);
        MessageHolder holder;
        int type = message.getType();
        if (convertView == null) {
            // Listeners and the holder are created only once per inflated row.
            convertView = LayoutInflater.from(context).inflate(R.layout.message_list_item, null);
            holder = new MessageHolder();
            holder.ownerName = (TextView) convertView.findViewById(R.id.message_owner_name);
            holder.ownerName.setOnClickListener(this);
            holder.title = (TextView) convertView.findViewById(R.id.message_title);
            holder.title.setOnClickListener(this);
            holder.topPart = convertView.findViewById(R.id.message_top_part);
            holder.topPart.setOnClickListener(this);
            holder.salonWrapper = convertView.findViewById(R.id.message_salon);
            holder.salonWrapper.setOnClickListener(this);
            holder.salonTitle = (TextView) convertView.findViewById(R.id.message_salon_title);
            convertView.setTag(holder);
        }
        holder = (MessageHolder) convertView.getTag();

        holder.ownerName.setText(message.getName());
        // Tags hold positions rather than messages, so they stay correct only while the list order
        // matches the last bind.
        holder.ownerName.setTag(position);
        // a recycled row may have hidden the owner name
        holder.ownerName.setVisibility(View.VISIBLE);
        holder.title.setText(message.getMessage());

        holder.title.setTag(position);
        holder.salonWrapper.setTag(position);
        holder.topPart.setTag(position);

        // The salon block shows the message title unless the title is empty or null, or the type
        // is 21, 22 or 31.
        if (TextUtils.isEmpty(message.getTitle()) || type == 21 || type == 22 || type == 31) {
            holder.salonWrapper.setVisibility(View.GONE);
        } else {
            holder.salonTitle.setText(message.getTitle());
            holder.salonWrapper.setVisibility(View.VISIBLE);
        }

        // For type 32 this hides the owner name. The colour and size set here are set again to the
        // same values by the else branch below, because 32 is not in that list.
        if (type == 32) {
            holder.ownerName.setVisibility(View.GONE);
            holder.title.setTextColor(Color.parseColor("#666666"));
            holder.title.setTextSize(14);
        }

        // Styling runs on every bind so a recycled row drops the previous row's look. Types 21,
        // 22, 31 and 30 hide the owner name and use linglong_vi_color at size 16; all other types
        // get gray text at size 14.
        if (type == 21 || type == 22 || type == 31 || type == 30) {
            holder.ownerName.setVisibility(View.GONE);
            holder.title.setTextColor(context.getResources().getColor(R.color.linglong_vi_color));
            holder.title.setTextSize(16);
        } else {
            holder.title.setTextColor(Color.parseColor("#666666"));
            holder.title.setTextSize(14);
        }

        // Unread rows (flag 0) get a tinted background; any other flag gives white.
        if (message.getReadFlag() == 0) {
            convertView.setBackgroundColor(Color.parseColor("#FFF6F2"));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // The tag is the position set during binding, so the Message found here is the one the row
        // showed, provided the list has not changed since.
        int position = (int) v.getTag();
        Message message = messages.get(position);

        // Title, top part and salon block all lead to the type-based target; only the owner name
        // opens a profile.
        switch (v.getId()) {
            case R.id.message_top_part:
            case R.id.message_title:
            case R.id.message_salon:
                // goto page according to message type
                openMessageTarget(message);
                break;
            case R.id.message_owner_name:
                openOwnerProfile(message);
                break;
            default:
                break;
        }

        // Runs after navigation for any clicked view. The local flag becomes 1 whatever the server
        // answers, since both callbacks are empty. A message of type 15 with id 42 sends "15:42".
        // No notifyDataSetChanged follows, so the row's background only changes at its next bind.
        if (message.getReadFlag() == 0) {
            message.setReadFlag(1);
            messages.set(position, message);

            // report read status to server
            MessageApi.readMessage(message.getType() + ":" + message.getId(), new IResponseCallback<Object>() {
                @Override
                public void onSuccess(Object response) {
                }

                @Override
                public void onError(String error, int code) {
                }
            });
        }
    }

    /**
     * 根据消息类型进行跳转
     */
    private void openMessageTarget(Message message) {
        if (message == null) {
            return;
        }

        // Types not listed here, such as 32, open nothing.
        switch (message.getType()) {
            case 3:
            case 5:
            case 7:
            case 11:
            case 18:
            case 19:
                openParticipationPage(message);
                break;

            case 10:
            case 20:
            case 30:
                openSalonPage(message);
                break;

            case 15:
            case 16:
            case 17:
                openReplyPage(message);
                break;

            case 21:
            case 22:
                openWebPage(message);
                break;

            // Type 31 posts a SalonCreateFragment request first and then starts the join H5
            // activity.
            case 31:
                openFallbackPage();
                openJoinAlwaysPage();
                break;

            case 35:
                openJoinAlwaysPage();
                break;

            case 81:
                // The friend type and title are passed straight to FriendListFragment.
                openFriendsPage(2, "关注我的");
                break;

            case 82:
                openFriendsPage(4, "拉黑我的");
                break;

            case 83:
                openFriendsPage(4, "取消拉黑");
                break;

            default:
                break;
        }
    }

    private void openFallbackPage() {
        EventBus.getDefault().post(new FragmentStartRequest(new SalonCreateFragment()));
    }

    private void openWebPage(Message message) {
        CommonWebFragment fragment = new CommonWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_URL", message.getUrl());
        // openMessageTarget sends only types 21 and 22 here, so on that path one of these titles
        // is always set.
        if (message.getType() == 21) {
            bundle.putString("extra_title", "玲珑一分钟玩转指南");
        } else if (message.getType() == 22) {
            bundle.putString("extra_title", "怎么才能让我的话题被推荐");
        }

        fragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    private void openJoinAlwaysPage() {
        // Query parameters: the signed-in user's token, a fixed id "1" and the platform "android".
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Account.getAccount().getToken());
        params.put("id", "1");
        params.put("p", "android");
        openH5Page(LinglongConstants.JOIN_ALWAYS_URL, params);
    }

    private void openH5Page(String targetUrl, HashMap<String, String> params) {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(targetUrl);
        urlBuffer.append("?");
        // Pairs come out in HashMap iteration order, which is not fixed, and values are appended
        // as given; {p=android, id=1} may yield "url?p=android&id=1" or "url?id=1&p=android".
        for (String key : params.keySet()) {
            urlBuffer.append(key);
            urlBuffer.append("=");
            urlBuffer.append(params.get(key));
            urlBuffer.append("&");
        }
        String url = urlBuffer.toString();
        // Drops the trailing "&". With no params the URL keeps a bare "?".
        url = url.endsWith("&") ? url.substring(0, url.length()-1) : url;

        Intent intent = new Intent();
        // The target class is resolved against the application instance, but the start itself goes
        // through the adapter's context.
        intent.setClass(LinglongApplication.getInstance(), MedalH5Activity.class);
        intent.putExtra(MedalH5Activity.EXTRA_HTML5_URL, url);

        // context must be an Activity, because the cast below throws ClassCastException otherwise;
        // the slide transition applies to this start.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(
                R.anim.fragment_slide_in_bottom,
                R.anim.fragment_slide_out_top
        );
    }

    /**
     * 进入单条评论页
     */
    private void openReplyPage(Message message) {
        CommentListFragment fragment = new CommentListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_post_id", message.getPostId());
        bundle.putInt("EXTRA_COMMENT_ID", message.getCommentId());
        bundle.putInt("extra_salon_id", message.getSalonId());
        bundle.putBoolean("EXTRA_IS_SINGLE_COMMENT", true);
        fragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * 进入对名字的点击回调
     */
    private void openOwnerProfile(Message message) {
        if (message == null) {
            return;
        }
        // A source id of 0 falls back to the message's user id.
        int userId = message.getSourceId();
        if (userId == 0) {
            userId = message.getUserId();
        }

        UserProfileFragment fragment = new UserProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_user_id", userId);
        fragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * 进入关注、拉黑、取消拉黑 三个通知跳转页
     */
    private void openFriendsPage(int type, String title) {
        FriendListFragment fragment = new FriendListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_friend_type", type);
        // User id 0 is passed in every case, along with the caller's type and title.
        bundle.putInt("extra_user_id", 0);
        bundle.putString("extra_user_title", title);
        fragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * 进入参与详情页
     */
    private void openParticipationPage(Message message) {
        int participationId = message.getReplyId();
        // A reply id of 0 falls back to the post id.
        if (participationId == 0) {
            participationId = message.getPostId();
        }

        com.umeng.analytics.MobclickAgent.onEvent(context, "GotoParticipationSecondaryPageEvent");

        SalonTakePartFragment fragment = new SalonTakePartFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_SALON_ID", message.getSalonId());
        bundle.putInt("SALON_TAKEPART_ID", participationId);
        fragment.setArguments(bundle);

        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * 进入讨论团详情页
     */
    private void openSalonPage(Message message) {
        // Logs salon_view with the salon id before posting the request; the analytics event
        // follows after it.
        HashMap<String, String> extra = new HashMap<>();
        extra.put("salon_id", String.valueOf(message.getSalonId()));
        UserLogManager.getInstance().recordWithView("salon_view", extra, LinglongApplication.getInstance().getPageName());

        SalonDetailFragment fragment = new SalonDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_salon_id", message.getSalonId());
        fragment.setArguments(bundle);

        EventBus.getDefault().post(new FragmentStartRequest(fragment));

        com.umeng.analytics.MobclickAgent.onEvent(context, "GotoSalonEvent");
    }

    /**
     * Row view cache kept as the row's tag; every listed view except salonTitle is a tap target.
     */
    class MessageHolder {
        View topPart;
        TextView ownerName;
        TextView title;
        View salonWrapper;
        TextView salonTitle;
    }
}
