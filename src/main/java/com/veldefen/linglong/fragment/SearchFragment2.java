/*
 * Shows paged search results for either people or salons in one ListView, picking the mode from a
 * search type set before the view is built. search(key) cancels any pending request, clears the
 * paging state and asks for page 1. Scrolling to the bottom and letting the list come to rest
 * calls onLoadMore, which asks for the page after the last one accepted. Each callback compares
 * the page in the response with the last accepted page plus one to decide whether to append,
 * replace or drop it, then stores the response as the new paging state. currentRequest holds one
 * request at a time, and the footer spinner stays visible while more pages remain.
 */
package com.veldefen.linglong.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.ExploredUserAdapter;
import com.veldefen.linglong.adapter.SearchResultAdapter;
import com.veldefen.linglong.api.ExploreApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.model.ExploredSalon;
import com.veldefen.linglong.model.ExploredUser;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.model.SearchInfo;
import com.veldefen.linglong.model.UserInfoDetail;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SearchFragment2 extends BaseFragment2 {
    private static final String TAG = SearchFragment2.class.getSimpleName();
    public static final int SEARCH_TYPE_PEOPLE = 1;
    public static final int SEARCH_TYPE_SALON = 2;
    /**
     * Read in onActivityCreated to choose the adapter and title, so it must be set before then;
     * any other value leaves both adapters null and no adapter on the list.
     */
    private int searchType;

    private ListView listView;
    private View emptyView;
    private TextView emptyTitle;
    private View searchingView;
    private View footerLoading;
    /**
     * Written by onScroll and read by onScrollStateChanged to decide when to load the next page.
     */
    private boolean atBottom;

    /**
     * Set only when a non-empty search is sent; onLoadMore reuses it for later pages.
     */
    private String keyword;
    /**
     * The single outstanding request; a new search or page load cancels it before replacing it.
     */
    private Request<String> currentRequest;

    private ExploredUserAdapter userAdapter;
    /**
     * Last accepted people response; its current page gives the next page number. Null means no
     * page has been accepted since the last search.
     */
    private ExploredUser.ExploredUserWrapper userWrapper;
    private IResponseCallback<ExploredUser.ExploredUserWrapper> userCallback = new IResponseCallback<ExploredUser.ExploredUserWrapper >() {
        @Override
        public void onSuccess(ExploredUser.ExploredUserWrapper response) {
            handleUsers(response);
        }

        // An empty list is accepted only for a page after the first. A null list, or an empty
        // first page, clears the results and shows the empty state instead.
        public void handleUsers(ExploredUser.ExploredUserWrapper response) {
            searchingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            List<UserInfoDetail> userInfoDetailList = response.getUsers().getResults();
            if (userInfoDetailList != null && (userInfoDetailList.size() != 0 ||
                    (userInfoDetailList.size() == 0 && response.getUsers().getCurrent_page() != 1))) {
                emptyView.setVisibility(View.GONE);

                // Example: with userWrapper null the expected page is 2, so a page-2 response
                // appends and a page-1 response replaces. After page 3 is accepted, only page 4
                // appends.
                int lastPageIndex = (userWrapper == null ? 1 : userWrapper.getUsers().getCurrent_page());
                lastPageIndex++;

                if (lastPageIndex == response.getUsers().getCurrent_page()) {
                    // next page: append to the current results
                    userAdapter.appendUsers(userInfoDetailList);
                    // Hide the spinner once the current page equals the total page count, e.g.
                    // page 3 of 3.
                    if (response.getUsers().getCurrent_page() == response.getUsers().getTotal_page()) {
                        footerLoading.setVisibility(View.GONE);
                    } else {
                        footerLoading.setVisibility(View.VISIBLE);
                    }
                } else if (response.getUsers().getCurrent_page() == 1) {
                    // first page: replace the current results
                    userAdapter.setRecommendUsers(userInfoDetailList);
                    if (response.getUsers().getCurrent_page() == response.getUsers().getTotal_page()) {
                        footerLoading.setVisibility(View.GONE);
                    } else {
                        footerLoading.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any other page, such as a stale or out-of-order one, is ignored, and neither
                    // the adapter nor userWrapper changes.
                    return;
                }
                // Storing the response is what moves onLoadMore on to the following page.
                userWrapper = response;
                userAdapter.notifyDataSetChanged();
            } else {
                userAdapter.clearUsers();
                emptyTitle.setText("呀，没有这个用户");
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(String message, int code) {
            searchingView.setVisibility(View.GONE);
            if (message == null) message = "搜索出现问题，请稍后重试";
            Toast.makeText(LinglongApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
        }
    };

    private SearchResultAdapter salonAdapter;
    /**
     * Same role as userWrapper, for salon search.
     */
    private ExploredSalon lastSalon;
    private IResponseCallback<ExploredSalon> salonCallback = new IResponseCallback<ExploredSalon>() {
        @Override
        public void onSuccess(ExploredSalon response) {
            handleSalons(response);
        }

        // Same accept, append and replace rules as handleUsers, but the page numbers come from
        // getSalon().getPage().
        public void handleSalons(ExploredSalon response) {
            searchingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            List<SearchInfo> info = response.getSalon().getMainpage();
            if (info != null && (info.size() != 0 || (info.size() == 0 && response.getSalon().getPage().getCurrent_page() != 1))) {
                // A missing Page on the previous response counts as page 1, so the next expected
                // page is 2.
                Page lastPageInfo = (lastSalon == null ? null : lastSalon.getSalon().getPage());
                int lastPage = (lastPageInfo == null ? 1 : lastPageInfo.getCurrent_page());
                lastPage++;

                if (lastPage == response.getSalon().getPage().getCurrent_page()) {
                    // next page: append to the current results
                    salonAdapter.appendItems(response.getSalon().getMainpage());
                    if (response.getSalon().getPage().getCurrent_page() == response.getSalon().getPage().getTotal_page()) {
                        footerLoading.setVisibility(View.GONE);
                    } else {
                        footerLoading.setVisibility(View.VISIBLE);
                    }
                } else if (response.getSalon().getPage().getCurrent_page() == 1) {
                    // first page: replace the current results
                    salonAdapter.setItems(response.getSalon().getMainpage());
                    if (response.getSalon().getPage().getCurrent_page() == response.getSalon().getPage().getTotal_page()) {
                        footerLoading.setVisibility(View.GONE);
                    } else {
                        footerLoading.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A page that is neither the next one nor page 1 is dropped and lastSalon is
                    // kept.
                    return;
                }
                lastSalon = response;
                salonAdapter.notifyDataSetChanged();
            } else {
                salonAdapter.clear();
                emptyTitle.setText("呀，没有这个话题");
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(String message, int code) {
            searchingView.setVisibility(View.GONE);
            if (message == null) message = "搜索出现问题，请稍后重试";
            Toast.makeText(LinglongApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Must be called before onActivityCreated; changing it later does not swap the adapter.
     */
    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle bundle) {
        return inflator.inflate(R.layout.search_list_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Builds the list, footer, empty view and searching view, then attaches the adapter for
        // the chosen type.
        listView = (ListView) getView().findViewById(R.id.search_result_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when scrolling stops while the last rows are on screen.
                if (scrollState == SCROLL_STATE_IDLE && atBottom) {
                    onLoadMore();
                }
                // Hides the soft keyboard as soon as the user starts dragging the list.
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    InputMethodManager   imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.hideSoftInputFromWindow( activity.getWindow().getDecorView().getWindowToken(),  0);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer. Example: 20 results plus the footer give 21,
                // and showing rows 15 to 19 gives 15 + 5 = 20 ≥ 20, so atBottom is true.
                atBottom = (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1));
            }
        });

        // Only the loading spinner of this footer is used. It is added before setAdapter, which
        // older platform versions require for footer views.
        View footer = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footer.findViewById(R.id.footer_text).setVisibility(View.GONE);
        footerLoading = footer.findViewById(R.id.loading);
        listView.addFooterView(footer);

        emptyView = getView().findViewById(R.id.search_result_empty);
        emptyTitle = (TextView) getView().findViewById(R.id.empty_title);
        searchingView = getView().findViewById(R.id.search_result_searching);

        if (searchType == SEARCH_TYPE_PEOPLE) {
            emptyTitle.setText("搜索用户");
            userAdapter = new ExploredUserAdapter(activity);
            listView.setAdapter(userAdapter);
        } else if (searchType == SEARCH_TYPE_SALON) {
            emptyTitle.setText("搜索话题");
            salonAdapter = new SearchResultAdapter(activity);
            listView.setAdapter(salonAdapter);
        }
    }

    /**
     * An empty key resets the screen to its idle state. Otherwise it requests page 1 with a page
     * size of 20.
     */
    public void search(String key) {

        // The cancel comes before the empty check, so clearing the query also stops a pending
        // search.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        if (TextUtils.isEmpty(key)) {
            if (userAdapter != null) {
                userAdapter.clearUsers();
            }
            if (salonAdapter != null) {
                salonAdapter.clear();
            }
            if (SEARCH_TYPE_PEOPLE == searchType) {
                emptyTitle.setText("搜索用户");
            } else {
                emptyTitle.setText("搜索话题");
            }
            emptyView.setVisibility(View.VISIBLE);
            footerLoading.setVisibility(View.GONE);
            return;
        }
        switch (searchType) {
            case SEARCH_TYPE_PEOPLE:
                searchingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // Clearing the paging state makes the handler treat the page-1 response as a
                // replacement.
                userWrapper = null;
                currentRequest = ExploreApi.searchUsers(key, "1", "20", String.valueOf(1), userCallback);
                this.keyword = key;
                break;
            case SEARCH_TYPE_SALON:
                searchingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                lastSalon = null;
                currentRequest = ExploreApi.searchSalons(key, "1", "20", String.valueOf(3), salonCallback);
                this.keyword = key;
                break;
        }
    }

    /**
     * Does nothing until a first page has been accepted. Example: on page 2 of 5 it requests page
     * "3"; on page 5 of 5 it sends nothing.
     */
    @Override
    protected void onLoadMore() {
        if (!TextUtils.isEmpty(keyword)) {
            if (searchType == SEARCH_TYPE_PEOPLE) {
                if (userWrapper == null) return;
                int max = userWrapper.getUsers().getCurrent_page();
                if (max < userWrapper.getUsers().getTotal_page()) {
                    if (currentRequest != null) {
                        currentRequest.cancel();
                    }
                    currentRequest = ExploreApi.searchUsers(keyword, String.valueOf(max + 1), "20", String.valueOf(1), userCallback);
                }
            } else if (searchType == SEARCH_TYPE_SALON) {
                if (lastSalon == null) return;
                int max = lastSalon.getSalon().getPage().getCurrent_page();
                if (max < lastSalon.getSalon().getPage().getTotal_page()) {
                    if (currentRequest != null) {
                        currentRequest.cancel();
                    }
                    currentRequest = ExploreApi.searchSalons(keyword, String.valueOf(max + 1), "20", String.valueOf(3), salonCallback);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reports page start and end to MobclickAgent, with a page name that depends on the search
     * type.
     */
    @Override
    public void setUserVisible(boolean visible) {
        if (visible) {
            if (searchType == SEARCH_TYPE_PEOPLE) {
                MobclickAgent.onPageStart("发现-搜索-搜人");
            } else if (searchType == SEARCH_TYPE_SALON) {
                MobclickAgent.onPageStart("发现-搜索-搜话题");
            }
        } else {
            if (searchType == SEARCH_TYPE_PEOPLE) {
                MobclickAgent.onPageEnd("发现-搜索-搜人");
            } else if (searchType == SEARCH_TYPE_SALON) {
                MobclickAgent.onPageEnd("发现-搜索-搜话题");
            }
        }
    }
}
