/*
 * Shows the hot salon feed as a paged list of cards, loaded 20 at a time from SalonApi.getHotPage.
 * salonCallback compares each response's page with the stored one to choose between appending and
 * replacing, then updates the footer loading indicator. More pages are requested when scrolling
 * stops near the end or the footer is tapped, but only while pages remain. A local
 * ACTION_USER_UPDATE broadcast reloads page 1 when the updated user created a listed card. The
 * receiver is registered in initViews and unregistered in onDestroy.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;

import java.util.List;

public class HotSalonFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener,Reloadable {

    private static final String TAG = HotSalonFragment.class.getSimpleName();
    private ListView listView;
    /**
     * Last successful response; its page info drives onLoadMore and the append-or-replace choice
     * in salonCallback.
     */
    private BaseSalonCard salonCard;
    private NestedScrollSwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;
    /**
     * Set by onScroll when the last or next-to-last row is visible, and read when scrolling stops.
     */
    private boolean nearEnd;
    private SalonCardAdapter adapter;
    /**
     * Sent as a local broadcast after each appended page.
     */
    public static final String ACTION_HOT_SALON_PAGE_MORE = "ACTION_HOT_SALON_PAGE_MORE";
    private View footerLoading;
    private TextView footerText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hot_salon_layout;
    }

    @Override
    public void initViews(View view) {
        // Views are looked up through getView() rather than the passed view, so the fragment's
        // view must already exist when this runs.
        listView = (ListView) getView().findViewById(R.id.main_page_hot_list_view);
        refreshLayout = (NestedScrollSwipeRefreshLayout) getView().findViewById(R.id.hot_salon_list_wrapper);
        // Posted so the spinner shows once the layout is attached, during the first page-1 load
        // started at the end of this method.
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
        adapter = new SalonCardAdapter(activity);
        // The empty-state refresh layout replaces the list while the adapter has no cards, keeping
        // pull-to-refresh available.
        listView.setEmptyView(emptyRefreshLayout);
        View footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView)footerView.findViewById(R.id.footer_text);
        footerLoading = footerView.findViewById(R.id.loading);
        // The footer is added before setAdapter, so the list wraps the adapter with the footer
        // row.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The destroyed check runs only on the idle branch; isDestroyed needs API 17,
                    // hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                        return;
                    }
                    com.bumptech.glide.Glide.with(activity).resumeRequests();
                } else {
                    com.bumptech.glide.Glide.with(activity).pauseRequests();
                }
                // Paging on idle depends on nearEnd; onLoadMore itself stops requests past the
                // last page.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && nearEnd) {
                    onLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 21 rows including the footer, first visible 17 and 3 visible gives 20
                // >= 20, so nearEnd is true.
                nearEnd = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - 1;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A buried-point event is sent for every item click, with the clicked view's id as
                // its value.
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""),"LSAMAHotViewController","GotoSalonEvent",String.valueOf(view.getId()),"0");
                // Only a click on a row whose view id is footer_wrapper requests more; card rows
                // do nothing else here.
                if (view.getId() == R.id.footer_wrapper) {
                    onLoadMore();
                }
            }
        });

        loadFirstPage();
        // Registered with the application context; onDestroy must unregister the same receiver.
        android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).registerReceiver(userUpdateReceiver,new IntentFilter("ACTION_USER_UPDATE"));
    }

    @Override
    protected void onLoadMore() {
        // Nothing happens before the first success. Example: current page 2 of 5 requests "3";
        // page 5 of 5 requests nothing.
        if (salonCard != null) {
            int currentPage = salonCard.getPage().getCurrent_page();
            if (currentPage < salonCard.getPage().getTotal_page()) {
                requestPage(String.valueOf(currentPage + 1));
            }
        }
    }

    private void loadFirstPage() {
        requestPage(String.valueOf(1));
    }

    private void requestPage(String page) {
        SalonApi.getHotPage(page, String.valueOf(20), salonCallback);
    }

    private IResponseCallback<BaseSalonCard> salonCallback = new IResponseCallback<BaseSalonCard>(){
        @Override
        public void onSuccess(BaseSalonCard response) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            Page page = salonCard == null ? null : salonCard.getPage();
            int pageNumber = page == null ? 1 : page.getCurrent_page();
            // Expected next page is the stored page + 1, or 2 when nothing is stored. Stored page
            // 1 with response page 2 appends. A refresh while on page 3 gives 4 vs 1, so it falls
            // to the replace branch.
            pageNumber++;
            // The next page is appended; page 1 replaces the list
            if (pageNumber == response.getPage().getCurrent_page()) {
                adapter.appendCards(response.getMainpage());
                // On the last page both footer views are hidden; otherwise the loading indicator
                // shows. The footer text stays hidden either way.
                if(response.getPage().getCurrent_page()==response.getPage().getTotal_page()){
                    footerLoading.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                }else {
                    footerLoading.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
                android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).sendBroadcast(new Intent(ACTION_HOT_SALON_PAGE_MORE));
            } else if (response.getPage().getCurrent_page() == 1) {
                adapter.setCards(response.getMainpage());
                if(response.getPage().getCurrent_page()==response.getPage().getTotal_page()){
                    footerLoading.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                }else {
                    footerLoading.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
            }
            // The response is stored even when neither branch matched, such as a repeated page, so
            // later paging continues from its page number.
            salonCard = response;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String msg, int code) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            // An empty message is replaced with a default, and the toast is skipped once the
            // fragment has no activity.
            if (TextUtils.isEmpty(msg)) {
                msg = "未知错误";
            }
            if (activity != null) {
                ToastUtils.showShort(msg);
            }
        }
    };

    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_USER_UPDATE".equals(intent.getAction())) {
                int userId = intent.getIntExtra("EXTRA_USER_ID", 0);
                // A missing user id (default 0) or an adapter not yet created ends handling.
                if (userId == 0 || adapter == null)
                    return;
                List<SalonCard> cards = adapter.getCards();
                if (cards == null || cards.size() == 0)
                    return;
                for (SalonCard salonCard : cards) {
                    // One matching creator is enough to reload page 1, which replaces all cards
                    // through the page-1 branch of the callback.
                    if (userId == salonCard.getSalon_creater_id()) {
                        loadFirstPage();
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(userUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    @Override
    public void setUserVisible(boolean b) {
        if(b){
            com.umeng.analytics.MobclickAgent.onPageStart("首页-热门");
        }else {
            com.umeng.analytics.MobclickAgent.onPageEnd("首页-热门");
        }
    }

    public static List<SalonCard> cachedSalons;

    @Override
    public void reload() {
        // Scrolls to the top, shows the spinner after layout and reloads page 1, which replaces
        // the cards.
        listView.smoothScrollToPositionFromTop(0, 0);
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        loadFirstPage();
    }
}
