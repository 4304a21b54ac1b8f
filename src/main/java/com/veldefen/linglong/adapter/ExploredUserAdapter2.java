/*
 * Feeds a ListView with user rows for a single domain, binding each UserInfoDetail to a row view
 * through a holder cached in the view's tag. Callers fill the list with addItems, addItemsAt or
 * setItems and must then call notifyDataSetChanged themselves, because only clear notifies. Taps
 * on a row's top part or salon block reach the adapter's own onClick, which reads the
 * UserInfoDetail stored in the tapped view's tag and posts a UserProfileFragment start request on
 * the default EventBus. Relation changes made through a row's FriendButton are written back into
 * the matching list item, so later binds show the new relation.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.widget.FriendButton;
import com.veldefen.linglong.widget.RoundedCornerTransform;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ExploredUserAdapter2 extends BaseAdapter implements View.OnClickListener{

    private static final String TAG = ExploredUserAdapter2.class.getSimpleName();
    private Context context;
    /**
     * Domain name inserted into every row's salon title line.
     */
    private String domain;

    /**
     * Backing list. After setItems it is the caller's own list object, so changes made to that
     * list elsewhere show up here too.
     */
    private List<UserInfoDetail> items;

    public ExploredUserAdapter2(Context context, String domain) {
        this.context = context;
        this.items = new ArrayList<>();
        this.domain = domain;
    }

    public void addItems(List<UserInfoDetail> newItems) {
        if (newItems != null) {
            this.items.addAll(newItems);
        }
    }

    /**
     * position must lie between 0 and the current size inclusive, or addAll throws
     * IndexOutOfBoundsException.
     */
    public void addItemsAt(int position, List<UserInfoDetail> newItems) {
        if (newItems != null) {
            this.items.addAll(position, newItems);
        }
    }

    /**
     * A null argument is ignored and the old items are kept; otherwise the given list is stored as
     * is, without copying.
     */
    public void setItems(List<UserInfoDetail> newItems) {
        if (newItems != null) {
            this.items = newItems;
        }
    }

    public void clear() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so a row's id changes when items are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfoDetail item = items.get(position);
        ExploredUserHolder holder;
        if (convertView == null) {
            // Views, listeners and the holder are set up only when a fresh row is inflated;
            // recycled rows reuse them and are only rebound below.
            convertView = LayoutInflater.from(context).inflate(R.layout.explored_user_list_item, null);
            holder = new ExploredUserHolder();
            holder.head = (ImageView) convertView.findViewById(R.id.explored_user_head);
            holder.relationButton = (FriendButton) convertView.findViewById(R.id.btn_user_relationship);
            // The listener reads the adapter's items field when it fires, so it searches whatever
            // list is current at that moment, not the one present at inflation. It updates only
            // the first item whose id matches; later items with the same id keep their old
            // friend_type.
            holder.relationButton.setListener(new FriendButton.RelationListener() {
                @Override
                public void onRelationChanged(int id, int type) {
                    int len = items.size();
                    for (int i = 0; i < len; ++i) {
                        UserInfoDetail info = items.get(i);
                        if (info.getId() == id) {
                            info.setFriend_type(String.valueOf(type));
                            items.set(i, info);
                            break;
                        }
                    }
                }
            });
            holder.gender = (ImageView) convertView.findViewById(R.id.explored_user_gender);
            holder.name = (TextView) convertView.findViewById(R.id.explored_user_name);
            holder.description = (TextView) convertView.findViewById(R.id.explored_user_description);
            holder.salonTitle = (TextView) convertView.findViewById(R.id.explored_user_salon_title);
            holder.salonWrapper = convertView.findViewById(R.id.explored_user_salon);
            // Clicks on the salon block and the top part both go to this adapter's onClick, which
            // finds the bound item through the tag set during binding.
            holder.salonWrapper.setOnClickListener(this);
            holder.topPart = convertView.findViewById(R.id.explored_user_top_part);
            holder.topPart.setOnClickListener(this);
            holder.ignoreButton = convertView.findViewById(R.id.phone_user_igonre_btn);
            holder.ignoreButton.setOnClickListener(this);
            holder.groupHeader = (TextView) convertView.findViewById(R.id.group_header);
            convertView.setTag(holder);
        }

        // Reads the holder back for both new and recycled rows, so the binding below runs the same
        // way for each.
        holder = (ExploredUserHolder) convertView.getTag();

        // Reset on every bind because a recycled row keeps whatever visibility it had last.
        holder.ignoreButton.setVisibility(View.GONE);
        holder.groupHeader.setVisibility(View.GONE);

        holder.name.setText(item.getName());
        holder.description.setText(item.getDescription());

        holder.salonWrapper.setVisibility(View.VISIBLE);

        String headImg = item.getHead_img();
        // An empty or null image name shows the default drawable; otherwise Glide loads the image
        // base URL plus the name plus a fixed query suffix, with the default drawable as
        // placeholder and a rounded-corner transform.
        if (!TextUtils.isEmpty(headImg)) {
            com.bumptech.glide.Glide.with(context)
                    .load(AppUtils.getImageBaseUrl() + headImg + "?imageView2/1/w/160")
                    .placeholder(R.drawable.default_salon_card_head_img)
                    .bitmapTransform(new com.bumptech.glide.load.Transformation[]{
                            new RoundedCornerTransform(
                                    com.bumptech.glide.Glide.get(context).getBitmapPool(),
                                    100,
                                    0
                            )
                    }).into(holder.head);
        } else {
            holder.head.setImageResource(R.drawable.default_salon_card_head_img);
        }

        holder.gender.setVisibility(View.GONE);

        // friend_type must hold a decimal integer string, or Integer.parseInt throws
        // NumberFormatException. The button also receives the user id, which its listener later
        // reports back with the new type.
        holder.relationButton.setCurrentIdType(item.getId(), Integer.parseInt(item.getFriend_type()));
        // The signed-in user's own row hides the relation button.
        if (item.getId() == Account.getAccount().getUserid()) {
            holder.relationButton.setVisibility(View.GONE);
        } else {
            holder.relationButton.setVisibility(View.VISIBLE);
        }

        // Tags let onClick recover which item a recycled row currently shows.
        holder.topPart.setTag(item);
        holder.salonWrapper.setTag(item);

        // With domain "X": hot_count "3" and up_count "0" give "在X领域被推荐3次"; hot 0 and up 5 give
        // "在X领域被赞了5次"; both nonzero join the two parts with ", ". Both counts must parse as
        // integers.
        String salonTitle = "在" + domain + "领域";
        if (Integer.parseInt(item.getHot_count()) != 0) {
            salonTitle += "被推荐" + item.getHot_count() + "次";
        }
        if (Integer.parseInt(item.getUp_count()) != 0) {
            if (Integer.parseInt(item.getHot_count()) != 0) {
                salonTitle += ", ";
            }
            salonTitle += "被赞了" + item.getUp_count() + "次";
        }
        holder.salonTitle.setText(salonTitle);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // ignoreButton is routed here as well, but it is hidden on every bind, carries no tag, and
        // its id falls to the default branch.
        UserInfoDetail item = (UserInfoDetail) v.getTag();
        switch (v.getId()) {
            case R.id.explored_user_top_part:
                openUserProfile(item);
                break;
            case R.id.explored_user_salon:
                openUserProfile(item);
                break;
            default:
                break;
        }
    }

    /**
     * Posts a FragmentStartRequest, which the main screen's root fragment starts.
     */
    private void openUserProfile(UserInfoDetail item) {
        // Only the user id travels in the fragment's arguments, under "extra_user_id".
        int userId = item.getId();
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_user_id", userId);
        fragment.setArguments(bundle);
        EventBus.getDefault().post(new com.veldefen.linglong.event.FragmentStartRequest(fragment));
    }

    /**
     * Row view cache kept as the row's tag, so findViewById runs once per inflated row.
     */
    class ExploredUserHolder {
        ImageView head;
        FriendButton relationButton;
        ImageView gender;
        TextView name;
        TextView description;
        View salonWrapper;
        TextView salonTitle;
        View topPart;
        View ignoreButton;
        TextView groupHeader;
    }
}
