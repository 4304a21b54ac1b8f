/*
 * Shows one paged, tag-filtered list fetched through ExploreApi.exploreSalonsByTag. The mode set
 * by setFilter decides which of the three adapters is created and which part of each response is
 * shown. Pages are requested when the scroll stops with the footer visible or when the footer is
 * tapped. requestCallback decides whether each response replaces the list, is appended to it, or
 * is dropped, and it records the accepted response in lastPage for the next page number and for
 * removing duplicates. A local broadcast about a user update reloads page 1 when that user created
 * a card on screen.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.ExploredUserAdapter2;
import com.veldefen.linglong.adapter.LatestSalonAdapter;
import com.veldefen.linglong.adapter.SalonCardAdapter;
import com.veldefen.linglong.api.ExploreApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.event.FlagEvent;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.CategoryList;
import com.veldefen.linglong.model.SalonCard;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * This list shows users (mode 3 or 4), latest salons (mode 2) or salon cards (any other mode). It
 * is loaded 20 per page and filtered by filterTag.
 */
public class SalonListFragment extends BaseFragment2 {
    private static final String TAG = SalonListFragment.class.getSimpleName();

    private ListView listView;
    private SalonCardAdapter cardAdapter;
    private ExploredUserAdapter2 userAdapter;
    private LatestSalonAdapter topicAdapter;

    private View loadingView;
    private TextView footerText;

    /**
     * Null until a response is accepted. It is reset only by being overwritten, so a reload of
     * page 1 replaces it too.
     */
    private CategoryList lastPage;

    private String filterTag;
    private String userKeyword;
    /**
     * 3 or 4 selects the user adapter, 2 the latest-salon adapter, and any other value the card
     * adapter.
     */
    private int mode;

    /**
     * This must be called before initViews: mode chooses the adapter there, and every request
     * sends mode and filterTag.
     */
    public void setFilter(int mode, String filterTag, String userKeyword) {
        this.mode = mode;
        this.filterTag = filterTag;
        this.userKeyword = userKeyword;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_salon_category;
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        listView = (ListView) v.findViewById(R.id.main_page_hot_list_view);

        View noMsgTV = v.findViewById(R.id.notification_empty_view);

        listView.setEmptyView(noMsgTV);

        // ----------------------------------------页脚-----------------------------------------------------

        View footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        // The footer sits after all adapter rows and holds the loading spinner and a text view.
        // handleResult toggles both.
        footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        loadingView = footerView.findViewById(R.id.loading);
        listView.addFooterView(footerView);

        // ----------------------------------------------ADAPTER----------------------------------------------

        if (mode == 3 || mode == 4) {
            userAdapter = new ExploredUserAdapter2(activity, userKeyword);
            listView.setAdapter(userAdapter);
        } else if (mode == 2) {
            topicAdapter = new LatestSalonAdapter(activity);
            listView.setAdapter(topicAdapter);
        } else {
            cardAdapter = new SalonCardAdapter(activity);
            listView.setAdapter(cardAdapter);
        }

        // ----------------------------------------事件监听-----------------------------------------------------------

        // 监听listView滑动，实现懒加载

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {    // 停止滚动
                    // 恢复图片加载
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                        return;
                    }
                    com.bumptech.glide.Glide.with(activity).resumeRequests();
                } else {    // 滚动中
                    com.bumptech.glide.Glide.with(activity).pauseRequests();
                }

                int lastVisibleItem = listView.getLastVisiblePosition();    // 最后一项可见位置
                BaseAdapter adapter = null;
                if (userAdapter != null) {
                    adapter = userAdapter;
                }
                if (topicAdapter != null) {
                    adapter = topicAdapter;
                }
                if (cardAdapter != null) {
                    adapter = cardAdapter;
                }

