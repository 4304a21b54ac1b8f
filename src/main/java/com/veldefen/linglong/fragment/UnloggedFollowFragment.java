/*
 * Shows visitors who are not logged in a list of recommended users, each with up to two of their
 * salons, under a header whose tap calls AppUtils.openLogin. Becoming visible requests page 1 of
 * 20 from the MAIN_PAGE_WITH_OUT_LOGIN API, and onPageResult fills the shared users list,
 * replacing it on page 1 and appending on later pages, then notifies the adapter set on the
 * RecyclerView. RecommendUserAdapter binds each row and routes taps through EventBus
 * FragmentStartRequests to login, salon detail or user profile screens. Refresh layout and request
 * plumbing come from BaseListFragment through getRefreshLayout and requestApi.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.BaseItemAdapter;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.RecommendAttentionResponse;
import com.veldefen.linglong.model.RecommendAttentionUserInfo;
import com.veldefen.linglong.model.Salon;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import com.veldefen.linglong.utils.StringUtils;

public class UnloggedFollowFragment extends BaseListFragment {

    /**
     * Set true on the first visible hint and never reset; onResume uses it to restore the
     * analytics page name.
     */
    private boolean visibleHinted;
    /**
     * Backing list shared by reference with both adapter instances; only onPageResult changes it.
     */
    private List<RecommendAttentionUserInfo> users = new ArrayList<>();


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_involved_not_login;
    }

    private RecyclerView recyclerView;
    private RecommendUserAdapter adapter;

    @Override
    protected void initViews(View contentView) {

        super.initViews(contentView);

        contentView.findViewById(R.id.fl_right_box).setVisibility(View.GONE);
        TextView contact = (TextView) contentView.findViewById(R.id.titlebar_right_text_btn);
        View navigateToContact = contentView.findViewById(R.id.ll_right_box);
        contact.setText("找好友");
        navigateToContact.setVisibility(View.VISIBLE);
        // Here the right title-bar button calls AppUtils.openLogin rather than opening a contacts
        // screen.
        navigateToContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                AppUtils.openLogin(activity);
            }
        });

        contentView.findViewById(R.id.iv_back).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.tv_name)).setText("关注");

        // Posted so the spinner is switched on after layout, showing while the first page loads.
        getRefreshLayout().post(new Runnable() {
            @Override
            public void run() {
                getRefreshLayout().setRefreshing(true);
            }
        });

        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide requests are paused during scrolling and resumed when the list is idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // On API 17 and later a destroyed activity ends the callback before Glide.with
                    // receives it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                        return;
                    }
                    com.bumptech.glide.Glide.with(activity).resumeRequests();
                } else {
                    com.bumptech.glide.Glide.with(activity).pauseRequests();
                }
                onItemClick(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

        });

        // This adapter, with the login header, is the one set on the RecyclerView and the one
        // onPageResult notifies.
        adapter = new RecommendUserAdapter(activity, users);
        View headerView = LayoutInflater.from(activity).inflate(R.layout.header_involved_not_login, null, false);
        View rlLogin = headerView.findViewById(R.id.rl_login);
        rlLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                AppUtils.openLogin(activity);
            }
        });
        adapter.addHeaderView(headerView);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Only a change to visible acts: the page is named for analytics and page 1 is
            // requested again, so each return to the tab reloads from the start.
            visibleHinted = isVisibleToUser;
            LinglongApplication.getInstance().setPageName("未登录状态关注页");

            requestApi(getApiType(), buildRequestParams(1, 20));
        }
    }

    @Override
    public BaseItemAdapter<?> createAdapter() {
        return new RecommendUserAdapter(activity, users);
    }

    @Override
    public ApiType getApiType() {
        return ApiType.MAIN_PAGE_WITH_OUT_LOGIN;
    }

    @Override
    public RequestParams buildRequestParams(int page, int size) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("size", size);
        return params;
    }

    @Override
    public void onPageResult(int page, Request request) {
        // Results for other API types are ignored here.
        if (request.getApi() == ApiType.MAIN_PAGE_WITH_OUT_LOGIN) {
            RecommendAttentionResponse response = (RecommendAttentionResponse) request.getData();
            // A missing or empty result leaves the list as it was, so an empty later page does not
            // clear users already shown.
            if (response != null && response.result != null && response.result.mainpage != null && response.result.mainpage.size() > 0) {
                // Page 1 replaces the list and stores the total page count; later pages only
                // append, so the total is set only from page 1.
                if (page == 1) {
                    users.clear();
                    users.addAll(response.result.mainpage);
                    setTotalPage(response.result.page.getTotal_page());
                } else {
                    users.addAll(response.result.mainpage);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the inherited tag to the debug log under the application's name.
        AppUtils.logDebug("LinglongApplication", tag);
        if (visibleHinted) {
            LinglongApplication.getInstance().setPageName("未登录状态关注页");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The page name is cleared on pause so analytics do not count time while the fragment is
        // hidden.
        LinglongApplication.getInstance().setPageName("");
    }

    /**
     * Binds one recommended user per row from the users list, using the
     * item_recommend_attention_user layout and RecommendUserViewHolder.
     */
    class RecommendUserAdapter extends BaseItemAdapter<RecommendAttentionUserInfo> {

        public RecommendUserAdapter(Context context, List<RecommendAttentionUserInfo> items) {
            super(context, items, R.layout.item_recommend_attention_user);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType, View itemView) {
            return new RecommendUserViewHolder(itemView, this) {
            };
        }

        @Override
        public void bindViewHolder(BaseViewHolder holder, final RecommendAttentionUserInfo info, int pos, int viewType) {
            final RecommendUserViewHolder viewHolder = (RecommendUserViewHolder) holder;
            // Only the item at pos 0 shows the top box; the else branch matters because recycled
            // holders keep the visibility they were last given.
            if (pos == 0) {
                viewHolder.topBox.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topBox.setVisibility(View.GONE);
            }
            // The avatar falls back to me_head_big while loading or when the image is unavailable.
            ImageLoader.loadThumbnailWithPlaceholder(activity, info.user.getHead_img(), viewHolder.avatarView, R.drawable.me_head_big);
            viewHolder.nameView.setText(info.user.getName());
            // Tapping the button records the GoToLoginPage analytics event and posts a start
            // request for LoginActivity instead of changing a follow state.
            viewHolder.friendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "uuid", ""), "", "GoToLoginPage", "", "0");
                    EventBus.getDefault().post(new FragmentStartRequest(new LoginActivity()));
                }
            });
            // Recycled holders still carry the images, titles and click listeners of another user,
            // so both salon slots are cleared before being filled.
            viewHolder.cardOneView.setImageDrawable(null);
            viewHolder.descriptionOne.setText("");
            viewHolder.cardOneView.setOnClickListener(null);
            viewHolder.cardTwoView.setImageDrawable(null);
            viewHolder.descriptionTwo.setText("");
            viewHolder.cardTwoView.setOnClickListener(null);
            if (info.salons != null && info.salons.size() > 0) {
                final Salon salon = info.salons.get(0);
                // A blank image URL skips the load, leaving the cleared slot empty while the title
                // and click still apply.
                if (!StringUtils.isBlank(salon.getImg())) {
                    ImageLoader.loadFullImage(activity, salon.getImg(), viewHolder.cardOneView);
                }
                viewHolder.descriptionOne.setText(salon.getTitle());
                viewHolder.cardOneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("salon_id", String.valueOf(salon.getId()));
                        // Each salon tap logs salon_view with the salon id and the current page
                        // name, then opens SalonDetailFragment for that id.
                        UserLogManager.getInstance().recordWithView("salon_view", map, LinglongApplication
                            .getInstance().getPageName());
                        SalonDetailFragment fragment = new SalonDetailFragment();
                        Bundle args = new Bundle();
                        args.putInt("extra_salon_id", salon.getId());
                        fragment.setArguments(args);
                        EventBus.getDefault().post(new FragmentStartRequest(fragment));
                    }
                });
                // The second slot is filled only when the user has at least two salons; otherwise
                // it stays cleared with no click listener.
                if (info.salons.size() > 1) {
                    final Salon salon1 = info.salons.get(1);
                    if (!StringUtils.isBlank(salon1.getImg())) {
                        ImageLoader.loadFullImage(activity, salon1.getImg(), viewHolder.cardTwoView);
                    }
                    viewHolder.descriptionTwo.setText(salon1.getTitle());
                    viewHolder.cardTwoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("salon_id", String.valueOf(salon1.getId()));
                            UserLogManager.getInstance().recordWithView("salon_view", map, LinglongApplication
                                .getInstance().getPageName());
                            SalonDetailFragment fragment = new SalonDetailFragment();
                            Bundle args = new Bundle();
                            args.putInt("extra_salon_id", salon1.getId());
                            fragment.setArguments(args);
                            EventBus.getDefault().post(new FragmentStartRequest(fragment));
                        }
                    });
                }
            }
            // The avatar opens UserProfileFragment for the row's user; the listener is replaced on
            // every bind, so it always uses the current info.
            viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    UserProfileFragment fragment = new UserProfileFragment();
                    Bundle args = new Bundle();
                    args.putInt("extra_user_id", info.user.getId());
                    fragment.setArguments(args);
                    EventBus.getDefault().post(new FragmentStartRequest(fragment));
                }
            });
        }

        /**
         * Looks up each row view once when the holder is created, so binding only sets content.
         */
        public class RecommendUserViewHolder extends BaseViewHolder {

            public ImageView avatarView;
            public ImageView cardOneView, cardTwoView;
            public View friendButton;
            public TextView descriptionOne, descriptionTwo;
            public TextView nameView;
            public View topBox;

            public RecommendUserViewHolder(View itemView, BaseItemAdapter<?> adapter) {
                super(itemView, adapter);
                avatarView = (ImageView) itemView.findViewById(R.id.hiv_avatar);
                cardOneView = (ImageView) itemView.findViewById(R.id.riv_card_one);
                cardTwoView = (ImageView) itemView.findViewById(R.id.riv_card_two);
                friendButton = itemView.findViewById(R.id.btn_friendship);
                descriptionOne = (TextView) itemView.findViewById(R.id.tv_description_one);
                descriptionTwo = (TextView) itemView.findViewById(R.id.tv_description_two);
                nameView = (TextView) itemView.findViewById(R.id.tv_user_name);
                topBox = itemView.findViewById(R.id.rl_top_box);
            }
        }
    }
}
