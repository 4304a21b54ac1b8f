/*
 * Shows the user's salon drafts by merging the server's paged list with local drafts whose changes
 * are not yet on the server. Loading always starts with fetchDraftTimes; draftTimeCallback sorts
 * local drafts into unuploaded ones (negative ID) and outdated ones (the server copy is older),
 * then loads page 1. draftListCallback puts those local drafts in front of page 1 and appends each
 * later page, recording the response in currentDraft, which loadMore reads. Pull-to-refresh on
 * either refresh layout and a local broadcast both restart from the time fetch. Leaving the screen
 * broadcasts a request to refresh the draft count.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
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
import com.veldefen.linglong.adapter.SalonDraftAdapter;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonDraftApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.dao.LocalSalonDraft;
import com.veldefen.linglong.dao.LocalSalonDraftDao;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.DraftTime;
import com.veldefen.linglong.model.Page;
import com.veldefen.linglong.model.SalonDraft;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DraftListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final int REQUEST_CODE_DRAFT_LIST = 10001;

    //用于通知更新草稿计数的广播
    public static final String ACTION_UPDATE_DRAFT_COUNT = "ACTION_UPDATE_DRAFT_COUNT";

    private static final String TAG = DraftListFragment.class.getSimpleName();

    private SalonDraftAdapter adapter;
    /**
     * The last page response handled; its current and total page drive loadMore and the
     * append-or-replace choice in handleDraftPage. It stays null until the first page arrives.
     */
    private SalonDraft.BaseSalonDraft currentDraft;
    private ListView listView;
    private TextView footerText;
    private View loadingView;

    /**
     * Per-draft server update times from the last successful time fetch, kept as strings and
     * parsed when compared.
     */
    private List<DraftTime.DraftSingleTime> serverDraftTimes;
    /**
     * Set on every onScroll and read only when scrolling stops, so paging happens once per stop
     * instead of on each scroll frame.
     */
    private boolean nearBottom;

    private NestedScrollSwipeRefreshLayout draftListWrapper;
    private SwipeRefreshLayout emptyRefreshLayout;

    /**
     * Taken from the application singleton when the fragment is constructed, so the DAO session
     * must already exist by then.
     */
    private LocalSalonDraftDao draftDao = LinglongApplication.getInstance().getDaoSession().getLocalSalonDraftDao();
    //未上传成功的草稿箱列表
    private List<LocalSalonDraft> unuploadedDrafts = new ArrayList<>();

    //未更新到服务器的草稿箱列表
    private List<LocalSalonDraft> outdatedLocalDrafts = new ArrayList<>();

    /**
     * Registered in initView and unregistered in onDestroy. It reacts only to the create/update
     * action and only while a valid account exists, showing the spinner and restarting from the
     * time fetch.
     */
    private BroadcastReceiver salonUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_SALON_CREATE_UPDATE".equals(intent.getAction())) {
                if (Account.hasValidAccount()) {
                    draftListWrapper.setRefreshing(true);
                    fetchDraftTimes();
                }
            }
        }
    };

    /**
     * The first step of every load. Both paths rebuild the two local-draft lists and then call
     * loadFirstPage, so page 1 always sees a fresh classification.
     */
    private IResponseCallback<DraftTime> draftTimeCallback = new IResponseCallback() {
        @Override
        public void onSuccess(Object content) {
            DraftTime draftTime = (DraftTime) content;
            handleDraftTimes(draftTime);
        }

        @Override
        public void onError(String errMsg, int errCode) {
            // Without server times, local drafts that never reached the server are treated as
            // unuploaded and shown above page 1.
            outdatedLocalDrafts = new ArrayList<>();
            unuploadedDrafts = new ArrayList<>();
            for (LocalSalonDraft localDraft : draftDao.loadAll()) {
                // Only negative IDs count here, since without server times there is nothing to
                // compare a server-backed draft against.
                if (localDraft.getDraftId() < 0) {
                    unuploadedDrafts.add(localDraft);
                }
            }
            loadFirstPage();
        }

        public void handleDraftTimes(DraftTime draftTime) {
            // Cleared in place because the lists may have been replaced in onError; the null
            // checks cover a list that was never set.
            if (unuploadedDrafts != null) {
                unuploadedDrafts.clear();
            }
            if (outdatedLocalDrafts != null) {
                outdatedLocalDrafts.clear();
            }
            // An empty or missing time list leaves the outdated list empty; unuploaded local
            // drafts are still collected.
            {
                // A missing drafttime list becomes empty, so the inner loop finds no matches and
                // no draft is marked outdated.
                serverDraftTimes = draftTime.drafttime != null ? draftTime.drafttime : new ArrayList<DraftTime.DraftSingleTime>();

                //检查还未提交到服务器的列表
                List<LocalSalonDraft> allLocalDrafts = draftDao.loadAll();
                // Example: local ID 42 with local time 1500 and a server entry "42" at 1200 gives
                // 1200 < 1500, so draft 42 is outdated; a server time of 1600 leaves it out, and
                // the server copy shows. Local ID -3 goes to the unuploaded list, while ID 0
                // passes the >= 0 test but fails > 0, so it lands in neither list.
                for (int i = 0; i < allLocalDrafts.size(); i++) {
                    LocalSalonDraft localDraft = allLocalDrafts.get(i);
                    if (localDraft.getDraftId() >= 0) {
                        for (int j = 0; j < serverDraftTimes.size(); j++) {
                            DraftTime.DraftSingleTime serverTime = serverDraftTimes.get(j);
                            // The server's ID and time strings are parsed here; a non-numeric
                            // value throws NumberFormatException, and nothing in this callback
                            // catches it.
                            if (localDraft.getDraftId() > 0 && Integer.parseInt(serverTime.draftid) == localDraft.getDraftId()) {
                                long serverUpdateAt = Long.parseLong(serverTime.updateat);
                                long localUpdateAt = localDraft.getLocalUpdateTime();
                                //服务器更新时间早于本地更新时间时，显示本地的草稿
                                if (serverUpdateAt < localUpdateAt) {
                                    if (outdatedLocalDrafts == null) {
                                        outdatedLocalDrafts = new ArrayList<>();
                                    }
                                    outdatedLocalDrafts.add(localDraft);
                                    AppUtils.logDebug(TAG, "找到本地需要显示的草稿－－－服务器和本地都有相同ID的草稿，服务器的草稿更新时间在本地草稿的更新时间之前");
                                }
                                // Stops at the first server entry with a matching ID; later
                                // entries with the same ID are not checked.
                                break;
                            }
                        }
                    } else {
                        if (unuploadedDrafts == null) {
                            unuploadedDrafts = new ArrayList<>();
                        }
                        unuploadedDrafts.add(localDraft);
                        AppUtils.logDebug(TAG, "找到本地需要显示的草稿－－－新编辑的草稿，上传服务器未成功");
                    }
                }
            }
            // Page 1 is requested only after classification, since handleDraftPage merges these
            // lists into it.
            loadFirstPage();
        }
    };

    private IResponseCallback<SalonDraft.BaseSalonDraft> draftListCallback = new IResponseCallback() {
        @Override
        public void onSuccess(Object content) {
            SalonDraft.BaseSalonDraft draft = (SalonDraft.BaseSalonDraft) content;
            handleDraftPage(draft);
        }

        // Both spinners stop, because either layout may be the one showing. An empty message is
        // replaced with a default, and the toast is skipped when the activity field is null.
        @Override
        public void onError(String errMsg, int errCode) {
            draftListWrapper.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = "未知错误";
            }
            Activity activity = DraftListFragment.this.activity;
            if (activity != null) {
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        // Chooses between appending and replacing by comparing page numbers. With currentDraft on
        // page 2, a response for page 3 is appended; a response for page 1 replaces the list.
        // Before any response, page counts as 1, so the first page 1 response also replaces. A
        // response matching neither case changes no rows, but it still becomes currentDraft.
        public void handleDraftPage(SalonDraft.BaseSalonDraft draft) {
            draftListWrapper.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
            Page currentPageObj = currentDraft == null ? null : currentDraft.getPage();
            int page = currentPageObj == null ? 1 : currentPageObj.getCurrent_page();
            int nextPage = page + 1;
            if (nextPage == draft.getPage().getCurrent_page()) {
                adapter.addDrafts(draft.getMainpage());
                if (draft.getPage().getCurrent_page() == draft.getPage().getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                }
            } else if (draft.getPage().getCurrent_page() == 1) {
                //未上传的草稿添加在头部显示
                if (unuploadedDrafts != null && unuploadedDrafts.size() > 0) {
                    for (int i = 0; i < unuploadedDrafts.size(); i++) {
                        SalonDraft salonDraft = SalonDraft.convert(unuploadedDrafts.get(i));
                        // Each draft is inserted at index 0, so unuploaded drafts [A, B] end up as
                        // B, A ahead of the server drafts.
                        draft.getMainpage().add(0, salonDraft);
                    }
                }

                //之前未更新到服务器的草稿添加在前面
                if (outdatedLocalDrafts != null && outdatedLocalDrafts.size() > 0) {
                    // Runs after the unuploaded loop, so outdated drafts end up above unuploaded
                    // ones, also in reverse order.
                    for (int i = 0; i < outdatedLocalDrafts.size(); i++) {

                        //删除在展示列表中重复的草稿
                        for (int j = 0; j < draft.getMainpage().size(); j++) {
                            if (draft.getMainpage().get(j).getDraftId() == outdatedLocalDrafts.get(i).getDraftId().intValue()) {
                                draft.getMainpage().remove(draft.getMainpage().get(j));
                            }
                        }

                        SalonDraft salonDraft = SalonDraft.convert(outdatedLocalDrafts.get(i));
                        draft.getMainpage().add(0, salonDraft);
                    }
                }
                // setDrafts replaces the adapter's contents, which drops the pages loaded before a
                // refresh.
                adapter.setDrafts(draft.getMainpage());
                if (draft.getPage().getCurrent_page() == draft.getPage().getTotal_page()) {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                }
            }
            // Saved even when no rows changed; the next loadMore and the next page comparison read
            // it.
            currentDraft = draft;
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_draft_list_layout;
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        initTitleBar(contentView);
        listView = (ListView) contentView.findViewById(R.id.draft_list_view);
        draftListWrapper = (NestedScrollSwipeRefreshLayout) contentView.findViewById(R.id.draft_list_wrapper);
        // Posted so the spinner starts once the layout has been laid out; it stays on until
        // draftListCallback stops it.
        draftListWrapper.post(new Runnable() {
            @Override
            public void run() {
                draftListWrapper.setRefreshing(true);
            }
        });
        // Both refresh layouts share this fragment as their listener, so a pull on either one
        // restarts from the time fetch.
        draftListWrapper.setOnRefreshListener(this);
        draftListWrapper.setColorScheme(R.color.linglong_vi_color);

        emptyRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.linglong_vi_color);

        adapter = new SalonDraftAdapter(activity);
        // The empty-state layout replaces the list when the adapter has no rows, which keeps
        // pull-to-refresh working on an empty list.
        listView.setEmptyView(emptyRefreshLayout);
        View footer = activity.getLayoutInflater().inflate(R.layout.footer_no_more_content, null);
        footer.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footerText = (TextView) footer.findViewById(R.id.footer_text);
        loadingView = footer.findViewById(R.id.loading);
        // The footer is added before setAdapter, which older Android versions require for ListView
        // footers.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && nearBottom) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer row. Example: with 20 drafts and the footer,
                // 21 items, and rows 12 to 19 on screen, 12 + 8 = 20 >= 20, so nearBottom is true.
                nearBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Sends an analytics event for every tap, including a tap on the footer, with the
                // tapped view's ID as the label.
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSMineViewController",
                        "EditDraftEvent", String.valueOf(view.getId()), "0");

                // A tap on the footer row, whose view has the footer_wrapper ID, also pages
                // forward.
                if (view.getId() == R.id.footer_wrapper) {
                    loadMore();
                }
            }
        });

        // Registered with the application context; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).registerReceiver(salonUpdateReceiver, new IntentFilter("ACTION_SALON_CREATE_UPDATE"));
        // Starts the first load; page 1 follows once the times arrive or fail.
        fetchDraftTimes();
    }

    private void initTitleBar(View contentView) {
        ImageView imageView = (ImageView) contentView.findViewById(R.id.titlebar_left_img_btn);
        imageView.setImageResource(R.drawable.login_register_title_back);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        TextView textView = (TextView) contentView.findViewById(R.id.titlebar_title);
        textView.setText("沙龙草稿箱");
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadMore() {
        // Does nothing before the first page arrives or when the last page is already shown.
        // Example: on page 2 of 3 it requests "3"; on page 3 of 3 it returns without a request.
        if (currentDraft != null) {
            int page = currentDraft.getPage().getCurrent_page();
            if (page < currentDraft.getPage().getTotal_page()) {
                loadingView.setVisibility(View.VISIBLE);
                fetchDraftPage(String.valueOf(page + 1));
            }
        }
    }

    private void loadFirstPage() {
        fetchDraftPage(String.valueOf(1));
    }

    private void fetchDraftPage(String pageStr) {
        // The page size is fixed at 20, and the page number is sent as a string.
        SalonDraftApi.getDraftList(pageStr, String.valueOf(20), draftListCallback);
    }

    private void fetchDraftTimes() {
        SalonDraftApi.getDraftTimes(draftTimeCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(LinglongApplication.getInstance()).unregisterReceiver(salonUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("沙龙草稿箱");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("沙龙草稿箱");

        //通知更新草稿计数
        Intent intent = new Intent(ACTION_UPDATE_DRAFT_COUNT);
        // Sent on every pause so that listeners refresh the draft count after the user leaves this
        // screen.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public void onRefresh() {
        // Refresh restarts from the time fetch rather than page 1, so the local-draft lists are
        // rebuilt first.
        fetchDraftTimes();
    }
}
