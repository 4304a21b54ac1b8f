/*
 * Shows one label's salon cards in a paged ListView with pull-to-refresh, requesting page 1 each
 * time the fragment becomes visible to the user, on a pull and on reload(). The label id comes
 * from the salon_label argument, and no request is sent while it is -1. Scrolling near the end or
 * tapping the footer calls onLoadMore, which asks for the page after mainLabel's current page, 20
 * cards at a time. labelCallback receives every page: page 1 replaces the cards, later pages are
 * appended, and the latest response is kept in mainLabel as the paging state.
 */
package com.veldefen.linglong.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.SalonCardAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.SalonMainLabel;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.veldefen.linglong.utils.StringUtils;

/**
 * 按标签分页加载的话题列表
 */
public class HotSalonFragment2 extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, Reloadable  {
    /**
     * Key under which the label id is passed in the fragment's arguments Bundle.
     */
    public final static String salon_label = "salon_label";
    private SwipeRefreshLayout emptyRefreshLayout;
    private TextView footerText;
    private ListView listView;
    private NestedScrollSwipeRefreshLayout refreshLayout;
    private View footerLoading;
    private SalonCardAdapter adapter;
    /**
     * Recomputed on each scroll callback and read when scrolling stops to decide whether to load
     * the next page.
     */
    private boolean loadingMore;
    /**
     * -1 means no label was given, and both request paths skip sending in that case.
     */
    private int labelId =-1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hot_salon_layout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on every change to visible, so each time the page is shown page 1 is requested
        // again.
        if (isVisibleToUser){
            refreshFirstPage();
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        Bundle bundle = getArguments();
        if (bundle!=null){
            labelId = bundle.getInt(salon_label,-1);
        }
        listView = (ListView) view.findViewById(R.id.main_page_hot_list_view);
        refreshLayout = (NestedScrollSwipeRefreshLayout)view.findViewById(R.id.hot_salon_list_wrapper);
        // The spinner start is posted so it runs after the layout pass.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        // The ListView shows the empty refresh layout by itself while it has no adapter or the
        // adapter is empty, so nothing here toggles it.
        listView.setEmptyView(emptyRefreshLayout);

        View footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        footerLoading = footerView.findViewById(R.id.loading);

        // The footer stays below the cards and switches between its loading indicator and its
        // end-of-list text.
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Glide.with rejects a destroyed activity, and isDestroyed exists only from
                    // API 17, so the resume is skipped in that case.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
                        return;
                    Glide.with(activity).resumeRequests();
                } else {
                    Glide.with(activity).pauseRequests();
                }

                // Loading more waits until scrolling settles and uses the flag set in onScroll.
                if (scrollState == SCROLL_STATE_IDLE && loadingMore) {
                    onLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 20 cards plus the footer, totalItemCount is 21; a first visible row of 13
                // with 7 visible gives 20, which is at least 21 - 1, so the flag is set. A list
                // with no rows never sets it.
                loadingMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            final int position,
                            final long id) {
                        // Every row tap, footer included, logs a GotoSalonEvent through UmenApi
                        // with the stored duiuuid (empty if it was never stored) and the tapped
                        // view's id; only a tap on the footer itself loads more.
                        String uuid = PrefsStore.getString(
                                LinglongApplication.getInstance(),
                                "duiuuid", "");
                        UmenApi.getUmenBuriedPointInfo(
                                uuid,
                                "LSAMAHotViewController",
                                "GotoSalonEvent",
                                String.valueOf(view.getId()), "0");
                        if (view.getId() == R.id.footer_wrapper) {
                            onLoadMore();
                        }
                    }
                });
    }

    @Override
    protected void onLoadMore() {
        if (mainLabel != null) {
            if (mainLabel.getCurrent_page() >= mainLabel.getTotal_page()) {
                footerText.setVisibility(View.VISIBLE);
                footerLoading.setVisibility(View.GONE);
            } else {
                footerLoading.setVisibility(View.VISIBLE);
                footerText.setVisibility(View.GONE);
                if (labelId!=-1){
                    SalonApi.getMainLabelData(
                            labelId,
                            String.valueOf(mainLabel.getCurrent_page() + 1),
                            String.valueOf(20),
                            labelCallback);
                }
            }
        }
    }
    /**
     * Responses are told apart only by current_page. The first page-1 response creates and
     * attaches the adapter, stores mainLabel and returns before the footer is updated. Later
     * responses hide both footer views on the last page and keep the loading indicator visible
     * otherwise.
     */
    private  IResponseCallback<SalonMainLabel> labelCallback = new IResponseCallback<SalonMainLabel>() {
        @Override
        public void onSuccess(SalonMainLabel response) {
            HotSalonFragment2.this.refreshLayout.setRefreshing(false);
            HotSalonFragment2.this.emptyRefreshLayout.setRefreshing(false);

            if (response.getCurrent_page()==1){
                if (adapter==null){
                    adapter = new SalonCardAdapter(activity);
                    adapter.setCards(response.getResults());
                    listView.setAdapter(adapter);
                    mainLabel = response;
                    return;
                }
                adapter.setCards(response.getResults());
            } else {
                // Reached only after a page-1 response has created the adapter, because onLoadMore
                // requires mainLabel, and mainLabel is set only once an adapter exists.
                adapter.appendCards(response.getResults());
            }

            if (response.getCurrent_page() == response.getTotal_page()) {
                footerLoading.setVisibility(View.GONE);
                footerText.setVisibility(View.GONE);
            } else {
                footerLoading.setVisibility(View.VISIBLE);
                footerText.setVisibility(View.GONE);
            }
            // Stored so that the next onLoadMore counts from this page.
            mainLabel = response;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, int code) {
            HotSalonFragment2.this.refreshLayout.setRefreshing(false);
            HotSalonFragment2.this.emptyRefreshLayout.setRefreshing(false);
            // A blank error text is replaced by a fixed message, and the toast is skipped when the
            // fragment has no activity.
            if (StringUtils.isBlank(error))
                error = "未知错误";
            if (HotSalonFragment2.this.activity != null)
                Toast.makeText(HotSalonFragment2.this.activity, error, Toast.LENGTH_SHORT).show();
        }
    };

    private SalonMainLabel mainLabel;

    /**
     * Always asks for page 1 with 20 items, which labelCallback then treats as a replacement
     * rather than an append.
     */
    private void refreshFirstPage() {
        if (labelId!=-1){
            SalonApi.getMainLabelData(
                    labelId,
                    String.valueOf(1),
                    String.valueOf(20),
                    labelCallback);
        }
    }
    @Override
    public void onRefresh() {
        refreshFirstPage();
    }

    @Override
    public void reload() {
        listView.smoothScrollToPositionFromTop(0, 0);
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshFirstPage();
    }
}
