/*
 * Loads a paged RecyclerView list: a pull-to-refresh loads page 1, and a scroll that settles near
 * the bottom loads currentPage+1. Subclasses supply the request params, the single adapter, the
 * API type, and the handling of each page in onPageResult, where they also set totalPage. A
 * successful response for getApiType advances or resets currentPage, clears the items on refresh,
 * sets noMore by comparing currentPage with totalPage, and updates the footer. The refreshing and
 * loadingMore flags keep a second load from starting while one is in flight; both are cleared on
 * success or failure.
 */
package com.veldefen.linglong.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.BaseItemAdapter;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.utils.AppUtils;

public abstract class BaseListFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, BaseItemAdapter.OnItemClickListener, BaseItemAdapter.OnItemLongClickListener {


    /**
     * Page size sent with every request. It is static and not final, so one value is shared by all
     * subclasses.
     */
    protected static int PAGE_SIZE_PLACEHOLDER = 20;


    private View emptyView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private View loadingView;
    private View footerView;
    private TextView footerText;
    /**
     * Counts the pages received for getApiType: 0 before the first success, reset to 1 on refresh.
     */
    private int currentPage;
    /**
     * Stays 0 unless a subclass calls setTotalPage; onSuccess compares it with currentPage.
     */
    private int totalPage;
    /**
     * True once currentPage >= totalPage; it blocks load-more until the next refresh resets it.
     */
    private boolean noMore;
    /**
     * Set during refresh and during next-page loads so checkLoadMore does not send a duplicate
     * request.
     */
    private boolean loadingMore;
    private boolean refreshing;


    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        // The layout must contain srl_wrapper, tv_empty and rv_layout; each is used without a null
        // check.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_wrapper);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyView = rootView.findViewById(R.id.tv_empty);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_layout);
        recyclerView.setHasFixedSize(true);
        // getLayoutManager creates a LinearLayoutManager here, because the RecyclerView has none
        // yet.
        recyclerView.setLayoutManager(getLayoutManager());

        // createAdapter() is called again in onSuccess, updateFooter, loadNextPage and
        // checkLoadMore. It must return this same instance each time.
        BaseItemAdapter<?> adapter = createAdapter();

        // The footer is always added. The header comes from getHeaderView, which returns null
        // unless overridden.
        adapter.addHeaderView(getHeaderView());
        adapter.addFooterView(getFooterView());

        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more is checked on every scroll state change, including the start of a
                // drag, not only when scrolling settles.
                checkLoadMore(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

    }

    /**
     * 默认都会有个footer
     */
    public View getFooterView() {
        // Inflated once, against the RecyclerView without attaching to it, and cached; later calls
        // return the same view and its loading and text children.
        if (footerView == null) {
            footerView = LayoutInflater.from(activity).inflate(R.layout.footer_no_more_content, recyclerView, false);
            loadingView = footerView.findViewById(R.id.loading);
            footerText = (TextView) footerView.findViewById(R.id.footer_text);
        }
        return footerView;
    }

    public View getHeaderView() {
        return null;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        // A new manager is built when none is cached or when the RecyclerView uses another one.
        // checkLoadMore casts the manager to LinearLayoutManager, so overrides must return one.
        if (recyclerView.getLayoutManager() != layoutManager || layoutManager == null) {
            layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        }
        return layoutManager;
    }


