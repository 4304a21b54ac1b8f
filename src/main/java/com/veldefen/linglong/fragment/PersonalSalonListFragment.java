/*
 * Shows the salons one user started, in pages of 20 cards of salon type 2, with pull-to-refresh on
 * both the list and its empty view. The first request goes out in onLazyInitView. A refresh asks
 * for page 1 again, and stopping the scroll near the end or tapping the footer asks for the page
 * after the one held in salonCard. The shared callback merges each response into salonCard by page
 * number and drops any reply that neither follows on from the held page nor restarts at page 1.
 * Page start and end are reported to analytics on resume and pause.
 */
package com.veldefen.linglong.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.SalonCardAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

/**
 * Description 他发起的沙龙列表
 */
public class PersonalSalonListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    public static final String ACTION_USER_UPDATE = "ACTION_USER_UPDATE";

    private NestedScrollSwipeRefreshLayout refreshLayout;
    private ListView listView;
    private SalonCardAdapter adapter;
    /**
     * Holds all pages received so far merged into one object, and its page field records the last
     * page added. It is null until the first page arrives, so loadMore does nothing before then.
     */
    private BaseSalonCard salonCard;
    private static final String TAG = PersonalSalonListFragment.class
            .getSimpleName();
    private SwipeRefreshLayout emptyRefreshLayout;
    private TextView footerText;
    private View loadingView;
    /**
     * Set on each scroll: true when the last visible row, footer included, is within one row of
     * the end.
     */
    private boolean hasMore;
    private int userId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_draft_list_layout;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        Bundle bundle = getArguments();
        userId =  bundle.getInt(EXTRA_USER_ID);
        setupScrollListener();
        listView = (ListView) view.findViewById(R.id.draft_list_view);

        refreshLayout = (NestedScrollSwipeRefreshLayout) view.findViewById(R.id
                .draft_list_wrapper);

        // Posted to the view's queue so the spinner is turned on after this setup finishes, for
        // the initial request.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id
                .swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);
        // The empty view is itself a SwipeRefreshLayout with the same listener, so an empty list
        // can still be pulled to refresh.
        listView.setEmptyView(emptyRefreshLayout);
        View footerView = activity.getLayoutInflater().inflate(R.layout
                .footer_no_more_content, null);
        footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        loadingView = footerView.findViewById(R.id.loading);
        adapter = new SalonCardAdapter(activity);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && hasMore) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                hasMore = totalItemCount > 0 &&
                        (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long
                    id) {
                // Every tap, on a row or on the footer, reports an analytics event carrying the
                // tapped view's id.
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSMineViewController", "EditDraftEvent", String.valueOf(view.getId()), "0");

                // Only the footer, recognised by its view id, triggers paging; tapping a row does
                // nothing more.
                if (view.getId() == R.id.footer_wrapper) {
                    loadMore();
                }
            }
        });
    }

    @Override
    protected void onLazyInitView(Bundle savedState) {
        super.onLazyInitView(savedState);
        // Asks for page 1 of type 2 with 20 per page; onRefresh sends the same values.
        requestSalonList(userId, 2, 1, 20,callback);
    }

    private IResponseCallback<BaseSalonCard> callback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard result) {
            handleCard(result);
        }

        @Override
        public void onError(String message, int errorCode) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            message = TextUtils.isEmpty(message) ? "未知错误" : message;
            if (activity != null) {
                ToastUtils.showShort(message);
            }
        }

        public void handleCard(BaseSalonCard baseSalonCard) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            // Example: holding page 2, a page 3 response is appended; a page 1 response replaces
            // everything, as after a refresh; a second page 3, or any other number, reaches the
            // final return and is ignored.
            Page page = salonCard == null ? null : salonCard.getPage();
            int currentPage = page == null ? 1 : page.getCurrent_page();
            if (currentPage + 1 == baseSalonCard.getPage().getCurrent_page()) {
                salonCard.getSalon().addAll(baseSalonCard.getSalon());
                salonCard.setPage(baseSalonCard.getPage());
                // Every branch here and below hides both the footer text and the loading view, so
                // each accepted response leaves them hidden.
                if (baseSalonCard.getPage().getCurrent_page() == baseSalonCard.getPage().getTotal_page()) {
                    footerText.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    footerText.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }
            } else if (baseSalonCard.getPage().getCurrent_page() == 1) {
                // first load
                salonCard = baseSalonCard;
                if (baseSalonCard.getPage().getCurrent_page() == baseSalonCard.getPage().getTotal_page()) {
                    footerText.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    footerText.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                return;
            }
            // The adapter gets the whole merged list each time, not just the new page.
            adapter.setCards(salonCard.getSalon());

            // The empty refresh layout is visible only when the adapter has no cards.
            if (adapter.getCount() > 0) {
                emptyRefreshLayout.setVisibility(View.GONE);
            } else {
                emptyRefreshLayout.setVisibility(View.VISIBLE);
            }
            if (emptyRefreshLayout.isShown()) {
                footerText.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            } else {
                footerText.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    };

    private void setupScrollListener() {
        ImageView backBtnView = (ImageView) getView().findViewById(R.id
                .titlebar_left_img_btn);
        backBtnView.setImageResource(R.drawable.login_register_title_back);
        backBtnView.setVisibility(View.VISIBLE);
        backBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });
        TextView titleTxt = (TextView) getView().findViewById(R.id.titlebar_title);
        // The title text comes from the string argument "me_tab_author1".
        titleTxt.setText(getArguments().getString("me_tab_author1"));
        titleTxt.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadMore() {
        // There is no in-flight guard here: if the same page is requested twice, handleCard
        // ignores the second reply because its page no longer follows the held one.
        if (salonCard != null) {
            int currentPage = salonCard.getPage().getCurrent_page();
            // Example: page 2 of 2 stops here, while page 1 of 3 asks for page 2.
            if (currentPage >= salonCard.getPage().getTotal_page()) {
                return;
            }
            requestSalonList(userId, 2, currentPage + 1, 20, callback);
        }
    }

    /**
     * Every number is sent to the API as a string.
     */
    private void requestSalonList(int userId, int salonType, int pageIndex, int pageSize, IResponseCallback callback) {
        SalonApi.getPersonalSalonList(String.valueOf(userId), String.valueOf(salonType), String.valueOf(pageIndex),
                String.valueOf(pageSize), callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("他发起的");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("他发起的");
    }

    @Override
    public void onRefresh() {
        requestSalonList(userId, 2, 1, 20, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
    }
}
