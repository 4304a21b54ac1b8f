/*
 * Shows the attention feed in a pull-to-refresh ListView, twenty cards per page. The first load,
 * refresh and reload all fetch page 1 into responseCallback. That callback replaces the adapter's
 * cards for page 1 and appends them for later pages, then stores the response so getPage and
 * onLoadMore know the current and total page. The empty view is itself a SwipeRefreshLayout, so
 * the user can refresh even with no cards.
 */
package com.veldefen.linglong.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.AttentionAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.model.BaseSalonCard;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;

public class HotSalonFragment3 extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, Reloadable {
    private ListView listView;
    private AttentionAdapter salonAdapter;
    private BaseSalonCard salonCard;
    private NestedScrollSwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_basic_has_listview_page;
    }

    @Override
    protected void initViews(View layout) {
        super.initViews(layout);
        // Views are looked up from getView(), the fragment's root, rather than from the layout
        // argument.
        listView = (ListView) getView().findViewById(R.id.main_page_hot_list_view);
        refreshLayout = (NestedScrollSwipeRefreshLayout) getView().findViewById(R.id.hot_salon_list_wrapper);
        // Posted so the spinner is switched on after the current layout pass.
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
        // The ListView shows this view while its adapter is absent or empty, and it shares this
        // fragment as refresh listener.
        listView.setEmptyView(emptyRefreshLayout);
        initScrollListener();

    }

    @Override
    protected ListView getListView() {
        return listView;
    }

    @Override
    public void onRefresh() {
        initScrollListener();
    }

    @Override
    public void reload() {
        initScrollListener();
    }

    @Override
    protected void onLoadMore() {
        // Asks for the page after the last stored one. A response must have arrived first, since
        // salonCard is null until then; getPage has the same precondition.
        SalonApi.getMainAttention(salonCard.getPage().getCurrent_page() + 1, 20, responseCallback);
    }

    @Override
    protected Page getPage() {
        return salonCard.getPage();
    }

    private void initScrollListener() {
        SalonApi.getMainAttention(1, 20, responseCallback);
    }

    private IResponseCallback<BaseSalonCard> responseCallback = new IResponseCallback<BaseSalonCard>() {
        @Override
        public void onSuccess(BaseSalonCard data) {
            this.onCardLoaded(data);
        }

        public void onCardLoaded(BaseSalonCard salonCard) {
            // Both spinners are stopped, whichever view started the load.
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            // Page 1 replaces the cards, creating and attaching the adapter on first use. A later
            // page, such as current_page 3, is appended, which needs the adapter from an earlier
            // page 1.
            if (salonCard.getPage().getCurrent_page() == 1) {
                if (salonAdapter == null) {
                    salonAdapter = new AttentionAdapter(activity);
                    salonAdapter.setCards(salonCard.getMainpage());
                    listView.setAdapter(salonAdapter);
                } else {
                    salonAdapter.setCards(salonCard.getMainpage());
                    salonAdapter.notifyDataSetChanged();
                }
            } else {
                salonAdapter.addCards(salonCard.getMainpage());
                salonAdapter.notifyDataSetChanged();
            }

            // The card is stored after rendering, so getPage and onLoadMore use the page numbers
            // from the latest response.
            HotSalonFragment3.this.salonCard = salonCard;
        }

        @Override
        public void onError(String message, int code) {
            // Errors only stop the spinners. The cards and salonCard stay, so the next load-more
            // asks for the same page again.
            refreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
        }
    };


}
