/*
 * Shows a paged, pull-to-refresh list of salon cards for one user id. The cards are fetched with
 * SalonApi.getPersonalSalonList, with the type argument fixed at 2 and 20 items per page. Page 1
 * is requested when the lazy init callback runs; later pages come from scrolling to the end or
 * tapping the footer. Each response goes through salonListCallback, which merges it into the
 * stored salonCard and hands its salons to the adapter. The page info inside salonCard is the
 * shared state that decides which page loadMore asks for and whether a response is appended or
 * replaces the list. A local broadcast receiver, registered in initView and removed in onDestroy,
 * reloads page 1 or refetches user info when account or salon data changes.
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
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

/**
 * Lists the salons the current user has created.
 */
public class CreatedSalonFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    /**
     * Local broadcast action this fragment listens for; when it arrives, the receiver only
     * refetches the user's info.
     */
    public static final String ACTION_USER_UPDATE = "ACTION_USER_UPDATE";

    private static final String TAG = DraftListFragment2.class.getSimpleName();

    /**
     * Read from the current account when the fragment is constructed, and replaced when an
     * account-changed broadcast arrives with a valid account; every list request uses it.
     */
    private int userId = Account.getAccount().getUserid();

    private SalonCardAdapter adapter;

    private TextView footerText;

    private View loadingView;

    private NestedScrollSwipeRefreshLayout refreshLayout;

    private SwipeRefreshLayout emptyRefreshLayout;

    /**
     * Accumulated list state: the salons loaded so far plus the page info of the last page merged.
     * It is null until the first page arrives, and loadMore does nothing while it is null.
     */
    private BaseSalonCard salonCard;

    /**
     * Set on every scroll callback and read when scrolling stops, so a load starts only after the
     * list comes to rest at its end.
     */
    private boolean reachedBottom;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_draft_list_layout;
    }

    /**
     * Reads its views through getView(), so the fragment's view must already exist when this runs.
     */
    @Override
    protected void initView(View view) {
        super.initView(view);
        initTitleBar();
        ListView listView = (ListView) getView().findViewById(R.id.draft_list_view);

        refreshLayout = (NestedScrollSwipeRefreshLayout) getView().findViewById(R.id.draft_list_wrapper);
        // Posted rather than called directly so the spinner is switched on once the layout is
        // attached; the list and user-info callbacks switch it off again.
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
        // Both refresh layouts use this fragment as their listener, so a pull on either the list
        // or the empty view runs onRefresh.
        listView.setEmptyView(emptyRefreshLayout);
        View  footerView = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footerView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        loadingView = footerView.findViewById(R.id.loading);
        adapter = new SalonCardAdapter(activity);
        // The footer is added before setAdapter, which older platform versions require, and it
        // counts in totalItemCount in the scroll listener.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Shows the footer spinner and text before asking for the next page; loadMore
                // hides them again when the stored page is already the last.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && reachedBottom) {
                    loadingView.setVisibility(View.VISIBLE);
                    footerText.setVisibility(View.VISIBLE);
                    loadMore();
                }
            }

            // Example: 20 salons plus the footer give totalItemCount 21; with firstVisibleItem 15
            // and visibleItemCount 5, 20 >= 20, so reachedBottom is true while only the footer is
            // still off screen.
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
                    loadMore();
                }
            }
        });

        // 监听账户变化
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onDestroy removes all of these filters together.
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
        AppUtils.logDebug("fuck", "onEnterAnimationEnd");
        // Page 1 is requested here rather than in initView, so the first network call waits for
        // the lazy init callback.
        requestSalonList(userId, 2, 1, 20, salonListCallback);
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
        textView.setText("我发起的");
        textView.setVisibility(View.VISIBLE);

    }

    /**
     * Example: a stored current_page of 2 with total_page 3 requests page 3. A stored current_page
     * of 3 of 3 hides the footer views and requests nothing.
     */
    @Override
    protected void loadMore() {
        if (salonCard != null) {
            int page = salonCard.getPage().getCurrent_page();
            if (page >= salonCard.getPage().getTotal_page()) {
                loadingView.setVisibility(View.GONE);
                footerText.setVisibility(View.GONE);
                return;
            }
            requestSalonList(userId, 2, page + 1, 20, salonListCallback);
        }
    }

    /**
     * Turns every argument into a string for SalonApi; the callback later receives either the
     * parsed BaseSalonCard or an error message.
     */
    private void requestSalonList(int userid, int type, int page, int pagesize, IResponseCallback callback) {
        SalonApi.getPersonalSalonList(String.valueOf(userid),
                String.valueOf(type),
                String.valueOf(page),
                String.valueOf(pagesize),
                callback
        );
    }

    /**
     * Handles replies to UserApi.getMyInfo. It ends the list's refresh spinner and, when the
     * account is valid but has no cached info yet, stores the fetched info on the account; info
     * already present is left unchanged.
     */
    private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {

        @Override
        public void onSuccess(UserInfo userInfo) {
            handleUserInfo(userInfo);
        }

        void handleUserInfo(UserInfo userInfo) {
            refreshLayout.setRefreshing(false);

            if (Account.getAccount().getInfo() == null && Account.hasValidAccount()) {
                Account.getAccount().updateInfo(userInfo.getUserInfo());
            }
        }

        @Override
        public void onError(String error, int error_code) {
            refreshLayout.setRefreshing(false);

            // A null or empty message is replaced with a fixed fallback text, and the toast is
            // shown only while the fragment is attached to an activity.
            if (TextUtils.isEmpty(error)) {
                error = "未知错误";
            }
            if (getActivity() != null) {
                ToastUtils.showShort(error);
            }
        }
    };

    private IResponseCallback<BaseSalonCard> salonListCallback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard o) {
            handleSalonList(o);
        }

        // Chooses between appending and replacing by comparing page numbers. Example: with a
        // stored current_page of 2, a response for page 3 gives 2 + 1 == 3, so its salons are
        // appended and the stored page info becomes page 3. A response for page 1 replaces
        // salonCard outright, as after a refresh. Any other page leaves salonCard as it was.
        void handleSalonList(BaseSalonCard card) {
            refreshLayout.setRefreshing(false);
            // Both spinners are stopped because the request may have been started by a pull on
            // either layout.
            emptyRefreshLayout.setRefreshing(false);
            Page page = salonCard == null ? null : salonCard.getPage();
            // Holds the stored page number, or 1 before anything has been stored.
            int nextPage = page == null ? 1 : page.getCurrent_page();
            if (nextPage + 1 == card.getPage().getCurrent_page()) {
                salonCard.getSalon().addAll(card.getSalon());
                salonCard.setPage(card.getPage());
                if (card.getPage().getCurrent_page() == card.getPage().getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                }
            } else if (card.getPage().getCurrent_page() == 1) {
                salonCard = card;
                if (card.getPage().getCurrent_page() == card.getPage().getTotal_page() || card.getPage().getTotal_page() == 0) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                }
            }
            // Reached on every branch: the adapter is given the stored list again and redrawn, so
            // appended pages appear below the earlier ones.
            adapter.setCards(salonCard.getSalon());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, int error_code) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);

            if (TextUtils.isEmpty(error)) {
                error = "未知错误";
            }
            if (getActivity() != null) {
                ToastUtils.showShort(error);
            }

        }
    };

    @Override
    public void onDestroy() {
        // Matches the registrations made in initView and runs before super.onDestroy.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the application's page name and starts Umeng page tracking; onPause ends tracking
        // with the same label, so the two strings must stay equal.
        LinglongApplication.getInstance().setPageName("个人页发起参与收藏沙龙列表");
        MobclickAgent.onPageStart("我发起的");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我发起的");
    }

    @Override
    public void onClick(View view) {
        // Only reports the click to NBSEventTrace; nothing else handles it here.
        NBSEventTrace.onClickEvent(view);
    }

    /**
     * With a valid account, an account change switches userId, refetches user info and reloads
     * page 1; with no valid account it is ignored. Salon create/update and deletion reload page 1
     * and refetch user info. A user update or a favorite change only refetches user info.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
                if (Account.hasValidAccount()) {
                    userId = Account.getAccount().getUserid();
                    setupScrollListener();
                    //重新请求接口更新列表
                    requestSalonList(userId, 2, 1, 20, salonListCallback);
                }
            } else if ("ACTION_SALON_CREATE_UPDATE".equals(intent.getAction())) {
                requestSalonList(userId, 2, 1, 20, salonListCallback);
                setupScrollListener();
            } else if (ACTION_USER_UPDATE.equals(intent.getAction())) {
                setupScrollListener();
            } else if ("ACTION_SALON_DELETED".equals(intent.getAction())) {
                requestSalonList(userId, 2, 1, 20, salonListCallback);
                setupScrollListener();
            } else if ("ACTION_SALON_FAV_CHANGED".equals(intent.getAction())) {
                setupScrollListener();
            }
        }
    };

    /**
     * Requests the current user's info from UserApi; the reply goes to userInfoCallback, which
     * stops the list spinner and may cache the info on the account.
     */
    private void setupScrollListener() {
        UserApi.getMyInfo(userInfoCallback);
    }

    /**
     * Run by a pull on either refresh layout: it refetches user info and reloads page 1, whose
     * response replaces the stored list in handleSalonList.
     */
    @Override
    public void onRefresh() {
        setupScrollListener();
        requestSalonList(userId, 2, 1, 20, salonListCallback);
    }
}
