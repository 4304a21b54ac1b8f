/*
 * Lists all specials with pull-to-refresh, ten per page, by calling SpecialApi.getSpecialsByPage
 * with label id 0 and the flag set to true. initView starts the spinner and requests page 1. Every
 * response goes through pageCallback to handlePage, which builds the SpecialAdapter on the first
 * response and afterwards replaces the items for page 1 and appends any other page. The stored
 * specialsPage backs getPage, and loadMore asks for the page after it.
 */
package com.veldefen.linglong.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.SpecialAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SpecialApi;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.model.SpecialByPage;
import com.veldefen.linglong.utils.ToastUtils;

public class SpecialsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private SpecialAdapter specialsAdapter;
    private SpecialByPage specialsPage;

    /**
     * Errors stop the spinner and toast the message, or a fixed text when the message is empty;
     * the stored page is kept.
     */
    private IResponseCallback<SpecialByPage> pageCallback = new IResponseCallback<SpecialByPage>() {
        @Override
        public void onSuccess(SpecialByPage response) {
            handlePage(response);
        }

        @Override
        public void onError(String errMsg, int errCode) {
            refreshLayout.setRefreshing(false);
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = "未知错误";
            }
            ToastUtils.showShort(errMsg);
        }
    };

    public void handlePage(SpecialByPage specialByPage) {
        refreshLayout.setRefreshing(false);
        // The first response creates and attaches the adapter with its items, whatever page number
        // it carries; later responses reuse that adapter.
        if (specialsAdapter == null) {
            specialsAdapter = new SpecialAdapter(activity);
            specialsAdapter.setItems(specialByPage.getSpecials());
            listView.setAdapter(specialsAdapter);
        } else {
            // Page 1 comes from a refresh and replaces the items; e.g. after pages 1 and 2, a
            // page-3 response is appended.
            if (specialByPage.getPage().getCurrent_page() == 1) {
                specialsAdapter.setItems(specialByPage.getSpecials());
            } else {
                specialsAdapter.appendItems(specialByPage.getSpecials());
            }
            specialsAdapter.notifyDataSetChanged();
        }

        specialsPage = specialByPage;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_specials;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        ((TextView) rootView.findViewById(R.id.tv_name)).setText("全部专题");
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.list_wrapper);
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        loadFirstPage();
    }

    @Override
    public void loadMore() {
        // Example: after page 2 this requests "3". It reads getPage, so it needs a page to have
        // arrived first.
        SpecialApi.getSpecialsByPage(String.valueOf(getPage().getCurrent_page() + 1),
                "10", String.valueOf(0), pageCallback, true);
    }

    @Override
    protected Page getPage() {
        // specialsPage stays null until the first successful response.
        return specialsPage.getPage();
    }

    @Override
    protected ListView getListView() {
        return listView;
    }

    private void loadFirstPage() {
        SpecialApi.getSpecialsByPage(String.valueOf(1), "10", String.valueOf(0), pageCallback, true);
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                pop();
                break;
        }
    }
}
