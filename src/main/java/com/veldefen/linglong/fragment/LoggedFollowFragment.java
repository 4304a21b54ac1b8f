/*
 * Shows the logged-in user's followed feed as a paged list of salon cards, fetched 20 at a time
 * from SalonApi.getMainPage. Page 1 is requested when the fragment becomes visible, on
 * pull-to-refresh from either refresh layout, and on some local broadcasts. Later pages come from
 * onLoadMore, which runs when scrolling stops near the bottom or when the footer is tapped. Every
 * response passes through requestCallback: handleResult either replaces the cards (page 1) or
 * appends the next page after mergeCards trims overlap, then stores the response in lastResult,
 * which sets the next page number.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.SalonCardAdapter2;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.SalonCard;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LoggedFollowFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener {

    private NestedScrollSwipeRefreshLayout refreshLayout;

    /**
     * Pull-to-refresh container used as the ListView's empty view, so a reload can be started
     * while no cards are shown; it shares this fragment as refresh listener with refreshLayout,
     * and both spinners are cleared together on every response or error.
     */
    private SwipeRefreshLayout emptyRefreshLayout;

    private ListView listView;

    private SalonCardAdapter2 adapter;

    private View loadingView;

    private TextView footerText;

    /**
     * Last response accepted by handleResult. Its page numbers pick the next page in onLoadMore
     * and the expected page in handleResult, and its card list is what mergeCards compares
     * against; null until the first accepted response, and left unchanged when a response is
     * rejected.
     */
    private BaseSalonCard lastResult;

    /**
     * Set to true the first time the fragment becomes visible and never reset, so onResume
     * restores the analytics page name on every later resume.
     */
    private boolean userVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_involved_salon_layout, container, false);
    }

    /**
     * Recomputed on every scroll callback and read only when scrolling goes idle, to decide
     * whether to request the next page.
     */
    private boolean nearBottom;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.fl_right_box).setVisibility(View.GONE);
        getView().findViewById(R.id.iv_back).setVisibility(View.GONE);
        ((TextView) getView().findViewById(R.id.tv_name)).setText("关注");
        TextView contact = (TextView) getView().findViewById(R.id.titlebar_right_text_btn);
        View navigateToContact = getView().findViewById(R.id.ll_right_box);
        contact.setText("找好友");
        navigateToContact.setVisibility(View.VISIBLE);
        navigateToContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                EventBus.getDefault().post(new FragmentStartRequest(new ContactsFragment()));
            }
        });

        listView = (ListView) getView().findViewById(R.id.main_page_hot_list_view);
        refreshLayout = (NestedScrollSwipeRefreshLayout) getView().findViewById(R.id.hot_salon_list_wrapper);
        // Posted so the spinner is switched on after the layout has run; it stays on until
        // handleResult or onError turns it off.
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

        adapter = new SalonCardAdapter2(activity, false);


        // With no cards the empty refresh layout replaces the list, so pull-to-refresh still works
        // on an empty feed.
        listView.setEmptyView(emptyRefreshLayout);

        // The footer's loading view is shown or hidden by handleResult depending on whether more
        // pages remain; its text stays hidden.
        View loadingFooterView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        loadingFooterView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) loadingFooterView.findViewById(R.id.footer_text);
        loadingView = loadingFooterView.findViewById(R.id.loading);
        // The footer is added before setAdapter, which platform versions before KitKat require for
        // addFooterView.
        listView.addFooterView(loadingFooterView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Glide image loading is paused while the list moves and resumed once it is idle,
                // so scrolling is not slowed by decoding.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // On API 17 and later a destroyed activity ends the callback here, before
                    // Glide.with receives it; this also skips the load-more check below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                        return;
                    }
                    com.bumptech.glide.Glide.with(activity).resumeRequests();
                } else {
                    com.bumptech.glide.Glide.with(activity).pauseRequests();
                }
                // Loading more only on the idle state means one request per scroll gesture rather
                // than one per scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && nearBottom) {
                    onLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so with 20 cards (21 items), first 12 and 8
                // visible, 12 + 8 = 20 >= 20 and the flag is true.
                nearBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The analytics event is sent for every tap, footer taps included, with the
                // clicked view's id as a parameter.
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSAMAAttViewController", "GotoSalonEvent", String.valueOf(view.getId()), "0");
                if (view.getId() == R.id.footer_wrapper) {
                    onLoadMore();
                }
            }
        });

        // The receiver is registered for these five actions and unregistered only in onDestroy, so
        // it keeps reacting while the fragment is off screen.
        android.support.v4.content.LocalBroadcastManager broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        IntentFilter intentFilter = new IntentFilter("ACTION_SALON_CREATE_UPDATE");
        broadcastManager.registerReceiver(cardReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter("ACTION_POST_DELETED");
        broadcastManager.registerReceiver(cardReceiver, intentFilter2);
        IntentFilter intentFilter3 = new IntentFilter("ACTION_NEW_FOLLOWING");
        broadcastManager.registerReceiver(cardReceiver, intentFilter3);
        IntentFilter intentFilter4 = new IntentFilter("ACTION_SALON_DELETED");
        broadcastManager.registerReceiver(cardReceiver, intentFilter4);
        IntentFilter intentFilter5 = new IntentFilter("ACTION_USER_UPDATE");
        broadcastManager.registerReceiver(cardReceiver, intentFilter5);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a change to visible acts: it marks the fragment as seen, names the page for
        // analytics and reloads page 1, so each return to this tab restarts the list from the top.
        if (isVisibleToUser) {
            userVisible = isVisibleToUser;
            LinglongApplication.getInstance().setPageName("已登录状态关注页");

            initScrollListener();
        }
    }

    @Override
    protected void onLoadMore() {
        if (lastResult != null) {
            int nextPage = lastResult.getPage().getCurrent_page();
            if (nextPage < lastResult.getPage().getTotal_page()) {
                nextPage += 1;
                requestPage(String.valueOf(nextPage));
            }
        }
    }

    /**
     * Requests page 1; every full reload (visibility, pull-to-refresh, broadcasts) goes through
     * here.
     */
    private void initScrollListener() {
        requestPage(String.valueOf(1));
    }

    private IResponseCallback<BaseSalonCard> requestCallback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard result) {
            handleResult(result);
        }

        @Override
        public void onError(String message, int code) {
            // Both spinners are stopped before the toast, so a failed refresh does not leave
            // either one running; an empty message is replaced with a generic one.
            if (activity != null) {
                refreshLayout.setRefreshing(false);
                emptyRefreshLayout.setRefreshing(false);
                if (TextUtils.isEmpty(message)) {
                    message = "未知错误";
                }
                if (activity != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }
        }

        public void handleResult(BaseSalonCard result) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            // The page that would extend the current list: lastResult on page 2 gives 3, and with
            // no lastResult it is 2, so the first page-1 response falls through to the reset
            // branch below.
            int expectedResultPage = ((lastResult == null ? null : lastResult.getPage()) == null ? 1 : lastResult.getPage().getCurrent_page()) + 1;
            // The next page in sequence is appended after mergeCards drops cards already shown at
            // the end of the previous page.
            if (expectedResultPage == result.getPage().getCurrent_page()) {
                adapter.addCards(mergeCards(result.getMainpage()));
                // On the last page the loading indicator is hidden so the footer no longer
                // suggests more content.
                if (result.getPage().getCurrent_page() == result.getPage().getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
            } else if (result.getPage().getCurrent_page() == 1) {
                adapter.setCards(result.getMainpage());
                if (result.getPage().getCurrent_page() == result.getPage().getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
            } else {
                // Any other page is dropped, e.g. a late page-2 response arriving while page 3 is
                // expected; lastResult is then left as it was.
                return;
            }
            lastResult = result;
            adapter.notifyDataSetChanged();
        }
    };

    private void requestPage(String pageNumber) {
        // Pages are always requested 20 cards at a time; pageNumber is sent as a string.
        SalonApi.getMainPage(pageNumber, String.valueOf(20), requestCallback);
    }

    @Override
    public void onRefresh() {
        initScrollListener();
    }

    @Override
    public void onDestroy() {
        // One unregisterReceiver call removes cardReceiver from all five actions it was registered
        // for in onActivityCreated.
        android.support.v4.content.LocalBroadcastManager broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        broadcastManager.unregisterReceiver(cardReceiver);
        super.onDestroy();
    }

    /**
     * 监听以下消息 ： 1,创建/更新沙龙 2,删除沙龙 3,新的关注 4,删除某一主题 5,用户资料更新
     */
    private BroadcastReceiver cardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Creation, update, new following and salon deletion can all change which cards belong
            // in the feed, so page 1 is reloaded, only when a valid account exists.
            if ("ACTION_SALON_CREATE_UPDATE".equals(intent.getAction()) || "ACTION_NEW_FOLLOWING"
                .equals(intent.getAction())||"ACTION_SALON_DELETED"
                    .equals(intent.getAction())) {
                if (Account.hasValidAccount()) {
                    initScrollListener();
                }
            } else if ("ACTION_POST_DELETED".equals(intent.getAction())) {
                // A deleted post is removed locally without a reload; a missing or zero id is
                // ignored.
                int cardId = intent.getIntExtra("EXTRA_POST_ID", 0);
                if (cardId != 0 && adapter != null) {
                    adapter.removeByPostId(cardId);
                }
            } else if ("ACTION_USER_UPDATE".equals(intent.getAction())) {
                if (Account.hasValidAccount()) {
                    // The reload happens only if some shown card may carry the updated user's
                    // data; a zero id, missing adapter or empty card list ends the check.
                    int userId = intent.getIntExtra("EXTRA_USER_ID", 0);
                    if (userId != 0 && adapter != null) {
                        List<SalonCard> cards = adapter.getCards();
                        if (cards == null || cards.size() == 0) {
                            return;
                        }

                        for (SalonCard card : cards) {
                            int cardType = card.getType();
                            // 深度判断 是否需要更新
                            if (cardType == 6 && userId == card.getSalon_creater_id()) {
                                initScrollListener();
                                break;
                            } else if (cardType == 5 || cardType == 1 || cardType == 4 || cardType == 3 || card.getPost_creater_id() == userId) {
                                initScrollListener();
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (userVisible) {
            LinglongApplication.getInstance().setPageName("已登录状态关注页");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared on pause so analytics do not attribute time to this page while it is in the
        // background.
        LinglongApplication.getInstance().setPageName("");
    }

    /**
     * Returns the part of a new page not already shown at the tail of the previous page, as found
     * by the id of the new page's first card.
     */
    private List<SalonCard> mergeCards(List<SalonCard> resultList) {
        // With nothing to compare against, the new page is returned as it came.
        if (resultList == null || resultList.isEmpty() || lastResult == null) {
            return resultList;
        }
        // 先找到第一个下标
        int firstId = resultList.get(0).getId();
        List<SalonCard> lastList = lastResult.getMainpage();
        int lastSize = lastList.size();
        int i = lastSize - 1;
        List<SalonCard> newResult = null;
        // The scan runs from the end of the previous page, so the last occurrence of firstId
        // decides the overlap; a zero firstId never matches.
        for (; i >= 0; i--) {
            if (firstId != 0 && lastList.get(i).getId() == firstId) {
                // begin counts the previous page's cards from the match to its end: 20 cards with
                // a match at index 18 gives 2, so subList(2, 20) keeps the last 18 new cards.
                int begin = lastSize - i;
                int length = resultList.size();
                if (begin < length) {
                    newResult = resultList.subList(begin, length);
                } else {
                    // When the overlap covers the whole new page, an empty list is returned and
                    // nothing is appended.
                    newResult = resultList.subList(length, length);
                }
                break;
            }
        }
        // Without a match the whole page is appended; a trimmed result is a subList view of
        // resultList.
        return newResult == null ? resultList : newResult;
    }

    @Override
    public void setUserVisible(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            com.umeng.analytics.MobclickAgent.onPageStart("首页-关注");
        } else {
            com.umeng.analytics.MobclickAgent.onPageEnd("首页-关注");
        }
    }
}
