/*
 * Backs a list with two sections: known users first, then recommended users, joined by position in
 * getCount, getItem and getView. getView reuses rows through a ViewHolder and shows a group header
 * on the first row of each section, but only when known users exist. It registers the adapter
 * itself as click listener for the top part, salon area and ignore button, and tags each with the
 * bound UserInfoDetail. onClick dispatches by view id to open a profile or salon through an
 * EventBus FragmentStartRequest, or to confirm ignoring a known user. A relation listener on each
 * row writes the new friend_type back into both lists so that a later bind shows it.
 */
package com.veldefen.linglong.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Salon;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.widget.FriendButton;
import com.veldefen.linglong.widget.RoundedCornerTransform;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ExploredUserAdapter extends BaseAdapter implements View.OnClickListener {
    private final static String TAG = ExploredUserAdapter.class.getSimpleName();

    private Context context;
    /**
     * Second section, shown after all known users; appendUsers and insertUsers change it in place,
     * while setRecommendUsers replaces the reference, so later appends go into the list the caller
     * passed.
     */
    private List<UserInfoDetail> recommendUsers;
    /**
     * First section; its size is the header count that every position lookup uses to split the two
     * lists.
     */
    private List<UserInfoDetail> knownUsers;


    public ExploredUserAdapter(Context context) {
        this.context = context;
        recommendUsers = new ArrayList<>();
        knownUsers = new ArrayList<>();
    }

    /**
     * Adds to the end of the recommended section without calling notifyDataSetChanged, so the
     * caller must notify to refresh the list.
     */
    public void appendUsers(List<UserInfoDetail> appendList) {
        if (null != appendList) {
            recommendUsers.addAll(appendList);
        }
    }

    /**
     * index is a position inside recommendUsers, not an adapter position; List.addAll throws
     * IndexOutOfBoundsException when it is below 0 or above the list size, and nothing is notified
     * here.
     */
    public void insertUsers(int index, List<UserInfoDetail> insertList) {
        if (null != insertList) {
            recommendUsers.addAll(index, insertList);
        }
    }

    /**
     * A null argument is ignored and the previous list stays in place.
     */
    public void setRecommendUsers(List<UserInfoDetail> recommendList) {
        if (null != recommendList) {
            recommendUsers = recommendList;
        }
    }

    public void setKnownUsers(List<UserInfoDetail> knownList) {
        if (null != knownList) {
            knownUsers = knownList;
        }
    }

    /**
     * Empties both sections in place, so lists passed to the setters are emptied too, and then
     * refreshes the view.
     */
    public void clearUsers() {
        if (null != recommendUsers && null != knownUsers) {
            recommendUsers.clear();
            knownUsers.clear();
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        FriendButton relationButton;
        ImageView headImage;
        ImageView genderImage;
        TextView nameText;
        TextView descriptionText;
        TextView salonTitleText;
        View salonLayout;
        View topPart;
        TextView groupHeaderText;
        View ignoreButton;
    }

    @Override
    public int getCount() {
        // Known rows come first, for example 2 known plus 5 recommended gives 7 rows.
        return knownUsers.size() + recommendUsers.size();
    }

    @Override
    public Object getItem(int position) {
        // known contacts are listed before the recommended users
        final int headerCount = knownUsers.size();
        // With 2 known users, position 1 returns knownUsers[1] and position 3 returns
        // recommendUsers[1].
        if (position < headerCount) {
            return knownUsers.get(position);
        } else {
            return recommendUsers.get(position - headerCount);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids shift after a known user is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfoDetail userInfoDetail;
        // Same split as getItem, so a row and its item always refer to the same user.
        final int headerCount = knownUsers.size();

        if (position < headerCount) {
            userInfoDetail = knownUsers.get(position);
        } else {
            userInfoDetail = recommendUsers.get(position - headerCount);
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.explored_user_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.headImage = (ImageView) convertView.findViewById(R.id.explored_user_head);
            holder.relationButton = (FriendButton) convertView.findViewById(R.id.btn_user_relationship);
            // The listener is attached once per inflated row, not per bind. It therefore looks the
            // user up by id instead of relying on which item the row shows now. Only the first
            // matching user in each list, recommended and known, is updated.
            holder.relationButton.setListener(new FriendButton.RelationListener() {
                @Override
                public void onRelationChanged(int userId, int friend_type) {
                    int index = 0;
                    int dataCount = recommendUsers.size();

                    while (index < dataCount) {
                        UserInfoDetail detail = recommendUsers.get(index);
                        if (detail.getId() == userId) {
                            detail.setFriend_type(String.valueOf(friend_type));
                            recommendUsers.set(index, detail);
                            break;
                        }
                        ++index;
                    }
                    for (UserInfoDetail known : knownUsers) {
                        if (known.getId() == userId) {
                            known.setFriend_type(String.valueOf(friend_type));
                            break;
                        }
                    }
                }
            });
            holder.genderImage = (ImageView) convertView.findViewById(R.id.explored_user_gender);
            holder.nameText = (TextView) convertView.findViewById(R.id.explored_user_name);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.explored_user_description);
            holder.salonTitleText = (TextView) convertView.findViewById(R.id.explored_user_salon_title);
            holder.salonLayout = convertView.findViewById(R.id.explored_user_salon);
            // One adapter instance handles clicks for every row; onClick tells the targets apart
            // by view id and reads the user from the view tag.
            holder.salonLayout.setOnClickListener(this);
            holder.topPart = convertView.findViewById(R.id.explored_user_top_part);
            holder.topPart.setOnClickListener(this);
            holder.ignoreButton = convertView.findViewById(R.id.phone_user_igonre_btn);
            holder.ignoreButton.setOnClickListener(this);
            holder.groupHeaderText = (TextView) convertView.findViewById(R.id.group_header);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // With no known users, neither header nor ignore button is shown, even on the first
        // recommended row.
        if (headerCount > 0) {
            // With 2 known users, row 0 shows the first header and the ignore button, row 1 only
            // the button, row 2 the second header with no button, and later rows neither.
            if (position < headerCount) {
                holder.ignoreButton.setVisibility(View.VISIBLE);
                if (position == 0) {
                    holder.groupHeaderText.setText("你可能认识的人");
                    holder.groupHeaderText.setVisibility(View.VISIBLE);
                } else {
                    holder.groupHeaderText.setVisibility(View.GONE);
                }
            } else {
                holder.ignoreButton.setVisibility(View.GONE);
                if (position == headerCount) {
                    holder.groupHeaderText.setText("热门推荐");
                    holder.groupHeaderText.setVisibility(View.VISIBLE);
                } else {
                    holder.groupHeaderText.setVisibility(View.GONE);
                }
            }
        } else {
            holder.ignoreButton.setVisibility(View.GONE);
            holder.groupHeaderText.setVisibility(View.GONE);
        }

        holder.nameText.setText(userInfoDetail.getName());
        // Known rows prefix their description with a fixed label; recommended rows show it
        // unchanged.
        if (position < headerCount) {
            holder.descriptionText.setText("手机联系人：" + userInfoDetail.getDescription());
        } else {
            holder.descriptionText.setText(userInfoDetail.getDescription());
        }
        Salon salon = userInfoDetail.getSalon();
        // A salon id of 0 counts as no salon, so the salon area, and with it openSalon, is
        // reachable only for a real salon.
        if (salon == null || salon.getId() == 0) {
            holder.salonLayout.setVisibility(View.GONE);
        } else {
            holder.salonTitleText.setText(salon.getTitle());
            holder.salonLayout.setVisibility(View.VISIBLE);
        }

        String headImage = userInfoDetail.getHead_img();
        // Both branches set the avatar, so a reused row does not keep the previous user's image;
        // the remote image URL is the base URL plus the stored path and a fixed query suffix.
        if (!TextUtils.isEmpty(headImage)) {
            com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + headImage + "?imageView2/1/w/160")
                    .placeholder(R.drawable.default_salon_card_head_img)
                    .bitmapTransform(new com.bumptech.glide.load.Transformation[]{new RoundedCornerTransform(com.bumptech.glide.Glide.get(context).getBitmapPool(), 100, 0)})
                    .into(holder.headImage);
        } else {
            holder.headImage.setImageResource(R.drawable.default_salon_card_head_img);
        }

        // gender must be a decimal string: 0 shows genderIcons[0], and any other n shows
        // genderIcons[n - 1], so 1 also shows genderIcons[0] and 2 shows genderIcons[1].
        int gender = Integer.parseInt(userInfoDetail.getGender());
        if (0 != gender) {
            holder.genderImage.setImageResource(LinglongConstants.genderIcons[gender - 1]);
            holder.genderImage.setVisibility(View.VISIBLE);
        } else {
            holder.genderImage.setImageResource(LinglongConstants.genderIcons[0]);
            holder.genderImage.setVisibility(View.VISIBLE);
        }

        // The button gets the id and parsed friend_type on every bind, and is hidden when the row
        // is the signed-in account's own user.
        holder.relationButton.setCurrentIdType(userInfoDetail.getId(), Integer.parseInt(userInfoDetail.getFriend_type()));
        if (userInfoDetail.getId() == Account.getAccount().getUserid()) {
            holder.relationButton.setVisibility(View.GONE);
        } else {
            holder.relationButton.setVisibility(View.VISIBLE);
        }

        // These tags are what onClick casts back to UserInfoDetail, so they must be refreshed on
        // every bind of a reused row.
        holder.topPart.setTag(userInfoDetail);
        holder.salonLayout.setTag(userInfoDetail);
        holder.ignoreButton.setTag(userInfoDetail);

        return convertView;
    }


    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Every view routed here carries the UserInfoDetail tag set in getView.
        UserInfoDetail detail = (UserInfoDetail) v.getTag();
        switch (v.getId()) {
            case R.id.explored_user_top_part:
                openUserDetail(detail);
                break;
            case R.id.explored_user_salon:
                openSalon(detail);
                break;
            case R.id.phone_user_igonre_btn:
                ignoreUser(detail);
                break;
            default:
                break;
        }
    }

    private void ignoreUser(final UserInfoDetail detail) {
        // Chooses among three confirmation messages: one for gender 1, one for gender 2, and a
        // default for any other value.
        int gender = Integer.parseInt(detail.getGender());
        String message = "确认忽略TA？";
        if (1 == gender) {
            message = "确认忽略她？";
        } else if (2 == gender) {
            message = "确认忽略他？";
        }

        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both callbacks are empty, so the outcome of the request does not affect
                        // the list.
                        UserApi.removePhoneUser(String.valueOf(detail.getId()), new IResponseCallback<Object>() {
                            @Override
                            public void onSuccess(Object data) {
                            }

                            @Override
                            public void onError(String description, int errorCode) {
                            }
                        });
                        // Removes the user locally right after sending the request, without
                        // waiting for a response; remove matches by equals and only touches the
                        // known section.
                        knownUsers.remove(detail);
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void openSalon(UserInfoDetail detail) {
        // getSalon is not checked for null here; clicks arrive only from a visible salon area,
        // which getView shows just for a non-null salon with a non-zero id.
        final int salonId = detail.getSalon().getId();
        SalonDetailFragment fragment = new SalonDetailFragment();
        Bundle data = new Bundle();
        data.putInt("extra_salon_id", salonId);
        fragment.setArguments(data);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
        // Records an analytics event for the salon visit after the fragment request is posted.
        com.umeng.analytics.MobclickAgent.onEvent(context, "GotoSalonEvent");

    }

    private void openUserDetail(UserInfoDetail detail) {
        UserProfileFragment userProfileFragment = new UserProfileFragment();
        Bundle data = new Bundle();
        // The profile fragment receives the user id in its arguments under "extra_user_id".
        data.putInt("extra_user_id", detail.getId());
        userProfileFragment.setArguments(data);
        EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
    }
}
