/*
 * Searches commodities by keyword and lists the results with endless scrolling. A text change or
 * an editor action with non-blank text requests page 1 for the keyword. Stopping a scroll near the
 * end calls loadMore for the next page until current_page equals total_page. Each request gets a
 * callback from callbackFor that is tagged with requestSeq as it was when the request was sent. A
 * new search increments requestSeq, so responses from older searches are dropped and only the
 * latest search reaches handleResponse. That method replaces the list on page 1, appends
 * otherwise, and stores lastResponse for paging.
 */
package com.veldefen.linglong.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.CommodityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.model.CCResponse;
import com.veldefen.linglong.model.GoodInfo;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import com.veldefen.linglong.utils.StringUtils;

public class CommoditySearchFragment extends BaseFragment implements View.OnClickListener {


    private ListView listView;
    private View emptyView;
    private List<GoodInfo> goods = new ArrayList<>();
    /**
     * Set by onScroll when the last rows are visible; loadMore does the real check against the
     * page count.
     */
    private boolean hasMore;
    /**
     * Null until the first accepted response. Rows exist only after handleResponse has stored
     * this, and hasMore needs rows, so the scroll path calls loadMore only after it is set.
     */
    private CCResponse lastResponse;
    private String keyword;
    private boolean loading;
    /**
     * Identifies the latest search; only callbacks created with the current value are delivered.
     */
    private int requestSeq;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_commodity_search;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The search title bar replaces everything inside the toolbar and fills it.
        View v = activity.getLayoutInflater().inflate(R.layout.titlebar_search_commodity, null);
        v.findViewById(R.id.tv_cancel).setOnClickListener(this);
        toolbar.removeAllViews();
        toolbar.addView(v, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        EditText editText = (EditText) toolbar.findViewById(R.id.et_commodity_search);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Blank text sends no request and leaves the previous results on screen.
                if (charSequence != null && !StringUtils.isBlank(charSequence.toString())) {
                    keyword = charSequence.toString();
                    loading = true;
                    // A request is sent on every keystroke. Typing "ab" sends seq 1 for "a" and
                    // seq 2 for "ab"; if the "a" response arrives later, it is ignored.
                    CommodityApi.getCommodityTagInfoBykey(1, 20, keyword, callbackFor(++requestSeq));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // keyword is updated before the blank check, so a blank action still changes the
                // keyword that later loadMore calls send.
                keyword = textView.getText().toString();
                if (!StringUtils.isBlank(keyword)) {
                    loading = true;
                    CommodityApi.getCommodityTagInfoBykey(1, 20, keyword, callbackFor(++requestSeq));
                }
                // Returning false lets the editor's default handling of the action still run.
                return false;
            }
        });
        emptyView = view.findViewById(R.id.search_result_empty);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        View search_result_empty = view.findViewById(R.id.search_result_empty);
        // The list swaps in this view whenever the adapter reports no rows.
        listView.setEmptyView(search_result_empty);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                // Image loads are paused during scrolling and resumed when it stops; on API 17+ a
                // destroyed activity returns before loadMore.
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

                // No loading check here; loadMore applies it together with the page limit.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && hasMore) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstItem, int visibleItemCount, int totalItemCount) {
                hasMore = totalItemCount > 0 && (firstItem + visibleItemCount >= totalItemCount - 1);
            }
        });
    }

    @Override
    protected void loadMore() {
        // Example: page 2 of 3 requests page 3, while page 3 of 3 requests nothing.
        if(!loading && lastResponse.getCurrent_page()!=lastResponse.getTotal_page())
        {
            loading = true;
            // Reuses the current requestSeq without incrementing, so the page is accepted unless a
            // new search starts meanwhile.
            CommodityApi.getCommodityTagInfoBykey(lastResponse.getCurrent_page()+1, 20,keyword,callbackFor(requestSeq));
        }
    }


    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.tv_cancel:
                pop();
                break;
        }
    }

    /**
     * The real handler; it is reached only through the sequence-checking wrappers from
     * callbackFor.
     */
    private IResponseCallback<CCResponse> callback = new IResponseCallback() {
        @Override
        public void onSuccess(Object o) {
            handleResponse((CCResponse) o);
        }

        @Override
        public void onError(String s, int i) {
            // An error only clears the flag; the listed results stay.
            loading = false;
        }
    };

    /**
     * Captures the sequence number at request time and forwards to callback only if no newer
     * search has incremented requestSeq by the time the response arrives.
     */
    private IResponseCallback<CCResponse> callbackFor(final int seq) {
        return new IResponseCallback() {
            @Override
            public void onSuccess(Object o) {
                if (seq == requestSeq) {
                    callback.onSuccess((CCResponse) o);
                }
            }

            @Override
            public void onError(String s, int i) {
                if (seq == requestSeq) {
                    callback.onError(s, i);
                }
            }
        };
    }

    private void handleResponse(CCResponse response) {
        // Page 1 starts a new result set; later pages extend the current one.
        if (response.getCurrent_page() == 1) {
            goods.clear();
        }
        goods.addAll(response.getGood().getList());
        adapter.notifyDataSetChanged();
        // Stored for loadMore, which derives the next page and the stop condition from it.
        lastResponse =response;
        loading = false;
    }

    private BaseAdapter adapter = new BaseAdapter() {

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
            if (view == null) {
                view = View.inflate(activity, R.layout.item_search_commodity, null);
            }
            // The holder is created on first use of a row view and then reused from its tag.
            SearchViewHolder holder = SearchViewHolder.getOrCreate(view);
            final GoodInfo good = goods.get(i);
            ImageLoader.loadThumbnail(activity, good.getImg(), holder.icon);
            holder.description.setText(good.getTitle());
            // The listener is replaced on every bind and captures this row's good, so a recycled
            // row opens the item it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    if (AppUtils.checkLogin(activity)) {
                        BrowserFragment fragment = new BrowserFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("signurl", good.getUrl());
                        fragment.setArguments(bundle);
                        postEvent(fragment);
                    }
                }
            });
            return view;
        }
    };

    /**
     * Caches a result row's icon and description views.
     */
    private static class SearchViewHolder {
        public ImageView icon;
        public TextView description;


        public SearchViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            description = (TextView) view.findViewById(R.id.tv_description);
        }

        /**
         * Creates and attaches a holder when the view has none yet, so callers need not track
         * whether the view is new.
         */
        public static SearchViewHolder getOrCreate(View view) {
            SearchViewHolder holder = (SearchViewHolder) view.getTag();
            if (holder == null) {
                holder = new SearchViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }
    }

}
