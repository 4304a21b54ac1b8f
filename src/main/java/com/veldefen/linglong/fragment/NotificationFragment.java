/*
 * Shows a notification list for one message type chosen at run time through setType. The list is
 * paged, pull-to-refresh, and loads more when scrolled to the end. onActivityCreated wires the
 * views, adapter and broadcast receiver but loads nothing. Loads start from setType, the receiver,
 * scrolling or a refresh, and all go through loadMessages into messageCallback. messageCallback
 * merges replies into the shared messages and adapter state. Type values 1 and 2 also pick the
 * analytics page name reported in onResume and onPause.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.MessageAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.MessageApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseMessageV2;
import com.veldefen.linglong.model.Message;

public class NotificationFragment extends BaseFragment2 implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = NotificationFragment.class.getSimpleName();

    public static final String ACTION_READ_MESSAGE = "ACTION_READ_MESSAGE";

    /**
     * 0 means no type has been set. The receiver ignores account and new-message events until
     * setType gives a nonzero value.
     */
    private int type = 0;

    private ListView listView;

    private View loadingView;

    private SwipeRefreshLayout listRefreshLayout;

    private SwipeRefreshLayout emptyRefreshLayout;

    private BaseMessageV2.Messages messages;

    private MessageAdapter adapter;

    private boolean canLoadMore;

    /**
     * Reacts to account changes and new-message pushes. In each case that loads, it reloads page
     * one.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
                if (Account.hasValidAccount()){
                    // A valid account reloads only once a type is known; losing the account
                    // empties the list without a request.
                    if(type!=0){
                        listRefreshLayout.setRefreshing(true);
                        loadMessages(String.valueOf(type), "1", "20");
                    }
                } else {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("ACTION_NEW_MESSAGE".equals(intent.getAction())) {
                // Reloads only for a push whose extra_type equals this type, when no refresh is
                // running and the list is at its first row.
                if(type!=0 && !listRefreshLayout.isRefreshing() && type==intent.getIntExtra("extra_type",0) && listView.getFirstVisiblePosition()==0){
                    listRefreshLayout.setRefreshing(true);
                    loadMessages(String.valueOf(type), "1", "20");
                }
            } else if(ACTION_READ_MESSAGE.equals(intent.getAction())){

            }
        }
    };


    /**
     * Stores the type and immediately requests page one with it. No other method in this class
     * starts the first load.
     */
    public void setType(int type){
        this.type = type;
        loadMessages(String.valueOf(type), "1", "20");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView) getView().findViewById(R.id.notification_list_view);
        View footer = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        loadingView = footer.findViewById(R.id.loading);
        footer.findViewById(R.id.footer_text).setVisibility(View.GONE);
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && canLoadMore) {
                    onLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount counts the footer too, so with 20 messages it is 21 and loading
                // is allowed once the visible range reaches position 20.
                canLoadMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });

        listRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.notification_list_wrapper);
        // Starts the spinner after layout. The matching request only begins once setType or
        // another trigger calls loadMessages.
        listRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                listRefreshLayout.setRefreshing(true);
            }
        });
        listRefreshLayout.setOnRefreshListener(this);
        listRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);


        // The empty view is a second refresh layout bound to the same onRefresh, so an empty list
        // can still be pulled.
        adapter = new MessageAdapter(activity);
        listView.setEmptyView(emptyRefreshLayout);
        listView.setAdapter(adapter);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        broadcastManager.registerReceiver(receiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("ACTION_NEW_MESSAGE"));
        broadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_READ_MESSAGE));

    }

    /**
     * Uses the V2 endpoint, unlike the category screen. The page size is always "20".
     */
    private void loadMessages(String type, String page, String pageSize) {
        if (!TextUtils.isEmpty(type)) {
            MessageApi.getMessageV2(type, page, pageSize, messageCallback);
        }
    }

    private IResponseCallback<BaseMessageV2> messageCallback = new IResponseCallback<BaseMessageV2>() {
        @Override
        public void onSuccess(BaseMessageV2 t) {
            handleResult(t);
        }

        // Stops both spinners and the footer loader before checking the body, so they also stop
        // for a null reply.
        public void handleResult(BaseMessageV2 baseMessage) {
            listRefreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            loadingView.setVisibility(View.GONE);

            if (null != baseMessage) {
                // With nothing accepted yet the expected page is 2. A first-page reply then falls
                // to the page-1 branch and replaces the list.
                int currentPage = messages == null ? 1 : messages.getCurrentPage();
                currentPage = currentPage + 1;
                // Example with page 3 held: a reply for page 4 is appended, page 1 replaces
                // everything, and any other page is dropped without touching messages.
                if (currentPage == baseMessage.getMessages().getCurrentPage()) {

                    adapter.addMessages(baseMessage.getMessages().getResults());
                } else if (baseMessage.getMessages().getCurrentPage() == 1) {
                    adapter.setMessages(baseMessage.getMessages().getResults());
                } else {
                    return;
                }
                messages = baseMessage.getMessages();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(String message, int errorCode) {
            listRefreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            loadingView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(message)) {
                message = "未知错误";
            }
            Toast.makeText(LinglongApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Requests page current+1 only while below the total page count. Before any reply it does
     * nothing.
     */
    @Override
    protected void onLoadMore() {
        if (messages != null) {
            int currentPage = messages.getCurrentPage();
            if (currentPage < messages.getTotalPage()) {
                loadingView.setVisibility(View.VISIBLE);
                loadMessages(String.valueOf(type), String.valueOf(currentPage + 1), "20");
            }
        }
    }

    /**
     * Both refresh layouts call this, so a pull marks shown items read and then reloads.
     */
    @Override
    public void onRefresh() {
        initScrollListener();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Only types 1 and 2 report page starts. The same names close them in onPause, keeping each
     * start paired with an end.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (1 == type){
            com.umeng.analytics.MobclickAgent.onPageStart("通知-通知");
        } else if(type == 2){
            com.umeng.analytics.MobclickAgent.onPageStart("通知-COOL");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (type == 1){
            com.umeng.analytics.MobclickAgent.onPageEnd("通知-通知");
        } else if(type == 2) {
            com.umeng.analytics.MobclickAgent.onPageEnd("通知-COOL");
        }


    }

    // Marks all unread messages as read, then reloads the first page
    private void initScrollListener() {
        if (adapter != null) {
            StringBuilder builder = new StringBuilder();
            // Items are flagged read locally before the server call, so they stay flagged even if
            // the call fails.
            for (Message message : adapter.getMessages()) {
                if (message.getReadFlag() == 0) {
                    message.setReadFlag(1);
                    if (builder.length() != 0) {
                        builder.append(",");
                    }
                    builder.append(message.getType());
                    builder.append(":");
                    builder.append(message.getId());
                }
            }
            // An empty builder means nothing was unread, so only the reload happens.
            if (builder.length() == 0) {
                loadMessages(String.valueOf(type), "1", "20");
            } else {
                // The reply is ignored apart from triggering the page-one reload, which runs on
                // success and on error alike.
                MessageApi.readMessage(builder.toString(), new IResponseCallback<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        loadMessages(String.valueOf(type), "1", "20");
                    }

                    @Override
                    public void onError(String message, int errorCode) {
                        loadMessages(String.valueOf(type), "1", "20");
                    }
                });
            }
        }
    }

}
