/*
 * Shows a ranked list of users in a three-column grid with swipe-to-refresh, reloading each time
 * the fragment becomes visible or the user pulls to refresh. The request parameters come from
 * rankType and labelId, which setRankParams stores and initScrollListener reads. Results arrive
 * through onSuccess, which handles only HOTUSER_LATELY: the first non-empty result builds the
 * adapter and a text header over the shared users list, and later results refill that same list
 * and notify the adapter. Two SwipeRefreshLayouts are used, one around the list and one around the
 * empty view, and onSuccess decides which of them is visible. Each grid cell opens a user profile
 * on avatar tap and offers a follow button whose state comes from friend_type.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.BaseItemAdapter;
import com.veldefen.linglong.adapter.BaseItemAdapter.BaseViewHolder;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.HotUserMasterResponse;
import com.veldefen.linglong.model.Label;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.GridDividerDecoration2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HotUserListFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout listRefreshLayout;
    private View emptyView;
    private SwipeRefreshLayout emptyRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference: onSuccess clears and refills this same list rather
     * than replacing it, so the adapter sees each new result.
     */
    private List<UserInfoDetail> users;
    private RecommendUserAdapter adapter;
    /**
     * Kept so a header left without text can be filled in by a later result.
     */
    private TextView labelHeader;
    private TextView footerText;
    private View loadingView;
    private static final String defaultText = "得赞数排序，每天更新一次";
    /**
     * Set through setRankParams: 0 ranks by the label labelId, while any other value is sent as
     * the request type with tag -1 and picks a fixed header text when it is 1 or 2.
     */
    private int rankType;
    /**
     * Read only when rankType is 0, as the request tag and to look up the label name for the
     * header.
     */
    private int labelId;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_base_recyclerview_layout;
    }

    @Override
    protected void initViews(View container) {
        LinglongApplication.getInstance().setPageName("全部达人列表页");
        recyclerView = (RecyclerView) container.findViewById(R.id.rv_layout);
        recyclerView.setHasFixedSize(true);
        listRefreshLayout = (SwipeRefreshLayout) container.findViewById(R.id.nssr_layout);
        emptyRefreshLayout = (SwipeRefreshLayout) container.findViewById(R.id.srl_emptyView);
        emptyView = container.findViewById(R.id.v_emptyView);
        // The list starts hidden; the empty-view layout shows its spinner until the first result
        // decides which layout to show.
        listRefreshLayout.setVisibility(View.GONE);
        listRefreshLayout.setOnRefreshListener(this);
        listRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        // Posted to the view's message queue so the spinner is turned on after the view is
        // attached and laid out.
        emptyRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                emptyRefreshLayout.setRefreshing(true);
            }
        });
        // Both refresh layouts share this fragment as listener, so pulling either one sends the
        // same request.
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        View footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        loadingView = footerView.findViewById(R.id.loading);
        // Three cells per row; the divider sizes below are given in dp and converted to pixels for
        // this activity.
        GridLayoutManager manager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        GridDividerDecoration2 decoration2 = new GridDividerDecoration2(2, "#F2F2F2",
                AppUtils2.dpToPx(activity, 5), AppUtils2.dpToPx(activity, 8), AppUtils2.dpToPx(activity, 8));
        decoration2.setSkipCount(1);
        recyclerView.addItemDecoration(decoration2);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // resume image loading when idle, pause it while scrolling
                if (newState == 0) {
                    // Activity.isDestroyed() exists only from API 17 (JELLY_BEAN_MR1), so older
                    // versions resume without that check; on newer ones a destroyed activity is
                    // skipped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed() ) {
                        com.bumptech.glide.Glide.with(activity).resumeRequests();
                    }
                }else {
                    com.bumptech.glide.Glide.with(activity ).pauseRequests();
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible a fresh request is sent, so switching back to this
        // page reloads it.
        if(isVisibleToUser){
            initScrollListener();
        }
    }

    @Override
    public void onSuccess(Request request) {
        // The list is cleared for any successful request, before the api type is checked below.
        if(users != null)
          users.clear();
        listRefreshLayout.setRefreshing(false);
        emptyRefreshLayout.setRefreshing(false);
        // Only HOTUSER_LATELY results change the views; the spinners above are stopped for any
        // result.
        if (request.getApi() == ApiType.HOTUSER_LATELY) {
            emptyRefreshLayout.setVisibility(View.GONE);
            HotUserMasterResponse response = (HotUserMasterResponse) request.getData();
            // A null response, result or user list, or an empty list, counts as empty: the list
            // layout is hidden and the empty view shown.
            if (response != null && response.result != null
                    && response.result.users != null && response.result.users.size() > 0) {
                if (users == null) {
                    users = new ArrayList<>();
                }
                users.addAll(response.result.users);
                // The adapter and its header are built on the first non-empty result only. Later
                // results just refill the list and call refreshData(). A header left blank is
                // filled in by a later result once its label is cached.
                if (adapter == null) {
                    adapter = new RecommendUserAdapter(activity, users);
                    TextView header = new TextView(activity);
                    header.setTextColor(Color.parseColor("#999999"));
                    header.setGravity(Gravity.CENTER);
                    header.setTextSize(14f);
                    labelHeader = header;

                    // Types 1 and 2 get fixed text; any other type looks up labelId in the cached
                    // labels, and if labels are cached but none matches, the header stays blank.
                    if(rankType == 1){
                        header.setText("以过去7天得赞数排序，每天更新一次");
                    }else if(rankType == 2){
                        header.setText("以历史得赞数排序，每天更新一次");
                    }else {
                        List<Label> labels = LinglongApplication.getInstance().getLabels();
                        if(labels != null){
                            for(int i = 0;i < labels.size();i ++){
                                if(labels.get(i).getId() == labelId){
                                    header.setText("以过去7天"+labels.get(i).getName()+"分类得赞数排序，每天更新一次");
                                    break;
                                }
                            }
                        }else{
                            // With no labels cached yet, they are fetched and the page refreshed.
                            // The header is added now without text and filled in by a later result.
                            LinglongApplication.getInstance().fetchLabels();
                            // adapter is already assigned above, so whenever onSuccess runs again
                            // its result goes through the else branch, which can fill in this
                            // blank header.
                            onRefresh();
                        }
                    }
                    header.setTop(AppUtils2.dpToPx(activity, 8));
                    // The header spans the full width and is as tall as its text.
                    adapter.addHeaderView(header,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                    recyclerView.setAdapter(adapter);
                } else {
                    List<Label> labels = LinglongApplication.getInstance().getLabels();
                    // Only a blank header is rewritten, so fixed texts and headers already named
                    // are left alone; e.g. a first result with no labels cached leaves it blank,
                    // and a later result after labels are cached finds labelId and sets the text.
                    if (labelHeader != null && TextUtils.isEmpty(labelHeader.getText()) && labels != null) {
                        for (int i = 0; i < labels.size(); i++) {
                            if (labels.get(i).getId() == labelId) {
                                labelHeader.setText("以过去7天"+labels.get(i).getName()+"分类得赞数排序，每天更新一次");
                                break;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // The list layout is made visible here, but emptyRefreshLayout was already hidden
                // above for any HOTUSER_LATELY result.
                listRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                listRefreshLayout.setVisibility(View.GONE);
                emptyRefreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onFailure(Request request) {
        super.onFailure(request);
        listRefreshLayout.setRefreshing(false);
        emptyRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        initScrollListener();
    }

    /**
     * Builds the request from the rank fields, e.g. setRankParams(0, 5) sends type=3 and tag=5,
     * while setRankParams(1, 5) sends tag=-1 and type=1 and ignores the 5.
     */
    private void initScrollListener() {
        RequestParams params = new RequestParams();
        if(rankType != 0){
            params.put("tag", -1);
            params.put("type", rankType);
        }else{
            params.put("type", 3);
            params.put("tag", labelId);
        }
        requestApi(ApiType.HOTUSER_LATELY, params);
    }
   /**
    * Must be called before the fragment becomes visible, since the fields are read when each
    * request is built and when the header is first made.
    */
   public void setRankParams(int rankType, int labelId){
    this.rankType = rankType;
    this.labelId = labelId;
   }
    /**
     * Binds one user per grid cell using the item_main_recommend_user layout and recycles
     * UserViewHolder instances.
     */
    private class RecommendUserAdapter extends BaseItemAdapter<UserInfoDetail> {
        public RecommendUserAdapter(Context context, List<UserInfoDetail> list) {
            super(context, list, R.layout.item_main_recommend_user);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType, View view) {
            return new UserViewHolder(view, this);
        }
        @Override
        public void bindViewHolder(BaseViewHolder holder, final UserInfoDetail user, int position, int type) {
            final UserViewHolder viewHolder = (UserViewHolder) holder;
            viewHolder.nameView .setText(user.getName());
            viewHolder.goodCountView.setText(String.valueOf(user.getUp_count()));
            viewHolder.hotCountView.setText(String.valueOf(user.getHot_count()));
            viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // The profile fragment gets the user id under "extra_user_id" and is started
                    // by posting a FragmentStartRequest on the default EventBus.
                    UserProfileFragment fragment = new UserProfileFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_user_id", user.getId());
                    fragment.setArguments(bundle);
                    EventBus.getDefault().post(new FragmentStartRequest(fragment));
                }
            });
            // The placeholder drawable is shown until the avatar image loads.
            ImageLoader.loadThumbnailWithPlaceholder(getContext(), user.getHead_img(), viewHolder.avatarView,R.drawable.me_head_big);
            String friend_type = user.getFriend_type();
            // friend_type must be numeric when present, or Integer.parseInt throws. When it is
            // null or empty, the follow button keeps whatever enabled state a previous bind of
            // this holder gave it, and has no click listener.
            viewHolder.attentionView.setOnClickListener(null);
            if(!TextUtils.isEmpty(friend_type)){
                int friendType = Integer.parseInt(friend_type);
                // Values 1 and 3 disable the button; any other number, e.g. 0 or 2, enables it and
                // attaches a follow handler for this user.
                if(friendType != 1 && friendType != 3){
                    viewHolder.attentionView.setEnabled(true);
                    viewHolder.attentionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            // Nothing is sent unless AppUtils.checkLogin returns true for this
                            // activity.
                            if (AppUtils.checkLogin(activity)) {
                                // Disabled before the request so further taps do not send it
                                // again. A failed request re-enables it; both callbacks show a toast.
                                viewHolder.attentionView.setEnabled(false);
                                UserApi.setRelationship(user.getId() + "", "1",
                                        new IResponseCallback<Object>() {
                                            @Override
                                            public void onSuccess(Object result) {
                                                // After success the button stays disabled until this
                                                // holder is bound again.
                                                ToastUtils.showShort("关注成功");
                                            }
                                            @Override
                                            public void onError(String message, int errorCode) {
                                                viewHolder.attentionView.setEnabled(true);
                                                ToastUtils.showShort(message);
                                            }
                                        });
                            }
                        }
                    });
                }else{
                    viewHolder.attentionView.setEnabled(false);
                }
            }
        }
    }

    /**
     * Looks up the five views of one grid cell once, when the holder is created.
     */
    private class UserViewHolder extends BaseViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public ImageView attentionView;
        public TextView goodCountView;
        public TextView hotCountView;

        public UserViewHolder(View itemView, BaseItemAdapter adapter) {
            super(itemView, adapter);
            avatarView = (ImageView) itemView.findViewById(R.id.hiv_avatar);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            attentionView = (ImageView) itemView.findViewById(R.id.iv_attention);
            goodCountView = (TextView) itemView.findViewById(R.id.tv_good_count);
            hotCountView = (TextView) itemView.findViewById(R.id.tv_hot_count);
        }
    }
}
