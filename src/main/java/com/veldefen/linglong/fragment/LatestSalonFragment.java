/*
 * Shows the newest salon cards in a paged ListView with a back button, loading page 1 on lazy
 * initialisation, on pull-to-refresh and when the creator of a listed card is reported as updated.
 * Pages of 20 come from SalonApi.getLatestPage into cardCallback. cardCallback compares the
 * response's page with the page after currentCard's to choose between appending and replacing,
 * then stores the response in currentCard. loadMore runs when scrolling nears the end or the
 * footer is tapped, and requests the next page only while currentCard's page is below its total. A
 * local receiver for ACTION_USER_UPDATE is registered in initView and unregistered in onDestroy.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.SalonCardAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.model.SalonCard;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;

import java.util.List;

/**
 * 最新话题
 */
public class LatestSalonFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Local broadcast sent after each page that is appended to the list; it carries no extras.
     */
    public static final String ACTION_HOT_SALON_PAGE_MORE = "ACTION_HOT_SALON_PAGE_MORE";
    private SwipeRefreshLayout emptyRefreshLayout;
    private TextView footerText;
    private ListView listView;
    private NestedScrollSwipeRefreshLayout refreshLayout;
    private View footerLoading;
    private SalonCardAdapter adapter;
    /**
     * Last successful response; its Page drives loadMore and tells cardCallback which page to
     * expect next. It is null until the first response arrives.
     */
    private BaseSalonCard currentCard;
    private boolean loadingMore;
    public static List<SalonCard> cachedCards;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_lastest_salon_layout;
    }

    @Override
    public void initView(View view) {
        ((TextView) view.findViewById(R.id.tv_name)).setText("新话题");
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        // These lookups go through getView(), which is non-null only after onCreateView has
        // returned, so initView has to run after that point.
        listView = (ListView) getView().findViewById(R.id.main_page_hot_list_view);
        refreshLayout = (NestedScrollSwipeRefreshLayout) getView().findViewById(R.id.hot_salon_list_wrapper);
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        // The adapter exists before any data arrives, so cardCallback can append to it or replace
        // its cards from the first response on.
        adapter = new SalonCardAdapter(activity);
        // While the adapter is empty, the ListView shows the empty refresh layout in place of the
        // list.
        listView.setEmptyView(emptyRefreshLayout);

        View footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        footerLoading = footerView.findViewById(R.id.loading);

        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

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

                // The next page is requested only once scrolling settles with the flag from
                // onScroll set.
                if (scrollState == SCROLL_STATE_IDLE && loadingMore) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 40 cards and the footer, totalItemCount is 41; a first visible row of 34
                // with 6 visible gives 40, which is at least 40, so the flag is set.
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
                        // Every row tap, footer included, logs a GotoSalonEvent with the stored
                        // duiuuid and the view id; only the footer tap loads more.
                        String uuid = PrefsStore.getString(
                                LinglongApplication.getInstance(),
                                "duiuuid", "");
                        UmenApi.getUmenBuriedPointInfo(
                                uuid,
                                "LSAMAHotViewController",
                                "GotoSalonEvent",
                                String.valueOf(view.getId()), "0");
                        if (view.getId() == R.id.footer_wrapper) {
                            loadMore();
                        }
                    }
                });
        // Registered on the application-wide LocalBroadcastManager, so updates arrive until
        // onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).registerReceiver(userUpdateReceiver
                , new IntentFilter("ACTION_USER_UPDATE"));
    }

    @Override
    protected void onLazyInitView(Bundle arguments) {
        super.onLazyInitView(arguments);
        setupScrollListener();
    }

    @Override
    protected void loadMore() {
        // Does nothing before the first response or when the current page is already the last:
        // current page 3 of 4 requests page 4, while 4 of 4 sends nothing. The footer is not
        // changed here.
        if (currentCard != null) {
            int page = currentCard.getPage().getCurrent_page();
            if (page < currentCard.getPage().getTotal_page()) {
                page++;
                loadPage(String.valueOf(page));
            }
        }
    }

    private void setupScrollListener() {
        // Page 1 request shared by lazy init, pull-to-refresh and the user-update receiver.
        loadPage(String.valueOf(1));
    }

    private void loadPage(String page) {
        // Page size is fixed at 20.
        SalonApi.getLatestPage(page, String.valueOf(20), cardCallback);
    }

    private IResponseCallback<BaseSalonCard> cardCallback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard response) {
            LatestSalonFragment.this.refreshLayout.setRefreshing(false);
            LatestSalonFragment.this.emptyRefreshLayout.setRefreshing(false);
            // The expected page is one past the stored page, or 2 when nothing is stored. With
            // currentCard on page 2 of 5, a page-3 response matches, is appended and sends
            // ACTION_HOT_SALON_PAGE_MORE; a page-1 response from a refresh does not match and
            // replaces all cards. The first response, page 1, expects 2 and so also replaces.
            Page prePage = currentCard == null ? null : currentCard.getPage();
            int currentPage = prePage == null ? 1 : prePage.getCurrent_page();
            currentPage += 1;
            if (currentPage == response.getPage().getCurrent_page()) {
                adapter.appendCards(response.getMainpage());
                // On the last page the end text shows and the loading indicator hides; otherwise
                // the indicator stays to signal more pages.
                if (response.getPage().getCurrent_page() == response.getPage().getTotal_page()) {
                    footerLoading.setVisibility(View.GONE);
                    footerText.setVisibility(View.VISIBLE);
                } else {
                    footerLoading.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
                LocalBroadcastManager.getInstance(LinglongApplication.getInstance())
                        .sendBroadcast(new Intent(ACTION_HOT_SALON_PAGE_MORE));
            } else if (response.getPage().getCurrent_page() == 1) {
                // A page-1 response replaces the cards. Any other response that is not the
                // expected page leaves the cards unchanged but is still stored below.
                adapter.setCards(response.getMainpage());
                if (response.getPage().getCurrent_page() == response.getPage().getTotal_page()) {
                    footerLoading.setVisibility(View.GONE);
                    footerText.setVisibility(View.VISIBLE);
                } else {
                    footerLoading.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
            }
            // Stored for every successful response, whichever branch ran, so the next comparison
            // uses this page.
            currentCard = response;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, int code) {
            LatestSalonFragment.this.refreshLayout.setRefreshing(false);
            LatestSalonFragment.this.emptyRefreshLayout.setRefreshing(false);
            // An empty error text is replaced by a fixed message, and the toast is skipped when
            // the fragment has no activity.
            if (TextUtils.isEmpty(error))
                error = "未知错误";
            if (LatestSalonFragment.this.activity != null)
                Toast.makeText(LatestSalonFragment.this.activity, error, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in initView.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(userUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        setupScrollListener();
    }

    /**
     * Reloads page 1 when ACTION_USER_UPDATE carries a non-zero EXTRA_USER_ID equal to the creator
     * id of any loaded card. An id of 0, which is also the value when the extra is missing, is
     * ignored, as is an empty card list. The loop stops at the first match, so one broadcast
     * causes at most one reload.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_USER_UPDATE".equals(action)) {
                int id = intent.getIntExtra("EXTRA_USER_ID", 0);
                if (id != 0 && adapter != null) {
                    List<SalonCard> cards = adapter.getCards();
                    if (cards == null || cards.size() == 0)
                        return;
                    for (SalonCard card : cards) {
                        if (id == card.getSalon_creater_id()) {
                            setupScrollListener();
                            break;
                        }
                    }
                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Only the back button is handled, and it leaves through pop().
        switch (v.getId()) {
            case R.id.iv_back:
                pop();
                break;
        }
    }
}
