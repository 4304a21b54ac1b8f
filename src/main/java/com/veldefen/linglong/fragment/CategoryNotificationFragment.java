/*
 * Shows one category's notifications as a paged list that refreshes by pulling down and loads the
 * next page when scrolled to the end. initView builds the list, starts the first page request and
 * registers a local broadcast receiver, which onDestroy unregisters. Every request goes through
 * loadMessages, and messageCallback merges each reply into the shared messages and adapter state.
 * Pulling to refresh marks visible unread items read before reloading page one. The title bar's
 * right button marks the whole category read, then tells other screens by broadcast and by
 * fragment result.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.adapter.MessageAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.MessageApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseMessageV2;
import com.veldefen.linglong.model.Message;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;


public class CategoryNotificationFragment extends BaseFragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = CategoryNotificationFragment.class.getSimpleName();

    public static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";
    public static final String EXTRA_CATEGORY_NAME = "EXTRA_CATEGORY_NAME";
    /**
     * Result code passed to setFragmentResult after a successful ignore-all, so the fragment that
     * opened this one can tell the category was cleared.
     */
    public static final int EXTRA_CATEGORY_CLEAN_ALL = 10;
    private int categoryId;

    private ListView listView;

    private View loadingView;

    private SwipeRefreshLayout listRefreshLayout;

    private SwipeRefreshLayout emptyRefreshLayout;

    /**
     * Paging info from the last reply that was accepted; null until one arrives. loadMore and
     * handleResult read it to choose and check page numbers.
     */
    private BaseMessageV2.Messages messages;

    private MessageAdapter adapter;

    /**
     * Written on every scroll event and read when scrolling stops; true once the last visible row
     * reaches the next-to-last row or beyond.
     */
    private boolean canLoadMore;

    private TextView titleRightText;

    /**
     * Handles account changes and new-message pushes. Every path reloads page one rather than
     * changing single rows.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logDebug(TAG, "onReceive");
            if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
                // With no valid account the list is emptied locally, and no request is made.
                if (Account.hasValidAccount()){
                    listRefreshLayout.setRefreshing(true);
                    loadMessages(String.valueOf(categoryId), "1", "20");
                } else {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("ACTION_NEW_MESSAGE".equals(intent.getAction())) {
                int type = intent.getIntExtra("extra_type",0);
                // Reloads only for pushes tagged with this category, while no refresh is in
                // progress and the list is scrolled to the top. A push while the user is further
                // down leaves the list alone.
                if( categoryId != 0 && type!=0 && categoryId==type && !listRefreshLayout.isRefreshing() && listView.getFirstVisiblePosition()==0){
                    listRefreshLayout.setRefreshing(true);
                    loadMessages(String.valueOf(categoryId), "1", "20");
                }
            } else if("ACTION_READ_MESSAGE".equals(intent.getAction())){

            }
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_notification_list_layout;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        setupTitleBar(view);

        // Defaults to 0 when the argument is missing. The receiver ignores new-message pushes
        // while it is 0.
        categoryId = getArguments().getInt(EXTRA_CATEGORY_ID, 0);

        listView = (ListView) view.findViewById(R.id.notification_list_view);
        // The footer's loading indicator is shown only during a next-page request. Its text is
        // hidden, so the footer is just a spinner slot.
        View footer = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        loadingView = footer.findViewById(R.id.loading);
        footer.findViewById(R.id.footer_text).setVisibility(View.GONE);
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && canLoadMore) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer. For example, with 20 messages plus the
                // footer it is 21, and first 12 with 9 visible gives 21 >= 20, so a load is
                // allowed.
                canLoadMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });

        listRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.notification_list_wrapper);
        // Posted to the view's queue so the spinner is turned on after the layout is attached,
        // which matches the request started below.
        listRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                listRefreshLayout.setRefreshing(true);
            }
        });
        listRefreshLayout.setOnRefreshListener(this);
        listRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);


        adapter = new MessageAdapter(activity);
        // When the adapter is empty the second SwipeRefreshLayout is shown in place of the list.
        // It shares this fragment's onRefresh, so pulling still works on an empty screen.
        listView.setEmptyView(emptyRefreshLayout);
        listView.setAdapter(adapter);

        loadMessages(String.valueOf(categoryId), "1", "20");

        // The same receiver is registered under three filters. The single unregisterReceiver call
        // in onDestroy removes all of them.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        broadcastManager.registerReceiver(receiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("ACTION_NEW_MESSAGE"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("ACTION_READ_MESSAGE"));

    }

    private void setupTitleBar(View view) {

        ImageView backView = (ImageView) view.findViewById(R.id.titlebar_left_img_btn);
        backView.setImageResource(R.drawable.login_register_title_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            onBackPressedSupport();
                        }
                    }
        );

        TextView titleView = (TextView) view.findViewById(R.id.titlebar_title);
        titleView.setText(getArguments().getString(EXTRA_CATEGORY_NAME));
        titleView.setVisibility(View.VISIBLE);

        // Kept as a field, though only this method and onClick's id switch use it.
        titleRightText = (TextView) view.findViewById(R.id.titlebar_right_text_btn);
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText("忽略全部");
        titleRightText.setOnClickListener(this);

    }


    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(activity);

    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(activity);

    }

    /**
     * Every page request, first, refresh or next, goes through here and shares messageCallback.
     * Page and page size are sent as strings, always size "20".
     */
    private void loadMessages(String type, String page, String pageSize) {
        if (!TextUtils.isEmpty(type)) {
            MessageApi.getMessageV3(type, page, pageSize, messageCallback);
        }
    }

    private IResponseCallback<BaseMessageV2> messageCallback = new IResponseCallback<BaseMessageV2>() {
        @Override
        public void onSuccess(BaseMessageV2 t) {
            handleResult(t);
        }

        // Every reply first stops both spinners and the footer loader. A null body then changes
        // nothing else.
        public void handleResult(BaseMessageV2 baseMessage) {
            listRefreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            loadingView.setVisibility(View.GONE);

            if (null != baseMessage) {
                // Expected next page is the last accepted page plus one, or 2 when nothing has
                // been accepted yet.
                int currentPage = messages == null ? 1 : messages.getCurrentPage();
                currentPage = currentPage + 1;
                // Example with page 2 held: a reply for page 3 is appended; a reply for page 1
                // replaces the list; a reply for page 2 matches neither branch and is dropped,
                // leaving messages unchanged.
                if (currentPage == baseMessage.getMessages().getCurrentPage()) {

                    adapter.addMessages(baseMessage.getMessages().getResults());
                } else if (baseMessage.getMessages().getCurrentPage() == 1) {
                    adapter.setMessages(baseMessage.getMessages().getResults());
                } else {
                    return;
                }
                // Only stored after the reply was appended or used as a replacement, so its
                // current page always matches what the adapter holds.
                messages = baseMessage.getMessages();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(String message, int errorCode) {
            listRefreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            loadingView.setVisibility(View.GONE);
            // Falls back to a fixed "unknown error" text so the toast is never blank.
            if (TextUtils.isEmpty(message)) {
                message = "未知错误";
            }
            Toast.makeText(LinglongApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void loadMore() {
        // Does nothing before the first page arrives. With current page 2 of 3 it asks for "3"; at
        // the last page it makes no request.
        if (messages != null) {
            int currentPage = messages.getCurrentPage();
            if (currentPage < messages.getTotalPage()) {
                loadingView.setVisibility(View.VISIBLE);
                loadMessages(String.valueOf(categoryId), String.valueOf(currentPage + 1), "20");
            }
        }
    }


    /**
     * Both refresh layouts land here, so pulling on the list or on the empty view does the same
     * mark-read-then-reload.
     */
    @Override
    public void onRefresh() {
        markMessagesRead();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Flags each unread adapter item read locally first, then builds a comma-separated list of
     * type:id pairs, such as "3:101,3:102".
     */
    private void markMessagesRead() {
        if (adapter != null) {
            StringBuilder builder = new StringBuilder();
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
            // With nothing unread it reloads right away. Otherwise page one is reloaded after the
            // read call, whether it succeeds or fails.
            if (builder.length() == 0) {
                loadMessages(String.valueOf(categoryId), "1", "20");
            } else {
                MessageApi.readMessage(builder.toString(), new IResponseCallback<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        loadMessages(String.valueOf(categoryId), "1", "20");
                    }

                    @Override
                    public void onError(String message, int errorCode) {
                        loadMessages(String.valueOf(categoryId), "1", "20");
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.titlebar_right_text_btn:
                // Marks the whole category read on the server. The adapter is only changed in
                // readCallback after success.
                MessageApi.allMessageRead(String.valueOf(categoryId), readCallback);
                UserLogManager.getInstance().recordSync("ignoreall_click", null);
                break;
        }
    }

    /**
     * On success it marks every shown item read. It then broadcasts the category id under
     * MESSAGE_COUNT_CLEAN so listeners can drop their unread counts. Finally it sets the clean-all
     * result for the caller. On failure only a toast is shown.
     */
    private IResponseCallback readCallback = new IResponseCallback() {
        @Override
        public void onSuccess(Object t) {
            ToastUtils.showShort("操作成功");
            for (Message message: adapter.getMessages()){
                message.setReadFlag(1);
            }

            adapter.notifyDataSetChanged();

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
            Intent intent = new Intent("MESSAGE_COUNT_CLEAN");
            intent.putExtra("MESSAGE_COUNT_CLEAN_TYPE",categoryId);
            broadcastManager.sendBroadcast(intent);

            setFragmentResult(EXTRA_CATEGORY_CLEAN_ALL, null);
        }

        @Override
        public void onError(String message, int errorCode) {
            ToastUtils.showShort("操作失败");
        }
    };
}
