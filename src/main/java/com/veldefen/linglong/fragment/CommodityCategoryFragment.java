/*
 * Shows a grid of commodities for one tag and fetches them from CommodityApi 20 at a time.
 * initView reads the title and tag id from the arguments and wires up the back button, the refresh
 * spinner, the adapter and a scroll listener. onLazyInitView and pull-to-refresh request page 1,
 * and stopping a scroll near the end calls loadMore for the next page. Both kinds of request share
 * one callback that feeds handleResponse. Page 1 replaces the list, later pages are appended, and
 * the adapter is then notified. The loading flag is set by loadMore and cleared on success or
 * error, so the scroll listener starts no second page request while one is pending.
 */
package com.veldefen.linglong.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.CommodityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.model.BaseCommodityInfo;
import com.veldefen.linglong.model.CommodityNormal;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CommodityCategoryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {


    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_TAG_ID = "EXTRA_TAG_ID";
    private GridView gridView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing list for the adapter; it is cleared only when a page-1 response arrives.
     */
    private List<CommodityNormal> goods = new ArrayList<>();
    /**
     * Written by onScroll on every scroll callback; it means the last rows are on screen, not that
     * the server has more pages.
     */
    private boolean hasMore;
    private boolean loading;
    /**
     * Last response received; loadMore reads its current page, so loadMore relies on at least one
     * successful response having been stored here.
     */
    private BaseCommodityInfo info;
    private int tagId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_commodity_category;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        Bundle arguments = getArguments();
        String title = arguments.getString(EXTRA_TITLE);
        // Bundle.getInt yields 0 when the key is absent, so a missing tag id requests tag 0.
        tagId = arguments.getInt(EXTRA_TAG_ID);
        ((TextView) view.findViewById(R.id.tv_name)).setText(title);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        gridView = (GridView) view.findViewById(R.id.gv_commodity_category);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.wrapper);
        // Posting defers setRefreshing(true) until the layout is attached, so the spinner shows
        // while the first page requested from onLazyInitView loads.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                // Image loads are paused while the grid moves and resumed when it stops; on API
                // 17+ a destroyed activity returns early, which also skips loadMore.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (activity.isDestroyed()) {
                            return;
                        }
                    }
                    com.bumptech.glide.Glide.with(activity).resumeRequests();
                } else {
                    com.bumptech.glide.Glide.with(activity).pauseRequests();
                }
                // Example: firstItem 14, visibleItemCount 6, totalItemCount 21 gives 20 >= 20, so
                // hasMore is true and an idle stop asks for the next page unless one is already
                // loading.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && hasMore) {
                    if(!loading)
                    loadMore();

                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstItem, int visibleItemCount, int totalItemCount) {
                // true once the last rows of the grid are visible
                hasMore = totalItemCount > 0 && (firstItem + visibleItemCount >= totalItemCount - 1);
            }
        });
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onLazyInitView(Bundle bundle) {
        super.onLazyInitView(bundle);
        setupScrollListener();
    }

    @Override
    protected void loadMore() {
        // Requests the page after the last one received; after page 3 arrives this asks for page 4
        // with page size 20.
        loading=true;
        CommodityApi.getCommodityTagInfoById(info.getCurrent_page() + 1, 20,tagId, callback);
    }

    @Override
    public void onRefresh() {
        // Refreshing re-requests page 1; handleResponse then clears the list instead of appending
        // duplicates.
        setupScrollListener();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes goods directly because the grid has no header rows.
        CommodityNormal good =goods.get(i);
        openGoodDetail(good.getUrl());
    }

    private void setupScrollListener() {
        CommodityApi.getCommodityTagInfoById(1, 20,tagId, callback);
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId())
        {
            case R.id.iv_back:
                pop();
                break;
        }
    }

    private void openGoodDetail(String url){
        // When the login check returns false, nothing is opened.
        if(AppUtils.checkLogin(activity)){
            BrowserFragment fragment = new BrowserFragment();
            Bundle bundle = new Bundle();
            bundle.putString("signurl", url);
            fragment.setArguments(bundle);
            postEvent(fragment);
        }
    }

    /**
     * Shared by first-page and next-page requests; an error only clears the flags and spinner and
     * keeps the current list.
     */
    private IResponseCallback callback = new IResponseCallback() {
        @Override
        public void onSuccess(Object o) {
            // The cast assumes the API delivers a BaseCommodityInfo for this call.
            handleResponse((BaseCommodityInfo)o);
        }

        @Override
        public void onError(String s, int i) {
            loading=false;
            refreshLayout.setRefreshing(false);
        }
    };

    private void handleResponse(BaseCommodityInfo response) {
        refreshLayout.setRefreshing(false);
        loading=false;
        info =response;
        // Page 1 means a fresh load or a refresh, so the old items are dropped; any other page
        // extends the list.
        if(response.getCurrent_page()==1)
        {
            goods.clear();
            goods.addAll(response.getGood().getList());
        }else {
            goods.addAll(response.getGood().getList());
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * getItem and getItemId return placeholders; clicks are resolved by position in onItemClick
     * instead.
     */
    private BaseAdapter adapter = new BaseAdapter(){

        @Override
        public int getCount() {
            return goods.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CategoryViewHolder holder = null;
            // Row views are inflated and searched once, then the holder is kept in the view's tag
            // so recycled views skip findViewById.
            if(view ==null)
            {
                holder =new CategoryViewHolder();
                view = activity.getLayoutInflater().inflate(R.layout.item_commodity_single,null);
                holder.price = (TextView) view.findViewById(R.id.tv_item_commodity_price);
                holder.title = (TextView) view.findViewById(R.id.tv_item_commodity_title);
                holder.icon = (ImageView) view.findViewById(R.id.iv_commodity_icon);
                view.setTag(holder);
            }else {
                holder = (CategoryViewHolder) view.getTag();
            }
            CommodityNormal good =goods.get(i);
            holder.title.setText(good.getTitle());
            holder.price.setText(String.valueOf(good.getPrice())+" 元");
            // The placeholder drawable is shown until the remote image arrives.
            ImageLoader.loadFullWithPlaceholder(activity,good.getImg(),holder.icon,R.drawable.salon_loading_bg);
            return view;
        }
    };

    /**
     * Caches the three child views of one grid cell.
     */
    private class CategoryViewHolder{
        public ImageView icon;
        public TextView title;
        public TextView price;
    }
}
