/*
 * A three-column grid of recommended users that shows at most three users from the list passed to
 * setData. The inner adapter reads the outer users field on each call, so setData only swaps the
 * reference and refreshes. Each cell binds name, reason and avatar. Tapping the avatar posts a
 * profile fragment for that user on the default EventBus, and tapping the follow icon sends a
 * relationship request through UserApi.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.UserMainHot;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 推荐用户列表，最多显示3个
 */

public class RecomendUserLayout extends NestedRecyclerView {
    private RecomendUserAdapter adapter;
    /**
     * Starts as an empty list; setData may set it to null, which getItemCount treats as no items.
     */
    private List<UserMainHot> users = new ArrayList<>();



    public RecomendUserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RecomendUserLayout(Context context) {
        super(context);
        initView();
    }

    /**
     * Stores the list by reference. The first call creates and sets the adapter; later calls
     * notify the existing one.
     */
    public void setData(List<UserMainHot> users) {
        this.users = users;
        if (adapter == null) {
            adapter = new RecomendUserAdapter(getContext());
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    private void initView() {
        // Three columns match the three-item cap in getItemCount.
        setLayoutManager(new GridLayoutManager(getContext(), 3));
        addItemDecoration(new GridDividerDecoration2(2, "#EBF0F0", AppUtils2.dpToPx(getContext(), 8), AppUtils2.dpToPx(getContext(), 8), AppUtils2.dpToPx(getContext(), 8)));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh adapter is set on every attach, so a view that is detached and re-attached binds
        // again from the current users list.
        adapter = new RecomendUserAdapter(getContext());
        setAdapter(adapter);
    }


    private class RecomendUserAdapter extends RecyclerView.Adapter<RecomendUserAdapter.ItemViewHolder> {
        private LayoutInflater inflater;
        private Context context;

        public RecomendUserAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Caps the count at three: five users show three, two users show two, and null shows
            // none.
            return users == null ? 0 : users.size() <= 3 ? users.size() : 3;
        }

        @Override
        public RecomendUserAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_recomend_user, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            holder.attentionIcon = (ImageView) view.findViewById(R.id.iv_attention);
            holder.avatarImage = (ImageView) view.findViewById(R.id.hiv_avatar);
            holder.nameText = (TextView) view.findViewById(R.id.tv_name);
            holder.labelText = (TextView) view.findViewById(R.id.tv_label_name);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            final UserMainHot user = users.get(position);
            holder.nameText.setText(user.name);
            holder.labelText.setText(user.recommend_reason);
            // An empty head_img leaves the avatar view as it was.
            if (!TextUtils.isEmpty(user.head_img)) {
                // Values beginning with http load as given; others are treated as paths, prefixed
                // with the image base URL and given a fixed query suffix.
                if(user.head_img.startsWith("http")){
                    Glide.with(context)
                            .load(user.head_img)
                            .centerCrop()
                            .into(holder.avatarImage);
                }else {
                    Glide.with(context)
                            .load(AppUtils.getImageBaseUrl() + user.head_img + "?imageView2/1/w/160")
                            .centerCrop()
                            .into(holder.avatarImage);
                }
            }
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // The fragment is not shown here; it is posted, with the user id under
                    // extra_user_id, for whichever subscriber handles it.
                    UserProfileFragment userProfileFragment = new UserProfileFragment();
                    Bundle args = new Bundle();
                    args.putInt("extra_user_id", user.id);
                    userProfileFragment.setArguments(args);
                    EventBus.getDefault().post(userProfileFragment);
                }
            });
            // Types 1 and 3 disable the follow icon; any other value enables it and sets a click
            // listener.
            if (user.friend_type == 1 || user.friend_type == 3) {
                holder.attentionIcon.setEnabled(false);
            } else {
                holder.attentionIcon.setEnabled(true);
                holder.attentionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        // A disabled view takes no more clicks, so disabling before the request
                        // means one tap sends one request.
                        holder.attentionIcon.setEnabled(false);
                        // The id is sent as a string with relationship value 1; success shows a
                        // fixed toast and failure shows the returned message.
                        UserApi.setRelationship(user.id + "", "1", new IResponseCallback<Object>() {
                            @Override
                            public void onSuccess(Object object) {
                                ToastUtils.showShort("关注成功");
                            }

                            @Override
                            public void onError(String msg, int errno) {
                                ToastUtils.showShort(msg);
                            }
                        });
                    }
                });
            }
        }


        /**
         * Fields are filled once in onCreateViewHolder from the item_recomend_user layout and
         * reused on every bind.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            ImageView avatarImage;
            TextView nameText;
            TextView labelText;
            ImageView attentionIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }

    }


}
