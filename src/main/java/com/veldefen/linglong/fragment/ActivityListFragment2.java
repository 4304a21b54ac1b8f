/*
 * Shows a grid of activities fetched from ActivityApi 20 per page: the first page loads on lazy
 * init and on pull-to-refresh, and the next page loads when scrolling stops near the bottom. Every
 * request reports to the shared callback. It replaces the list when page 1 arrives and appends for
 * any later page, stores the response in lastResponse and notifies the adapter. The loading flag
 * is set before each request and cleared on success or error, and the scroll listener checks it so
 * it does not start a page request while one is pending. Tapping a cell's wrapper view opens
 * ActivityDetailFragment2 with that item's id, and the back icon pops this fragment.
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
import com.veldefen.linglong.api.ActivityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.model.ActivityInfo;
import com.veldefen.linglong.model.ActivityListResponse;
import com.veldefen.linglong.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ActivityListFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private SwipeRefreshLayout refreshLayout;
    private GridView gridView;
    /**
     * Updated on every scroll event and read when scrolling stops, so the idle state decides on
     * the last known position.
     */
    private boolean nearBottom;
    /**
     * True from the moment a request is sent until the callback answers, whether with success or
     * error.
     */
    private boolean loading;
    /**
     * Holds the most recent page info, which loadMore reads to work out the next page number.
     */
    private ActivityListResponse lastResponse;
    /**
     * Backing data for the grid adapter; the callback fills it and getView reads it by position.
     */
    private List<ActivityInfo> activities = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_commodity_category;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        TextView title = (TextView) view.findViewById(R.id.tv_name);
        title.setText("全部活动");
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        gridView = (GridView) view.findViewById(R.id.gv_commodity_category);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.wrapper);
        // Shows the spinner before the first load; only the callback's success or error path turns
        // it off.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Activity.isDestroyed exists only from API 17, so older devices skip this
                    // check; Glide is not touched once the activity is gone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                        return;
                    }
                    // Thumbnails load only while the grid is idle and stay paused during flings,
                    // so images are not fetched for cells that scroll past.
                    com.bumptech.glide.Glide.with(activity).resumeRequests();
                } else {
                    com.bumptech.glide.Glide.with(activity).pauseRequests();
                }

                // All three conditions must hold, so a pending request or a stop mid-list never
                // triggers another page.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && nearBottom && !loading) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts as near the bottom when the last visible item reaches the second-to-last
                // position, e.g. first 12 + visible 7 = 19 >= 20 - 1 gives true.
                nearBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1);
            }
        });
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Starts the first page request; the spinner is already showing from initView.
        loadFirstPage();
    }

    @Override
    protected void loadMore() {
        // Requests current_page + 1 only while pages remain, e.g. page 2 of 5 asks for "3"; on the
        // last page nothing is sent and loading stays false.
        if (lastResponse.getPage().getCurrent_page() != lastResponse.getPage().getTotal_page()) {
            loading = true;
            ActivityApi.getList(String.valueOf(lastResponse.getPage().getCurrent_page() + 1), "20", callback);
        }
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void loadFirstPage() {
        loading = true;
        // Page and page size go to the API as strings; the page-1 response later clears the old
        // list in the callback.
        ActivityApi.getList("1", "20", callback);
    }

    private IResponseCallback<ActivityListResponse> callback = new IResponseCallback<ActivityListResponse>() {
        @Override
        public void onSuccess(ActivityListResponse response) {
            handleResponse(response);
        }

        @Override
        public void onError(String message, int code) {
            // Clearing loading lets a later scroll to the bottom retry, and the list keeps
            // whatever it already held.
            refreshLayout.setRefreshing(false);
            loading = false;
        }

        public void handleResponse(ActivityListResponse response) {
            refreshLayout.setRefreshing(false);
            loading = false;
            // Page 1 arrives both on first load and on refresh, so it replaces the old list rather
            // than appending to it.
            if (response.getPage().getCurrent_page() == 1) {
                activities.clear();
            }
            activities.addAll(response.getList());
            // Kept only after the list is updated, so loadMore always asks for the page after the
            // one shown.
            lastResponse = response;
            adapter.notifyDataSetChanged();
        }
    };

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads activities directly by position, so no item object is needed here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityViewHolder holder;
            // Recycled cells reuse the holder stored in the view tag, so findViewById runs only
            // when a cell is first inflated.
            if (convertView == null) {
                holder = new ActivityViewHolder();
                convertView = activity.getLayoutInflater().inflate(R.layout.item_activity_layout, null);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.image = (ImageView) convertView.findViewById(R.id.iv_bg_img);
                holder.wrapper = convertView.findViewById(R.id.wrapper);
                convertView.setTag(holder);
            } else {
                holder = (ActivityViewHolder) convertView.getTag();
            }
            ActivityInfo info = activities.get(position);
            holder.title.setText(info.getTitle());
            ImageLoader.loadThumbnail(activity, info.getImg(), holder.image);
            // The item is stored on the wrapper so onClick can recover it in openDetail without
            // knowing the position.
            holder.wrapper.setTag(info);
            holder.wrapper.setOnClickListener(ActivityListFragment2.this);
            return convertView;
        }
    };

    private class ActivityViewHolder {
        public TextView title;
        public ImageView image;
        public View wrapper;
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        // Click handling is routed by view id: the back icon and each cell's wrapper share this
        // listener.
        switch (view.getId()) {
            case R.id.iv_back:
                pop();
                break;
            case R.id.wrapper:
                openDetail(view);
                break;
        }
    }

    private void openDetail(View view) {
        // The tag was set in getView, so it is the item bound to that cell at the moment of the
        // tap.
        ActivityInfo info = (ActivityInfo) view.getTag();
        ActivityDetailFragment2 fragment = new ActivityDetailFragment2();
        Bundle bundle = new Bundle();
        // The detail fragment receives only the activity id under "KEY_ACTIVITY_ID", not the whole
        // item.
        bundle.putSerializable("KEY_ACTIVITY_ID", info.getId());
        fragment.setArguments(bundle);
        postEvent(fragment);
    }
}
