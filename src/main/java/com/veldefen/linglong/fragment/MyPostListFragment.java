/*
 * Lists one user's activity posts, using the user id from the fragment arguments, in a ListView
 * backed by ActivityPostAdapter. The first page of 20 is requested through
 * ActivityApi.getMyPostList, and pulling either the list's refresh layout or the empty-view
 * refresh layout asks for it again. The shared callback stops both spinners, replaces the
 * adapter's posts for page 1, appends them otherwise, and stores the response. Scrolling to the
 * bottom and tapping the footer call loadMore, and a RESULT_OK from the adapter's detail screen
 * reloads from page 1.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.ActivityPostAdapter;
import com.veldefen.linglong.api.ActivityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.ActivityPostListResponse;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;

public class MyPostListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private View rootView;
    /**
     * Arguments key holding the user id whose posts are listed.
     */
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    private int userId;
    private NestedScrollSwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ActivityPostAdapter adapter;
    /**
     * Most recent response, stored after each successful page.
     */
    private ActivityPostListResponse lastResponse;
    private BaseSalonCard card;
    private TextView footerText;
    private View loadingView;
    private boolean nearBottom;
    private SwipeRefreshLayout emptyRefreshLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_draft_list_layout;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Bundle.getInt yields 0 when the key is absent, so the request would then use user id 0.
        userId = getArguments().getInt(EXTRA_USER_ID);
        setupTitleBar();
        rootView = view.findViewById(R.id.rl_root);
        listView = (ListView) view.findViewById(R.id.draft_list_view);
        refreshLayout = (NestedScrollSwipeRefreshLayout) view.findViewById(R.id.draft_list_wrapper);
        // Posted so the spinner is set once the layout has been attached and measured.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        // The empty view is itself a refresh layout, so pull-to-refresh still works when the list
        // has no rows; both layouts call the same onRefresh.
        emptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);
        // ListView shows this view in place of the list whenever the adapter is empty.
        listView.setEmptyView(emptyRefreshLayout);

        View footer = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footer.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footer.findViewById(R.id.footer_text);
        loadingView = footer.findViewById(R.id.loading);
        adapter = new ActivityPostAdapter(activity);
        // The adapter gets the root view and this fragment to work with.
        adapter.setShareContainer((ViewGroup) rootView);
        adapter.setParentFragment(this);
        // Added before setAdapter, which older ListView versions require for footers.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops with the end in view, as computed in onScroll.
                if (scrollState == SCROLL_STATE_IDLE && nearBottom) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Near the bottom when the last visible row reaches the second-to-last position,
                // e.g. first 5 + visible 10 = 15 >= 16 - 1 gives true; the footer counts in
                // totalItemCount.
                nearBottom  = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends an analytics event for every row click, tagged with the stored "duiuuid"
                // value and the clicked view's id.
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSMineViewController", "EditDraftEvent", String.valueOf(view.getId()), "0");
                // A tap on the footer row asks for more posts, just like reaching the bottom.
                if (view.getId() == R.id.footer_wrapper) {
                    loadMore();
                }
            }
        });
        loadFirstPage();
    }

    private void loadFirstPage() {
        // Always page 1 with 20 items; the callback treats page 1 as a full replacement.
        ActivityApi.getMyPostList(userId, 1, 20, callback);
    }

    private IResponseCallback<ActivityPostListResponse> callback = new IResponseCallback<ActivityPostListResponse>() {
        @Override
        public void onSuccess(ActivityPostListResponse response) {
            handleResponse(response);
        }

        public void handleResponse(ActivityPostListResponse response) {
            // Both spinners are stopped, since a refresh may start from either the list or the
            // empty view.
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            // Page 1 replaces the adapter's posts, so a refresh does not duplicate rows; later
            // pages are appended.
            if (response.getPage().getCurrent_page() == 1) {
                adapter.setPosts(response.getList());
            } else {
                adapter.appendPosts(response.getList());
            }
            adapter.notifyDataSetChanged();
            lastResponse = response;
        }

        @Override
        public void onError(String message, int code) {
            // On error the current rows stay and only the spinners stop.
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    protected void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        loadFirstPage();
    }

    private void setupTitleBar() {
        // Reads the title bar from getView(), so it needs the fragment's root view to be attached
        // already.
        ImageView iv_back = (ImageView) (getView().findViewById(R.id.titlebar_left_img_btn));
        iv_back.setImageResource(R.drawable.login_register_title_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });
        TextView textView = (TextView) (getView().findViewById(R.id.titlebar_title));
        // The title text comes from the "me_tab_activity" argument.
        textView.setText(getArguments().getString("me_tab_activity"));
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadMore() {
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Only the adapter's detail screen with RESULT_OK triggers a reload from page 1.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityPostAdapter.REQ_START_ACTIVITY_DETAIL) {
            loadFirstPage();
        }
    }
}