                // 滚到最后一项
                if ((scrollState == SCROLL_STATE_IDLE) && (adapter != null) && (lastVisibleItem == adapter.getCount())) {
                    onLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the footer row also asks for the next page.
                if (view.getId() == R.id.footer_wrapper) {
                    onLoadMore();
                }
            }
        });

        loadFirstPage();

        // With a valid account in mode 4, the first page is requested a second time.
        if (Account.hasValidAccount() && mode == 4) {
            loadFirstPage();
        }

        // Registered on the application context and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).registerReceiver(userUpdateReceiver,
                new IntentFilter("ACTION_USER_UPDATE"));
    }

    @Override
    protected void onLoadMore() {
        // User modes never page beyond the first response. For example, with current page 2 of 5
        // this requests page 3; on page 5 of 5 nothing is sent.
        if (lastPage != null && (mode != 3 && mode != 4)) {
            int currentPageNum = lastPage.getCurrent_page();
            int totalPageNum = lastPage.getTotal_page();
            if (currentPageNum < totalPageNum) {
                currentPageNum += 1;
                requestPage(String.valueOf(currentPageNum));
            }
        }
    }

    private IResponseCallback<CategoryList> requestCallback = new IResponseCallback<CategoryList>() {
        @Override
        public void onSuccess(CategoryList result) {
            handleResult(result);
        }

        public void handleResult(CategoryList result) {
            // FlagEvent(false) is posted on every response, whether it succeeds or fails.
            EventBus.getDefault().post(new FlagEvent(false));
            int currentPageNum;

            // The expected page is the last accepted page plus 1, and 2 when nothing has been
            // accepted yet. For example, with lastPage on page 3, only a page-4 response is
            // appended.
            if (lastPage == null) {
                currentPageNum = 1;
            } else {
                currentPageNum = lastPage.getCurrent_page();
            }

            currentPageNum += 1;

            if (currentPageNum == result.getCurrent_page()) {
                //滚动加载
                if (mode == 3 || mode == 4) {
                    userAdapter.addItems(result.getUsers());
                } else if (mode == 2) {
                    topicAdapter.addCards(result.getResults());
                } else {
                    cardAdapter.appendCards(dropDuplicates(result.getResults()));
                }

                // On the last page, both footer parts are hidden. Otherwise the spinner stays
                // visible. The text is hidden in both branches.
                if (result.getCurrent_page() == result.getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
            } else if (result.getCurrent_page() == 1 || result.getCurrent_page() == 0) {
                //首次设置内容
                if (mode == 3 || mode == 4) {
                    userAdapter.setItems(result.getUsers());
                } else if (mode == 2) {
                    topicAdapter.setCards(result.getResults());
                } else {
                    cardAdapter.setCards(result.getResults());
                }

                if (result.getCurrent_page() == result.getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.GONE);
                }
            } else {
                // Any other page, for example a late or repeated response, is dropped without
                // touching the adapters or lastPage.
                return;
            }

            // Recorded only for accepted pages, so it drives both the next request and
            // dropDuplicates.
            lastPage = result;

            if (mode == 3 || mode == 4) {
                userAdapter.notifyDataSetChanged();
            } else if (mode == 2) {
                topicAdapter.notifyDataSetChanged();
            } else {
                cardAdapter.notifyDataSetChanged();
            }

        }

        @Override
        public void onError(String message, int errorCode) {
            EventBus.getDefault().post(new FlagEvent(false));
            // An empty or null message is replaced with a fixed "unknown error" text.
            if (TextUtils.isEmpty(message)) {
                message = "未知错误";
            }
            // activity can be null once the fragment has been detached, so the toast is skipped
            // then.
            if (activity != null) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void loadFirstPage() {
        requestPage(String.valueOf(1));
    }

    private void requestPage(String page) {
        // Always asks for 20 items per page and sends mode as a string, together with filterTag.
        ExploreApi.exploreSalonsByTag(page, String.valueOf(20), String.valueOf(mode), filterTag, requestCallback);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(userUpdateReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application's page name is set while this screen is visible and cleared on pause.
        LinglongApplication.getInstance().setPageName("沙龙标签页_达人");
    }

    @Override
    public void onPause() {
        super.onPause();
        LinglongApplication.getInstance().setPageName("");
    }

    /**
     * Reloads page 1; handleResult then replaces the current rows.
     */
    public void initScrollListener() {
        loadFirstPage();
    }

    /**
     * 用户信息更新.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_USER_UPDATE".equals(action)) {
                // A missing extra gives 0, which is ignored below.
                int userId = intent.getIntExtra("EXTRA_USER_ID", 0);

                if (userId != 0 && cardAdapter != null && mode != 3 && mode != 4) {
                    List<SalonCard> cards = cardAdapter.getCards();

                    if (cards != null && cards.size() != 0) {
                        for (SalonCard card : cards) {
                            // The first card whose creator matches triggers one reload of page 1,
                            // and the loop stops there.
                            if (userId == card.getSalon_creater_id()) {
                                loadFirstPage();
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    // 去除重复项
    private List<SalonCard> dropDuplicates(List<SalonCard> list) {
        // Card-mode pages can overlap with the last page. The first new item's id is searched for
        // from the end of the last page, and that many items are cut from the front of the new
        // list.
        if (list == null || list.isEmpty() || lastPage == null) {
            return list;
        }
        int elementId = list.get(0).getSalon_id();  // 开始比较的元素id
        List<SalonCard> lastCards = lastPage.getResults();
        int offset = 0;
        int lastSize = lastCards.size();

        List<SalonCard> rest = null;

        for (int i = lastSize - 1; i >= 0; i--) {
            if (lastCards.get(i).getSalon_id() == elementId) {
                // Example: the last page ends with ids 7, 8, 9 and the new list starts with 8. Id
                // 8 sits at index lastSize-2, so offset is 2, and the new list loses 8 and 9.
                offset = lastSize - i;
                if (offset < list.size()) {
                    rest = list.subList(offset, list.size());
                }
                break;
            }
        }

        // Returned unchanged when no overlap is found or when the offset would remove every item.
        if (rest == null) {
            return list;
        }

        return rest;
    }
}
