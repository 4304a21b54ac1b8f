/*
 * Shows one row per user type, with an icon, a title and a horizontal strip of user cards that is
 * rebuilt on every bind. Selection state lives in selectedUsers, shared by all rows: setTypes
 * resets it and preselects up to three users per type, getView draws each card's check mark from
 * it, and onClick toggles the tapped user and tells the SelectionListener. Each card carries its
 * UserInfoDetail as tag, so the adapter itself handles every card click.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.HotUser;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.widget.RoundedCornerTransform;

import java.util.ArrayList;
import java.util.List;
import com.veldefen.linglong.utils.AppUtils2;

public class HotUserGroupAdapter extends BaseAdapter implements View.OnClickListener {
    private List<HotUser> types;
    /**
     * The live selection that getSelectedUsers returns; contains and remove match users by
     * UserInfoDetail.equals.
     */
    public ArrayList<UserInfoDetail> selectedUsers;
    private Context context;
    private LayoutInflater inflater;
    private SelectionListener listener;
    /**
     * One LayoutParams instance is used for every card; each card gets the same size and left
     * margin.
     */
    private LinearLayout.LayoutParams itemParams;
    private int itemMargin;
    private int separatorWidth;
    private LinearLayout.LayoutParams separatorParams;

    public interface SelectionListener {
        void onSelectionChanged();
    }

    class ViewHolder {
        ImageView icon;
        TextView title;
        LinearLayout usersContainer;
    }

    public HotUserGroupAdapter(Context context, SelectionListener listener) {
        this.types = new ArrayList<HotUser>();
        this.selectedUsers = new ArrayList<UserInfoDetail>();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;

        // Card size, card margin and separator width are given in dp and converted to pixels once
        // here.
        this.itemParams = new LinearLayout.LayoutParams(AppUtils2.dpToPx(this.context, 104), AppUtils2.dpToPx(this.context, 152));
        this.itemMargin = AppUtils2.dpToPx(this.context, 4);
        this.separatorWidth = AppUtils2.dpToPx(this.context, 8);
        this.separatorParams = new LinearLayout.LayoutParams(this.separatorWidth, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Replaces the data and the selection but does not call notifyDataSetChanged, so the caller
     * must refresh the list.
     */
    public void setTypes(List<HotUser> types) {
        if (null != types) {
            selectedUsers.clear();
            this.types = types;

            // preselect at most the first three users of each type
            for (HotUser hotUser : this.types) {
                // Stops at index 3, so a type with 5 users preselects indexes 0 to 2, and a type
                // with 2 preselects both.
                for (int index = 0; index < hotUser.getUsers().size(); ++index) {
                    if (index != 3) {
                        selectedUsers.add(hotUser.getUsers().get(index));
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, so changes the caller makes to it alter what getView shows as
     * checked.
     */
    public ArrayList<UserInfoDetail> getSelectedUsers() {
        return selectedUsers;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.hot_users_type_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.type_img);
            holder.title = (TextView) convertView.findViewById(R.id.type_text);
            holder.usersContainer = (LinearLayout) convertView.findViewById(R.id.type_users);
            convertView.setTag(holder);
        }

        // A reused row keeps its holder; only the icon, title and user strip change per bind.
        HotUser.UserType userType = types.get(position).getType();
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.title.setText(userType.getName());

        String icon = userType.getIcon();
        // Without an icon path the icon is hidden; with one, the URL is the image base URL plus
        // the path and a fixed query suffix.
        if (!TextUtils.isEmpty(icon)) {
            holder.icon.setVisibility(View.VISIBLE);
            com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + icon + "?imageView2/1/w/160")
                    .bitmapTransform(new com.bumptech.glide.load.Transformation[]{new RoundedCornerTransform(com.bumptech.glide.Glide.get(context).getBitmapPool(), 100, 0)})
                    .into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        List<UserInfoDetail> users = types.get(position).getUsers();
        final int userCount = users.size();

        // A reused row still holds the previous type's cards, so the strip is emptied and one card
        // is inflated per user on every bind.
        holder.usersContainer.removeAllViews();
        for (int index = 0; index < userCount; ++index) {
            UserInfoDetail user = users.get(index);
            View userView = inflater.inflate(R.layout.hot_users_user_item, holder.usersContainer, false);
            TextView userName = (TextView) userView.findViewById(R.id.user_name);
            userName.setText(user.getName());
            ImageView headImage = (ImageView) userView.findViewById(R.id.head_image);
            String headImg = user.getHead_img();
            if (!TextUtils.isEmpty(headImg)) {
                com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + headImg + "?imageView2/1/w/160")
                        .placeholder(R.drawable.default_salon_card_head_img)
                        .bitmapTransform(new com.bumptech.glide.load.Transformation[]{new RoundedCornerTransform(com.bumptech.glide.Glide.get(context).getBitmapPool(), 100, 0)})
                        .into(headImage);
            } else {
                headImage.setImageResource(R.drawable.default_salon_card_head_img);
            }
            ImageView userChecker = (ImageView) userView.findViewById(R.id.user_checker);
            // The check mark follows selectedUsers, so preselection from setTypes and earlier taps
            // both show after a rebind.
            if (selectedUsers.contains(user)) {
                userChecker.setImageResource(R.drawable.hot_user_checked);
            } else {
                userChecker.setImageResource(R.drawable.hot_user_unchecked);
            }

            userView.setTag(user);
            userView.setOnClickListener(this);
            // Only the first card is preceded by a blank separator view; each card then gets the
            // same small left margin.
            if (index == 0) {
                View firstSeparator = new View(context);
                holder.usersContainer.addView(firstSeparator, separatorParams);
            }
            itemParams.setMargins(itemMargin, 0, 0, 0);
            holder.usersContainer.addView(userView, itemParams);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        UserInfoDetail user = (UserInfoDetail) v.getTag();
        if (null != user) {
            // Toggles the tapped user and redraws only that card's check mark instead of
            // rebuilding the list; the listener is called after either change.
            if (selectedUsers.contains(user)) {
                selectedUsers.remove(user);
                ((ImageView) v.findViewById(R.id.user_checker)).setImageResource(R.drawable.hot_user_unchecked);
            } else {
                selectedUsers.add(user);
                ((ImageView) v.findViewById(R.id.user_checker)).setImageResource(R.drawable.hot_user_checked);
            }
            if (null != listener) {
                listener.onSelectionChanged();
            }
        }
    }
}
