/*
 * Shows a paged, pull-to-refresh list of salon cards for one user id. The cards are fetched with
 * SalonApi.getPersonalSalonList, with the type argument fixed at 1 and 20 items per page. Page 1
 * is requested at lazy init; scrolling to the end or tapping the footer calls onLoadMore for the
 * following page. Every response goes through salonListCallback, which appends to or replaces the
 * stored salonCard, updates the adapter and decides whether the empty view and footer spinner
 * show. A local broadcast receiver, registered in initViews and removed in onDestroy, reloads page
 * 1 on account or favorite changes and otherwise refetches the user's info.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.SalonCardAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

/**
 * Lists the salons the current user has favorited.
 */
public class FavoriteSalonFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    /**
     * Local broadcast action; when it arrives, this fragment only refetches the user's info.
     */
    public static final String ACTION_USER_UPDATE = "ACTION_USER_UPDATE";

    private static final String TAG = DraftListFragment2.class.getSimpleName();

    /**
     * Read from the current account when the fragment is constructed, and replaced when an
     * account-changed broadcast arrives with a valid account; every list request uses it.
     */
    private int userId = Account.getAccount().getUserid();

    private SalonCardAdapter adapter;

    private ListView listView;

    private TextView footerText;

    private View loadingView;

    private NestedScrollSwipeRefreshLayout refreshLayout;

    private SwipeRefreshLayout emptyRefreshLayout;

    /**
     * Salons loaded so far together with the page info of the last page merged; it stays null
     * until the first page arrives.
     */
    private BaseSalonCard salonCard;

    /**
     * Last reply from UserApi.getMyInfo, kept by userInfoCallback; it is null until the first
     * reply.
     */
    private UserInfo userInfo;
    /**
     * Set on every scroll callback and read when scrolling stops, so onLoadMore runs only after
     * the list comes to rest at its end.
     */
    private boolean reachedBottom;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_draft_list_layout;
    }

    /**
     * Reads its views through getView(), so the fragment's view must exist before this runs.
     */
    @Override
    protected void initViews(View view) {
        super.initViews(view);
        initTitleBar();
        listView = (ListView) getView().findViewById(R.id.draft_list_view);

        refreshLayout = (NestedScrollSwipeRefreshLayout) getView().findViewById(R.id.draft_list_wrapper);
        // Posted so the spinner is switched on once the layout is attached; the list and user-info
        // callbacks switch it off.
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
        // ListView shows emptyRefreshLayout while the adapter is empty, and handleSalonList also
        // sets its visibility directly from the row count.
        listView.setEmptyView(emptyRefreshLayout);
        View  footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        loadingView = footerView.findViewById(R.id.loading);
        adapter = new SalonCardAdapter(activity);
        // Added before setAdapter, which older platform versions require; the footer also counts
        // in totalItemCount below.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // No footer view is changed here; the spinner's visibility is decided only in
                // handleSalonList.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && reachedBottom) {
                    onLoadMore();
                }
            }

            // Example: 20 salons plus the footer give totalItemCount 21; with firstVisibleItem 15
            // and visibleItemCount 5, 20 >= 20, so reachedBottom becomes true.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // true once the last rows of the list are on screen
                reachedBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - 1;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tap, whether on a card or on the footer, is reported through UmenApi with
                // the stored uuid (empty string if none is saved) and the tapped view's id.
                String umenUuid = PrefsStore.getString(LinglongApplication.getInstance(),"duiuuid","");
                UmenApi.getUmenBuriedPointInfo(umenUuid,"LSMineViewController","EditDraftEvent", String.valueOf(view.getId()), "0");

                // tapping the footer loads the next page
                if (view.getId() == R.id.footer_wrapper) {
                    onLoadMore();
                }
            }
        });

        // 监听账户变化
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        // One receiver is registered per action, and the single unregisterReceiver call in
        // onDestroy removes every filter at once.
        lbm.registerReceiver(broadcastReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        // 监听沙龙列表更新
        lbm.registerReceiver(broadcastReceiver, new IntentFilter("ACTION_SALON_CREATE_UPDATE"));
        // 监听个人简介更新
        lbm.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_USER_UPDATE));
        // 监听沙龙变化
        lbm.registerReceiver(broadcastReceiver, new IntentFilter("ACTION_SALON_DELETED"));
        // 监听收藏
        lbm.registerReceiver(broadcastReceiver, new IntentFilter("ACTION_SALON_FAV_CHANGED"));
    }

    @Override
    protected void onLazyInitView(Bundle bundle) {
        super.onLazyInitView(bundle);
        // The first page is requested at lazy init rather than in initViews.
        requestSalonList(userId, 1, 1, 20, salonListCallback);
    }

    private void initTitleBar() {
        ImageView backButton = (ImageView) getView().findViewById(R.id.titlebar_left_img_btn);
        backButton.setImageResource(R.drawable.login_register_title_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });
        TextView textView = (TextView) getView().findViewById(R.id.titlebar_title);
        textView.setText("我收藏的");
        textView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onLoadMore() {
        // Does nothing before the first page is stored or once the last page is stored. Otherwise
        // it requests the stored page + 1.
        if (salonCard != null && salonCard.getPage().getCurrent_page() < salonCard.getPage().getTotal_page()) {
            // Example: a stored current_page of 1 with total_page 4 requests page 2.
            int page = salonCard.getPage().getCurrent_page();
            requestSalonList(userId, 1, page + 1, 20, salonListCallback);
        }
    }

    /**
     * Turns each argument into a string for SalonApi; the reply is either a parsed BaseSalonCard
     * or an error message.
     */
    private void requestSalonList(int userid, int type, int page, int pagesize, IResponseCallback callback) {
        SalonApi.getPersonalSalonList(String.valueOf(userid),
                String.valueOf(type),
                String.valueOf(page),
                String.valueOf(pagesize),
                callback
        );
    }

    @Override
    public void onDestroy() {
        // Matches the registrations made in initViews and runs before super.onDestroy.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts Umeng page tracking; onPause ends it with the same label, so the two strings must
        // stay equal.
        MobclickAgent.onPageStart("我收藏的");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我收藏的");
    }

    @Override
    public void onClick(View view) {
        // Only reports the click to NBSEventTrace.
        NBSEventTrace.onClickEvent(view);
    }

    /**
     * With a valid account, an account change switches userId, refetches user info and reloads
     * page 1; with no valid account it is ignored. A favorite change reloads page 1 and refetches
     * user info. Salon create/update, deletion and user updates only refetch user info.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
                if (Account.hasValidAccount()) {
                    userId = Account.getAccount().getUserid();
                    initScrollListener();
                    //重新请求接口更新列表
                    requestSalonList(userId, 1, 1, 20, salonListCallback);
                }
            } else if ("ACTION_SALON_CREATE_UPDATE".equals(intent.getAction())) {
                initScrollListener();
            } else if (ACTION_USER_UPDATE.equals(intent.getAction())) {
                initScrollListener();
            } else if ("ACTION_SALON_DELETED".equals(intent.getAction())) {
                initScrollListener();
            } else if ("ACTION_SALON_FAV_CHANGED".equals(intent.getAction())) {
                requestSalonList(userId, 1, 1, 20, salonListCallback);
                initScrollListener();
            }
        }
    };

    /**
     * Requests the current user's info from UserApi; userInfoCallback handles the reply.
     */
    private void initScrollListener() {
        UserApi.getMyInfo(userInfoCallback);
    }

    /**
     * Ends the list spinner and keeps the reply in the userInfo field. The info is copied onto the
     * account only when the account is valid and holds no info yet.
     */
    private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {

        @Override
        public void onSuccess(UserInfo userInfo) {
            handleUserInfo(userInfo);
        }

        void handleUserInfo(UserInfo userInfo) {
            refreshLayout.setRefreshing(false);
            FavoriteSalonFragment.this.userInfo = userInfo;
            if (Account.getAccount().getInfo() == null && Account.hasValidAccount()) {
                Account.getAccount().updateInfo(FavoriteSalonFragment.this.userInfo.getUserInfo());
            }
        }

        @Override
        public void onError(String error, int error_code) {
            refreshLayout.setRefreshing(false);

            // A null or empty message gets a fixed fallback text, and the toast needs an attached
            // activity.
            if (TextUtils.isEmpty(error)) {
                error = "未知错误";
            }
            if (activity != null) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private IResponseCallback<BaseSalonCard> salonListCallback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard o) {
            handleSalonList(o);
        }

        // Example: with a stored current_page of 2, a response for page 3 of 5 is appended and the
        // spinner stays visible, while page 5 of 5 hides it. A page-1 response replaces the list,
        // and the spinner shows only when total_page is neither 0 nor 1.
        void handleSalonList(BaseSalonCard card) {
            refreshLayout.setRefreshing(false);
            // Both spinners are stopped because the request may come from a pull on either layout.
            emptyRefreshLayout.setRefreshing(false);
            Page page = salonCard == null ? null : salonCard.getPage();
            // Holds the stored page number, or 1 before any page has been stored.
            int nextPage = page == null ? 1 : page.getCurrent_page();
            int loadingVisibility;
            if (nextPage + 1 == card.getPage().getCurrent_page()) {
                salonCard.getSalon().addAll(card.getSalon());
                salonCard.setPage(card.getPage());
                loadingVisibility = card.getPage().getCurrent_page() == card.getPage().getTotal_page() ? View.GONE : View.VISIBLE;
            } else {
                // only a first page replaces the list; other pages are ignored
                if (card.getPage().getCurrent_page() != 1) {
                    return;
                }
                salonCard = card;
                loadingVisibility = card.getPage().getCurrent_page() != card.getPage().getTotal_page()
                        && card.getPage().getTotal_page() != 0 ? View.VISIBLE : View.GONE;
            }
            adapter.setCards(salonCard.getSalon());
            // An empty list shows the empty view and any rows hide it, so the check below sees the
            // new state.
            if (adapter.getCount() > 0) {
                emptyRefreshLayout.setVisibility(View.GONE);
            } else {
                emptyRefreshLayout.setVisibility(View.VISIBLE);
            }
            // isShown is true only when the empty view and all its ancestors are visible. In that
            // case the whole footer stays hidden; otherwise only the spinner follows
            // loadingVisibility and the footer text stays hidden.
            if (emptyRefreshLayout.isShown()){
                footerText.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }else {
                footerText.setVisibility(View.GONE);
                loadingView.setVisibility(loadingVisibility);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, int error_code) {
            refreshLayout.setRefreshing(false);
            // Both spinners are stopped because either layout may have started the request.
            emptyRefreshLayout.setRefreshing(false);

            if (TextUtils.isEmpty(error)) {
                error = "未知错误";
            }
            if (activity != null) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Run by a pull on either refresh layout: it refetches user info and reloads page 1, which
     * replaces the stored list.
     */
    @Override
    public void onRefresh() {
        initScrollListener();
        requestSalonList(userId, 1, 1, 20, salonListCallback);
    }

}
