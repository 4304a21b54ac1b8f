/*
 * Lists a user's salons of request type 3 in pages of 20, with pull to refresh and loading of the
 * next page near the bottom. initView and onRefresh request page 1, and loadMore requests the page
 * after the last merged one while pages remain. Every response goes through the shared callback. A
 * page one past the loaded one is appended, page 1 replaces the whole list, and any other page is
 * ignored. The empty view is a second refresh layout, so the user can also pull to refresh on an
 * empty list. Both layouts report to this fragment's onRefresh.
 */
package com.veldefen.linglong.fragment;

import android.graphics.Color;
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
import com.veldefen.linglong.adapter.SalonCardAdapter2;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

public class DraftListFragment3 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = DraftListFragment3.class.getSimpleName();
    public static final String ACTION_USER_UPDATE = "ACTION_USER_UPDATE";
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    public static final int REQUEST_CODE_EDIT_INFO = 1;
    public static final int REQUEST_CODE_FRIEND_LIST = 2;

    private NestedScrollSwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;

    private ListView listView;
    private TextView footerText;
    private View loadingView;
    private SalonCardAdapter2 adapter;

    /**
     * The merged result. Its salon list grows with each appended page, and its page info is that
     * of the last merged page. It is null until the first page arrives.
     */
    private BaseSalonCard salonCard;
    /**
     * Read from EXTRA_USER_ID; Bundle.getInt gives 0 when the key is absent.
     */
    private int userId;
    /**
     * Written by onScroll on every scroll and read only when scrolling stops.
     */
    private boolean canLoadMore;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_draft_list_layout;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        userId = getArguments().getInt(EXTRA_USER_ID);

        initTitleBar();

        listView = (ListView)view.findViewById(R.id.draft_list_view);
        refreshLayout = (NestedScrollSwipeRefreshLayout)view.findViewById(R.id.draft_list_wrapper);
        // Posted so the spinner is switched on after the view is laid out; handleResult or onError
        // switches it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
               refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);
        // The list shows this view while the adapter is empty; handleResult also sets its
        // visibility directly.
        listView.setEmptyView(emptyRefreshLayout);

        // Inflated without a parent. handleResult sets the visibility of its text and loading
        // indicator.
        View footer = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footer.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView)footer.findViewById(R.id.footer_text);
        loadingView = footer.findViewById(R.id.loading);

        adapter = new SalonCardAdapter2(activity, false);
        // The footer is added before setAdapter, which older Android versions require.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads only when scrolling settles, not on every scroll frame.
                if(scrollState==SCROLL_STATE_IDLE) {
                    if (canLoadMore) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last visible row reaches the second-to-last row, footer included.
                // With 20 cards plus the footer, total is 21, and first 12 with 9 visible gives 21
                // >= 20. The total > 0 check keeps an empty list from loading.
                canLoadMore = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount-1;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long pos) {
                // Logs an analytics event for every tap, using the stored id or "" if none is
                // stored.
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
                        "duiuuid", ""),"LSMineViewController", "EditDraftEvent",view.getId()+"","0");
                // Tapping the footer loads the next page.
                if (view.getId() == R.id.footer_wrapper) {
                    loadMore();
                }
            }
        });

        // Type 3, page 1, 20 per page; the callback treats page 1 as a fresh list.
        requestSalonList(userId, 3, 1, 20, callback );
    }
    private IResponseCallback<BaseSalonCard> callback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard result) {
            handleResult(result);
        }

        private void handleResult(BaseSalonCard cards) {
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            // page number expected if this result continues the loaded list
            int pageNo = ((salonCard==null?null:salonCard.getPage()) ==null?1: salonCard.getPage().getCurrent_page())+1;
            // A continuation: appends the cards and adopts the new page info, so the next loadMore
            // asks for the page after this one.
            if(pageNo == cards.getPage().getCurrent_page()) {
                salonCard.getSalon().addAll(cards.getSalon());
                salonCard.setPage(cards.getPage());
                if(cards.getPage().getCurrent_page()==cards.getPage().getTotal_page()) {
                    footerText.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    footerText.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }
            } else if(cards.getPage().getCurrent_page()==1) {
                salonCard = cards;
                if(cards.getPage().getCurrent_page()==cards.getPage().getTotal_page()) {
                    footerText.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    footerText.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                // Any other page, such as a repeated or out-of-order one, is dropped; the spinners
                // have already stopped.
                return;
            }

            // Shows the empty view when no cards are loaded and hides it otherwise.
            adapter.setCards(salonCard.getSalon());
            if (adapter.getCount() > 0) {
                emptyRefreshLayout.setVisibility(View.GONE);
            } else {
                emptyRefreshLayout.setVisibility(View.VISIBLE);
            }
            if(!emptyRefreshLayout.isShown()) {
                footerText.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }else {
                footerText.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, int errorNumber) {
            // The list stays as loaded, and the refresh spinners stop.
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            // An empty or null message gets a fallback text.
            if(TextUtils.isEmpty(error)) {
                error = "未知错误";
            }
            // The toast is shown only while the fragment still has its activity.
            if(DraftListFragment3.this.activity!=null)
                Toast.makeText(DraftListFragment3.this.activity, error, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected  void loadMore(){
        // Does nothing before the first page arrives. After that it asks for the next page only
        // below the total, so page 2 of 5 requests page 3, and page 5 of 5 requests nothing.
        if(salonCard!=null) {
            int page = salonCard.getPage().getCurrent_page();
            int totalPage = salonCard.getPage().getTotal_page();
            if (page < totalPage)
                requestSalonList(userId, 3, page + 1, 20, callback );
        }
    }

    /**
     * Sends every value as text; type selects which list the server returns.
     */
    private void requestSalonList(int userId, int type, int pageNo, int pageSize, IResponseCallback callback) {
        SalonApi.getPersonalSalonList(String.valueOf(userId), String.valueOf(type), String.valueOf(pageNo), String.valueOf(pageSize), callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts page analytics; onPause ends the same page name.
        MobclickAgent.onPageStart("他发起的");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("他发起的");
    }

    @Override
    public void onRefresh() {
        // Requests page 1, which handleResult uses to replace the list.
        requestSalonList(userId, 3, 1, 20, callback );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initTitleBar() {

        ImageView backButton = (ImageView)getView().findViewById(R.id.titlebar_left_img_btn);
        backButton.setImageResource(R.drawable.login_register_title_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	NBSEventTrace.onClickEvent(v);
                DraftListFragment3.this.pop();
            }
        });

        TextView label = (TextView)getView().findViewById(R.id.titlebar_title);
        // The title comes from the "me_tab_author1" argument.
        label.setText(getArguments().getString("me_tab_author1"));
        label.setVisibility(View.VISIBLE);

    }

	@Override
	public void onClick(View v) {
		// Only records the click with the tracing agent.
		NBSEventTrace.onClickEvent(v);
	}

}