    public int getCurrentPage() {
        return currentPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    /**
     * Final so the paging order cannot be bypassed. Example: currentPage 2 and totalPage 5 gives 3
     * after a next-page response, so noMore stays false. If currentPage reaches 5, noMore becomes
     * true. On a refresh the items are cleared and currentPage becomes 1 before onPageResult adds
     * page 1.
     */
    @Override
    public final void onSuccess(Request request) {
        if (request.getApi() == getApiType()) {
            if (refreshing) {
                currentPage = 1;
                if (createAdapter() != null && createAdapter().getItems() != null) {
                    createAdapter().getItems().clear();
                }
            } else currentPage++;
        }

        // Runs for every successful response, including other API types; for those, currentPage is
        // passed unchanged.
        onPageResult(currentPage, request);

        // Responses for other API types stop here and leave the flags and footer untouched.
        if (request.getApi() != getApiType())
            return;

        // totalPage must be set by the time onPageResult returns; if it is still 0, the first
        // success already sets noMore.
        if (getCurrentPage() >= getTotalPage()) {
            noMore = true;
        } else {
            noMore = false;
        }

        updateFooter();
        loadingMore = false;
        refreshing = false;
        refreshLayout.setRefreshing(false);
    }


    @Override
    public void onFailure(Request request) {
        // On failure currentPage is unchanged, so the next load asks for the same page again.
        super.onFailure(request);
        if (request.getApi() != getApiType())
            return;
        hideFooter();
        loadingMore = false;
        refreshing = false;
        refreshLayout.setRefreshing(false);
    }

    public void showFooter() {
        if (getFooterView() != null) {
            getFooterView().setVisibility(View.VISIBLE);
        }
    }

    public void hideFooter() {
        if (getFooterView() != null) {
            // INVISIBLE keeps the footer's space in the list, unlike GONE.
            getFooterView().setVisibility(View.INVISIBLE);
        }
    }

    public void updateFooter() {
        // An empty adapter hides the footer. When there is no more data, the text replaces the
        // spinner; otherwise the footer keeps its current loading state.
        if (createAdapter().isEmpty()) hideFooter();
        else showFooter();
        if (noMore) showFooterText();
    }

    public void showFooterLoading() {
        // Does nothing until getFooterView has inflated the footer.
        if (footerView != null) {
            loadingView.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.INVISIBLE);
        }
    }

    public void showFooterText() {
        if (footerView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            footerText.setVisibility(View.VISIBLE);
        }
    }


    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }


    /**
     * page is 1-based: refresh asks for 1, and next-page loads ask for currentPage+1.
     */
    public abstract RequestParams buildRequestParams(int page, int pageSize);

    public abstract void onPageResult(int page, Request request);

    public abstract BaseItemAdapter<?> createAdapter();

    public abstract ApiType getApiType();


    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public void onRefresh() {
        // loadingMore is set before the refresh check so scroll events cannot start a next-page
        // load while a refresh runs; another swipe during a refresh sends nothing.
        loadingMore = true;
        noMore = false;
        if (!refreshing) {
            refreshing = true;
            refreshLayout.setRefreshing(true);
            RequestParams params = buildRequestParams(1, PAGE_SIZE_PLACEHOLDER);
            requestApi(getApiType(), params);
        }
    }

    public void loadNextPage() {
        // With no items there is no page to continue from, so the load becomes a full refresh.
        if (createAdapter().isEmpty())
            onRefresh();
        else {
            loadingMore = true;
            showFooter();
            showFooterLoading();
            RequestParams params = buildRequestParams(getCurrentPage() + 1, PAGE_SIZE_PLACEHOLDER);
            requestApi(getApiType(), params);
        }
    }


    public void checkLoadMore(RecyclerView recyclerView, int scrollState) {
        // Returns early when the adapter has no items or a refresh is running.
        if (createAdapter() != null && createAdapter().getItems() != null) {
            if (createAdapter().getItems().isEmpty())
                return;
        }
        if (refreshing)
            return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        // This is last minus first, one less than the number of visible rows. Example: first 10
        // and last 17 give 7, and 10+7+2=19 triggers a load when getItemCount is 19 or less.
        int visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem;
        AppUtils.logDebug(tag, "firstVisibleItem==" + firstVisibleItem + "&&&visibleItemCount==" + visibleItemCount);

        // 接近列表底部、没有正在加载且还有更多数据时加载下一页
        if (firstVisibleItem + visibleItemCount + 2 >= ((BaseItemAdapter) recyclerView.getAdapter()).getItemCount() && !loadingMore && !noMore)
            loadNextPage();
    }
}
