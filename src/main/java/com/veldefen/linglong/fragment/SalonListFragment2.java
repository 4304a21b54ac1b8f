/*
 * Lists a user's salons of request type 1 in pages of 20, with pull to refresh and loading of the
 * next page near the bottom. initView and onRefresh request page 1, and loadMore requests the next
 * page while pages remain. All responses go through the shared callback. A page one past the
 * loaded one is appended, page 1 replaces the list, and any other page is ignored. The footer's
 * loading indicator stays visible only while further pages exist and the list is not empty. A
 * toast reports any failed request.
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
import com.veldefen.linglong.adapter.SalonCardAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

public class SalonListFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = SalonListFragment2.class.getSimpleName();
    public static final String ACTION_USER_UPDATE = "ACTION_USER_UPDATE";
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    private NestedScrollSwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;

    private ListView listView;
    private TextView footerText;
    private View loadingView;
    private SalonCardAdapter adapter;

    /**
     * Merged result of all accepted pages, or null before the first one. Its page info is the last
     * merged page.
     */
    private BaseSalonCard salonCard;
    /**
     * From EXTRA_USER_ID, or 0 when absent.
     */
    private int userId;
    /**
     * Updated by onScroll and checked once scrolling goes idle.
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

        listView = (ListView)getView().findViewById(R.id.draft_list_view);
        refreshLayout = (NestedScrollSwipeRefreshLayout)getView().findViewById(R.id.draft_list_wrapper);
        // Posted so the spinner appears after layout; the callback turns it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
               refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);
        // The list switches to this refreshable empty view when it has no cards.
        listView.setEmptyView(emptyRefreshLayout);

        View footer = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footer.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView)footer.findViewById(R.id.footer_text);
        loadingView = footer.findViewById(R.id.loading);

        adapter = new SalonCardAdapter(activity);
        // The footer goes in before the adapter, which older Android versions require.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState==SCROLL_STATE_IDLE) {
                    if (canLoadMore) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 20 cards and the footer, total is 21. Showing rows 12 to 20 (first 12, 9
                // visible) gives 21 >= 20, so loading is armed.
                canLoadMore = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount-1;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long pos) {
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
                        "duiuuid", ""),"LSMineViewController", "EditDraftEvent",view.getId()+"","0");
                // A tap on the footer loads the next page; every tap is logged first.
                if (view.getId() == R.id.footer_wrapper) {
                    loadMore();
                }
            }
        });

        // Type 1, page 1, size 20.
        requestSalonList(userId, 1, 1, 20, callback );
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
            // Visibility for the footer's loading indicator. It stays VISIBLE while pages remain,
            // so page 2 of 5 keeps it, and it becomes GONE on the last page, such as 5 of 5.
            int vis = View.VISIBLE;
            if(pageNo == cards.getPage().getCurrent_page()) {
                salonCard.getSalon().addAll(cards.getSalon());
                salonCard.setPage(cards.getPage());
                if(cards.getPage().getCurrent_page()==cards.getPage().getTotal_page()) {
                    vis = View.GONE;
                }
            } else if(cards.getPage().getCurrent_page()==1) {
                salonCard = cards;
                if(cards.getPage().getCurrent_page()==cards.getPage().getTotal_page()) {
                    vis = View.GONE;
                }
            } else {
                // A page that neither continues the list nor starts it is ignored.
                return;
            }

            adapter.setCards(salonCard.getSalon());
            if (adapter.getCount() > 0) {
                emptyRefreshLayout.setVisibility(View.GONE);
            } else {
                emptyRefreshLayout.setVisibility(View.VISIBLE);
            }
            // isShown is true only when the empty view and all its ancestors are visible. The
            // loading indicator follows vis only when the list has cards, and the footer text is
            // always hidden.
            if(!emptyRefreshLayout.isShown()) {
                footerText.setVisibility(View.GONE);
                loadingView.setVisibility(vis);
            }else {
                footerText.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, int errorNumber) {
            // On error the loaded list is kept and only the spinners stop. An empty message is
            // replaced by a fallback text.
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            if(TextUtils.isEmpty(error)) {
                error = "未知错误";
            }
            // Uses the application context, so the toast does not depend on the fragment still
            // being attached.
            Toast.makeText(LinglongApplication.getInstance(), error, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected  void loadMore(){
        // This does nothing until the first page has arrived. Otherwise it asks for the page after
        // the last one merged, while that one is below the total.
        if(salonCard!=null) {
            int page = salonCard.getPage().getCurrent_page();
            if (page >= salonCard.getPage().getTotal_page()) {
                return;
            }
            requestSalonList(userId, 1, page + 1, 20, callback );
        }
    }

    /**
     * All values go to the API as text, with type chosen by the caller.
     */
    private void requestSalonList(int userId, int type, int pageNo, int pageSize, IResponseCallback callback) {
        SalonApi.getPersonalSalonList(String.valueOf(userId), String.valueOf(type), String.valueOf(pageNo), String.valueOf(pageSize), callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page start, paired with the end in onPause.
        MobclickAgent.onPageStart("他发起的");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("他发起的");
    }

    @Override
    public void onRefresh() {
        // Requests page 1, which replaces the loaded list.
        requestSalonList(userId, 1, 1, 20, callback );
    }


    private void initTitleBar() {

        ImageView backButton = (ImageView)getView().findViewById(R.id.titlebar_left_img_btn);
        backButton.setImageResource(R.drawable.login_register_title_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                SalonListFragment2.this.pop();
            }
        });

        TextView label = (TextView)getView().findViewById(R.id.titlebar_title);
        // The title comes from the "me_tab_author1" argument.
        label.setText(getArguments().getString("me_tab_author1"));
        label.setVisibility(View.VISIBLE);

    }


    @Override
    public void onClick(View view) {
        // Only reports the click to the tracing agent.
        NBSEventTrace.onClickEvent(view);
    }
}
