/*
 * Shows the user's phone contacts in one ListView as two groups: entries the server returns with a
 * user id, which get a relation button plus profile and salon links, and entries without an id,
 * which get an SMS invite button. Pages of 20 come from a signed POST in requestFriends, and each
 * reply is parsed and stored in the response field before the caller's callback splits its results
 * into the friends and inviteContacts lists. ContactsAdapter reads those two fields on every call,
 * so the list changes by replacing or appending to them and then calling notifyDataSetChanged.
 * Pull-to-refresh reloads page 1, while reaching the list end or tapping the footer calls loadMore
 * for the next page. A switch mirrors a stored preference and pushes each change to the server.
 */
package com.veldefen.linglong.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.ContactsEngine;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.BaseResponse;
import com.veldefen.linglong.model.Result;
import com.veldefen.linglong.model.Results;
import com.veldefen.linglong.request.SignedStringRequest;
import com.veldefen.linglong.service.ContactsSyncTask;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.SplashTask;
import com.veldefen.linglong.widget.FriendButton;
import com.veldefen.linglong.widget.NestedScrollSwipeRefreshLayout;
import com.veldefen.linglong.widget.RoundedCornerTransform;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContactsFragment extends BaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener, ListAdapter {

    private static final String TAG = ContactsFragment.class.getSimpleName();

    /**
     * View type the adapter reports for rows whose position falls inside the friends list.
     */
    public static final int GUANZHU = 0;


    /**
     * View type the adapter reports for every row at or past friends.size(), which are the
     * inviteContacts rows.
     */
    public static final int YAOQING = 1;


    /**
     * Registered for below alongside the account action, but onReceive acts only on the account
     * action, so this broadcast is received without effect.
     */
    public static final String ACTION_PEOPLE_UPDATE = "ACTION_PEOPLE_UPDATE";
    /**
     * When the account changes and Account reports no valid account, the invite group is replaced
     * with a new empty list; no notifyDataSetChanged is called here, so the rows change on the
     * next adapter refresh.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_ACCOUNT_CHANGED".equals(intent.getAction())) {
                if (!Account.hasValidAccount()) {
                    adapter.replaceInviteContacts(new ArrayList<Results>());
                }
            }
        }
    };



    /**
     * friends holds entries with a non-null id and inviteContacts holds those with a null id. Both
     * fields are reassigned by onRefresh and the adapter's replace methods, so code must read the
     * field each time rather than keep a reference to the list.
     */
    public List<Results> friends = new ArrayList<Results>();
    public List<Results> inviteContacts = new ArrayList<Results>();
    /**
     * Last reply parsed by requestFriends, whatever page it was for; it stays null until the first
     * reply is parsed, and loadMore returns early while it is null.
     */
    private BaseResponse<Result> response;
    private NestedScrollSwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView footerText;
    private View loadingView;
    private Switch forbidSwitch;
    /**
     * Written by onScroll on every scroll callback and read only when scrolling stops, to decide
     * whether to load the next page.
     */
    private boolean isAtBottom;
    /**
     * Set before a loadMore request and cleared in both its callbacks, so loadMore starts at most
     * one page request at a time.
     */
    private boolean isLoadingMore;
    private TextView addFriendButton;
    private FrameLayout friendLayout;
    private ImageView findFriendImage;
    /**
     * Stays null until onDelayFinished creates it, which is why the reply handlers check it before
     * use.
     */
    private ContactsAdapter adapter;

    /**
     * The fragment's own ListAdapter methods return fixed values; the ListView is given a
     * ContactsAdapter in onDelayFinished, and that object supplies every row.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return 3;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        // Started before any view is set up; nothing in this method waits for it to finish.
        new ContactsSyncTask().execute();
        refreshLayout = (NestedScrollSwipeRefreshLayout) rootView.findViewById(R.id.hot_salon_list_wrapper);
        // View.post queues the runnable to run after this method returns, so the synchronous
        // setRefreshing(false) below runs first and the spinner still ends up showing until a
        // reply arrives.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.linglong_vi_color);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent and added as the list footer; the page handling shows or hides
        // its loading view and text.
        View footerView = inflater.inflate(R.layout.footer_no_more_content, null);
        loadingView = footerView.findViewById(R.id.loading);
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        refreshLayout.setRefreshing(false);
        forbidSwitch = (Switch)rootView.findViewById(R.id.switch_open_close);
        // Runs before the checked-change listener is attached further down, so setting the initial
        // state from the preference sends no server request.
        syncSwitchState();
        initTitleBar(rootView);
        findFriendImage = (ImageView)rootView.findViewById(R.id.iv_log_find_friend);

        listView = (ListView) rootView.findViewById(R.id.lv_contact_contacts);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Loading is triggered only when scrolling settles at the bottom, not on every
                // scroll frame; adapter is still null if this happens before onDelayFinished.
                if (i == SCROLL_STATE_IDLE) {
                    if (isAtBottom) {
                        loadMore();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer. Example: 20 rows plus footer gives 21; with
                // firstVisibleItem 10 and visibleItemCount 10, 20 >= 20 sets isAtBottom to true.
                isAtBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the footer starts a page load; taps on contact rows are handled by
                // the row views' own click listeners.
                if (view.getId() == R.id.footer_wrapper) {
                    loadMore();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The same receiver is registered for two filters; onDestroy's single unregisterReceiver
        // call removes it from both.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        manager.registerReceiver(accountReceiver, new IntentFilter("ACTION_ACCOUNT_CHANGED"));
        manager.registerReceiver(accountReceiver, new IntentFilter(ACTION_PEOPLE_UPDATE));
        friendLayout = (FrameLayout) rootView.findViewById(R.id.fl_friend);

        forbidSwitch.setOnCheckedChangeListener(this);
        addFriendButton = (TextView) rootView.findViewById(R.id.btn_add_friend);

        // The page 1 request is issued from onBackground while the adapter is created in
        // onDelayFinished, so the reply may arrive before or after the adapter exists.
        new SplashTask(){
            @Override
            public void onStart() {

            }

            @Override
            public void onBackground() {
                // The first load always asks for page 1; later pages come only through loadMore,
                // which reads paging from the stored response.
                requestFriends("1", new IResponseCallback<Result>() {
                    @Override
                    public void onSuccess(Result response) {
                        handleResult(response);
                    }

                    @Override
                    public void onError(String errorMessage, int error) {
                        refreshLayout.setRefreshing(false);
                        if (TextUtils.isEmpty(errorMessage)) {
                            // A null or empty message, as sent for parse and network failures, is
                            // replaced by a fixed fallback text before the toast.
                            errorMessage = "未知错误";
                        }
                       Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    // Appends this page to the existing friends and inviteContacts lists instead
                    // of replacing them, then adjusts the footer using the paging fields of the
                    // stored response rather than the argument.
                    public void handleResult(Result response) {
                        refreshLayout.setRefreshing(false);
                        AppUtils.logDebug(TAG +" 访问网络成共了", response.toString());
                        // An entry with a non-null id goes to friends and one without an id to
                        // inviteContacts, keeping the order in which the server sent them.
                        for (Results results:response.getUsers().getResults()){
                            if(results.getId() != null){
                                friends.add(results);
                            }else{
                                inviteContacts.add(results);
                            }
                        }
                        if (response.toString() != null) {
                            int currentPage = 1;
                            if (ContactsFragment.this.response.getResult().getUsers() != null) {
                                currentPage = ContactsFragment.this.response.getResult().getUsers().getCurrent_page();
                            }
                            if ((currentPage + 1) == ContactsFragment.this.response.getResult().getUsers().getCurrent_page()) {
                                //追加数据
                                if (adapter != null) {
                                    adapter.appendFriends(ContactsFragment.this.response.getResult().getUsers().getResults());
                                }
                                if (ContactsFragment.this.response.getResult().getUsers().getCurrent_page() == ContactsFragment.this.response.getResult().getUsers().getTotal_page()) {
                                    //footer no more text
                                    loadingView.setVisibility(View.GONE);
                                    footerText.setVisibility(View.GONE);
                                } else {
                                    loadingView.setVisibility(View.VISIBLE);
                                    footerText.setVisibility(View.GONE);
                                }
                            } else if (ContactsFragment.this.response.getResult().getUsers().getCurrent_page() != 1) {
                                // A stored page other than 1 that did not match the branch above
                                // leaves here, so notifyDataSetChanged below is skipped.
                                return;
                            } else {
                                //第一页,重置
                                if (adapter != null) {
                                    // Passes the same friends list the loop above filled, so the
                                    // field keeps pointing at it.
                                    adapter.replaceFriends(friends);
                                }
                                // Both outcomes of this check hide the loading view and the footer
                                // text.
                                if (ContactsFragment.this.response.getResult().getUsers().getCurrent_page() == ContactsFragment.this.response.getResult().getUsers().getTotal_page()) {
                                    //footer no more text
                                    loadingView.setVisibility(View.GONE);
                                    footerText.setVisibility(View.GONE);
                                } else {
                                    loadingView.setVisibility(View.GONE);
                                    footerText.setVisibility(View.GONE);
                                }
                            }
                            // The adapter is null if this reply beat onDelayFinished; the lists
                            // are already filled, so the adapter shows them once setAdapter runs.
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });

            }

            @Override
            public void onDelayFinished() {
                // With no stored value under "result", the list and friend layout are hidden and
                // the add-friend button and image are shown; either way an adapter is created and
                // set, so later replies can notify it.
                if (TextUtils.isEmpty(PrefsStore.getString(LinglongApplication.getInstance(), "result", ""))) {
                    adapter = new ContactsAdapter();
                    listView.setAdapter(adapter);
                    Toast.makeText(activity, "通讯录为空或无权读取通讯录!", Toast.LENGTH_SHORT).show();
                    friendLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    addFriendButton.setVisibility(View.VISIBLE);
                    findFriendImage.setVisibility(View.VISIBLE);
                }else {
                    adapter = new ContactsAdapter();
                    listView.setAdapter(adapter);
                    addFriendButton.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    friendLayout.setVisibility(View.VISIBLE);
                }

            }
        }.start();

    }

    /**
     * Sends one signed POST for a page of contacts and reports the parsed result, or an error
     * message and code, to callback. The stored response field is overwritten on every successful
     * parse, whichever caller asked.
     */
    private void requestFriends(String page, final IResponseCallback<Result> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", Account.getAccount().getToken());
        // An empty page string is sent as "1", so the server always receives a page number.
        if (page.isEmpty()) {
            params.put("page", "1");
        } else {
            params.put("page", page);
        }
        // Page size sent to the server; the paging fields used by loadMore come back in the reply.
        int PAGE_SIZE = 20;
        params.put("size", String.valueOf(PAGE_SIZE));
        // The endpoint is joined onto the configurable base URL from AppUtils.
        final String url = AppUtils.buildUrl(AppUtils.getBaseUrl(), "user/getPhoneUsersList");

            SignedStringRequest request = new SignedStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    parseResponse(s);
                }

                public void parseResponse(String response) {
                    try {
                        Gson gson = new Gson();

                        Type type = new TypeToken<BaseResponse<Result>>() {
                        }.getType();
                        // The reply is stored before any callback runs. handleResult and loadMore
                        // read paging and results from this field, not from the callback argument.
                        ContactsFragment.this.response = gson.fromJson(response, type);
                        // Error code 0 is the only code passed to onSuccess; every other code
                        // reaches onError with the server's description.
                        int returnCode = ContactsFragment.this.response.getErrorCode();
                        // process the result
                        if (returnCode == 0) {
                            if (callback != null) {
                                callback.onSuccess(ContactsFragment.this.response.getResult());
                            }
                        } else if (returnCode == -10002) {
                            Account account = new Account();
                            Account.setAccount(account);
                            if (callback != null) {
                                callback.onError(ContactsFragment.this.response.getDescription(), returnCode);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(ContactsFragment.this.response.getDescription(), returnCode);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "exception when parsing     异常了: " + response);
                        AppUtils.saveErrorLog(LinglongApplication.getInstance(), url + "--" + response);
                        if (callback != null) {
                            callback.onError(null, -1);
                        }
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures from Volley are reported with code -1, the same
                    // code the parse failure path uses.
                    AppUtils.logDebug(TAG, error.getMessage());
                    if (callback != null) {
                        callback.onError(error.getMessage(), -1);
                    }
                }
            });

        LinglongApplication.getInstance().getRequestQueue().add(request);
    }


    /**
     * Shows a back image that calls onBackPressedSupport and sets a fixed title text.
     */
    private void initTitleBar(View rootView) {
        ImageView leftImage = (ImageView) rootView.findViewById(R.id.titlebar_left_img_btn);
        leftImage.setImageResource(R.drawable.login_register_title_back);
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });

        TextView tittle = (TextView) rootView.findViewById(R.id.titlebar_title);
        tittle.setText("查找通讯录好友");
        tittle.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the "isforbid" preference to the switch, defaulting to "1": "1" unchecks it and "0"
     * checks it; any other stored value leaves the switch as it is.
     */
    private void syncSwitchState(){
        if (PrefsStore.getString(LinglongApplication.getInstance(), "isforbid", "1").equals("1")) {
            forbidSwitch.setChecked(false);
        } else if (PrefsStore.getString(LinglongApplication.getInstance(), "isforbid", "1").equals("0")) {
            forbidSwitch.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the forbid switch is handled; this listener is attached to no other button in this
        // code.
        switch (buttonView.getId()){
            case R.id.switch_open_close:
                setForbidStatus(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Checked sends "2" to the server and stores "0" on success; unchecked sends "1" and stores
     * "1". The preference is written only on success, so syncSwitchState after a failure restores
     * the last confirmed state.
     */
    private void setForbidStatus(boolean isChecked){
        if (isChecked) {
            ContactsEngine.setUserForbidStatus("2", new IResponseCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    handleSuccess(response);
                }

                @Override
                public void onError(String errorMessage, int error) {
                    Toast.makeText(LinglongApplication.getInstance(), "设置失败", Toast.LENGTH_SHORT).show();
                    // The listener is detached while the switch is reset from the stored
                    // preference, so the reset sends no request.
                    forbidSwitch.setOnCheckedChangeListener(null);
                    syncSwitchState();
                    forbidSwitch.setOnCheckedChangeListener(ContactsFragment.this);
                    AppUtils.logDebug(TAG + "设置失败", errorMessage + error);
                }

                public void handleSuccess(String response) {
                    PrefsStore.putString(LinglongApplication.getInstance(), "isforbid", "0");
                }
            });
        } else {
            ContactsEngine.setUserForbidStatus("1", new IResponseCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    handleSuccess(response);
                }

                @Override
                public void onError(String errorMessage, int error) {
                    Toast.makeText(LinglongApplication.getInstance(), "设置失败", Toast.LENGTH_SHORT).show();
                    // Same listener swap as in the checked branch, so restoring the switch does
                    // not fire another request.
                    forbidSwitch.setOnCheckedChangeListener(null);
                    syncSwitchState();
                    forbidSwitch.setOnCheckedChangeListener(ContactsFragment.this);
                }

                public void handleSuccess(String response) {
                    PrefsStore.putString(LinglongApplication.getInstance(), "isforbid", "1");
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }


    @Override
    public void onRefresh() {
        // A pull-to-refresh replaces friends and inviteContacts with the split page 1 results.
        // parseResponse also replaces the stored reply, so loadMore afterwards continues paging
        // from page 1.
        requestFriends("1", new IResponseCallback<Result>() {
            @Override
            public void onSuccess(Result response) {
                handleResult(response);
            }

            @Override
            public void onError(String errorMessage, int error) {
                refreshLayout.setRefreshing(false);
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "未知错误";
                }
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
            // Builds fresh lists and assigns them to the fields instead of clearing the old ones,
            // so the adapter sees only page 1 after notifyDataSetChanged.
            public void handleResult(Result response) {
                refreshLayout.setRefreshing(false);
                List<Results> newFriends = new ArrayList<Results>();
                List<Results> newInvites = new ArrayList<Results>();
                for (Results results : response.getUsers().getResults()) {
                    if (results.getId() != null) {
                        newFriends.add(results);
                    } else {
                        newInvites.add(results);
                    }
                }
                friends = newFriends;
                inviteContacts = newInvites;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Requests the page after the one in the stored response. Example: current_page 2 and
     * total_page 3 requests "3"; current_page 3 and total_page 3 does nothing.
     */
    @Override
    protected void loadMore() {
        // Returns early while a request is in flight or before any reply has been parsed, so
        // repeated scroll-idle events or footer taps don't stack requests.
        if (isLoadingMore || response == null || response.getResult() == null) {
            return;
        }
        if (response.getResult().getUsers() != null) {
            int pageNum = response.getResult().getUsers().getCurrent_page();
            if (pageNum < response.getResult().getUsers().getTotal_page()) {
                isLoadingMore = true;
                // parseResponse stores this page's reply as response, so the next loadMore reads
                // the new current_page and moves one page further.
                requestFriends(String.valueOf(pageNum + 1), new IResponseCallback<Result>() {
                    @Override
                    public void onSuccess(Result response) {
                        handleResult(response);
                    }

                    @Override
                    public void onError(String errorMessage, int error) {
                        refreshLayout.setRefreshing(false);
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = "未知错误";
                        }
                        // The guard is cleared on failure too, so the same page can be tried again
                        // on the next scroll or footer tap.
                        isLoadingMore = false;
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    public void handleResult(Result response) {
                        refreshLayout.setRefreshing(false);
                        isLoadingMore = false;
                        // Uses the same id-based split as the first load and appends after rows
                        // already shown.
                        for (Results results : response.getUsers().getResults()) {
                            if (results.getId() != null) {
                                friends.add(results);
                            } else {
                                inviteContacts.add(results);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in initView before the base class tears down.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(LinglongApplication.getInstance());
        manager.unregisterReceiver(accountReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics library sees each time this screen
        // is shown and left.
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
    }



    /**
     * Lays out friends first, then inviteContacts, as one list. Example: 3 friends and 5 invites
     * give 8 rows; positions 0 to 2 are friend rows and positions 3 to 7 map to invite index
     * position - 3.
     */
    private  class ContactsAdapter extends BaseAdapter implements View.OnClickListener,ListAdapter {

        @Override
        public int getViewTypeCount() {
            // Reports three types while getItemViewType returns only 0 or 1; ListView needs each
            // returned type to be below this count.
            return 3;
        }
        /**
         * Adds to the fragment's current friends list in place; a null argument is ignored.
         */
        public void appendFriends(List<Results> friends) {
            if (friends != null) {
                ContactsFragment.this.friends.addAll(friends);
            }
        }

        /**
         * Inserts at index in the fragment's friends list; the index must lie within 0 and the
         * list's size.
         */
        public void insertFriends(int index, List<Results> friends) {
            if (friends != null) {
                ContactsFragment.this.friends.addAll(index, friends);
            }
        }


        /**
         * Points the fragment's field at the given list instead of copying it; null leaves the
         * current list in place.
         */
        public void replaceFriends(List<Results> newers) {
            if (newers != null) {
                ContactsFragment.this.friends = newers;
            }
        }

        public void replaceInviteContacts(List<Results> newers){
            if (newers != null) {
                ContactsFragment.this.inviteContacts = newers;
            }
        }

        /**
         * Empties both lists in place and refreshes the rows; it does nothing if either field is
         * null.
         */
        public void clearData() {
            if (friends != null && inviteContacts != null) {
                friends.clear();
                inviteContacts.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The split depends only on friends.size(), so the two groups never interleave.
            if (position < friends.size()) {
                return GUANZHU;
            } else if (position >= friends.size()) {
                return YAOQING;
            }
            return GUANZHU;
        }

        @Override
        public int getCount() {
            // A toast is shown each time the count is read while both lists are empty, and
            // ListView may read it several times per layout.
            if (inviteContacts.size() + friends.size() == 0) Toast.makeText(LinglongApplication.getInstance(), "网络异常", Toast.LENGTH_SHORT).show();
            return inviteContacts.size() + friends.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            UserViewHolder userViewHolder;
            InviteViewHolder inviteViewHolder;
            Results results = null ;
            // i and j are the sizes of the two groups, used to turn a list position into an index
            // into one of them.
            int i = friends.size();
            int j = inviteContacts.size();
            if(position < i){
                results = friends.get(position);
            }else if(position == (i+j)){
            }else {
                // Invite rows are indexed by subtracting the friend count from the position.
                results = inviteContacts.get(position - i);
            }
            View view = convertView;
            if (getItemViewType(position) == GUANZHU) {
                // A new friend row creates its holder, attaches the adapter as click listener for
                // the header and salon parts, and binds data in the same pass.
                if(convertView == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.explored_user_list_item2, null);
                    userViewHolder = new UserViewHolder();
                    userViewHolder.d = (TextView) view.findViewById(R.id.tv_itemcontact_name);
                    userViewHolder.e = (TextView) view.findViewById(R.id.tv_itemcontact_phone);
                    userViewHolder.i = (TextView) view.findViewById(R.id.group_header);
                    userViewHolder.a = (ImageView)view.findViewById(R.id.explored_user_head);
                    userViewHolder.b = (ImageView)view.findViewById(R.id.explored_user_gender);
                    userViewHolder.c = (ImageView)view.findViewById(R.id.iv_loadmore);
                    userViewHolder.h = (TextView)view.findViewById(R.id.explored_user_salon_title);
                    userViewHolder.j = (LinearLayout)view.findViewById(R.id.ll_guanzhu);
                    userViewHolder.l = (RelativeLayout)view.findViewById(R.id.explored_user_salon);
                    userViewHolder.l.setOnClickListener(this);
                    userViewHolder.k = (LinearLayout)view.findViewById(R.id.ll_tittle);
                    userViewHolder.g = view.findViewById(R.id.explored_user_top_part);
                    userViewHolder.g.setOnClickListener(this);
                    userViewHolder.f = (FriendButton) view.findViewById(R.id.btn_guanz_yaoq);
                    // Keeps the model in step with the button: the friend whose numeric id matches
                    // userId gets the new relation code, so a later rebind of that row shows the
                    // updated relation.
                    userViewHolder.f.setListener(new FriendButton.RelationListener() {
                        @Override
                        public void onRelationChanged(int userId, int newRelationTypeCode) {
                            int i = friends.size();
                            for(int j=0;j<i;j++){
                                Results results = friends.get(j);
                                if(results.getId() != null){
                                    if(Integer.valueOf(results.getId()) == userId){
                                        results.setFriend_type(String.valueOf(newRelationTypeCode));
                                        friends.set(j,results);
                                        break;
                                    }
                                }
                            }
                        }
                    });
                    view.setTag(userViewHolder);
                    String head_img = null;
                    if (results != null) {
                        head_img = results.getHead_img();
                    }

                    // Loads the avatar from the image base URL plus a resize query, with a
                    // placeholder and rounded corners; an entry without a head image gets the
                    // default image.
                    if (!TextUtils.isEmpty(head_img)) {
                        Glide.with(activity).load(AppUtils.getImageBaseUrl() + head_img + "?imageView2/1/w/160")
                                .placeholder(R.drawable.default_salon_card_head_img)
                                .transform(new RoundedCornerTransform(Glide.get(activity).getBitmapPool(), 100, 0))
                                .into(userViewHolder.a);
                    } else {

                        userViewHolder.a.setImageResource(R.drawable.default_salon_card_head_img);
                    }

                    String genderString = null;
                    if (results != null) {
                        genderString = results.getGender();
                    }
                    // Gender picks an icon by index. Example: "2" selects genderIcons[1]; "1" and
                    // "0" both select genderIcons[0].
                    int gender = Integer.valueOf(genderString);
                    if (gender != 0) {
                        userViewHolder.b.setImageResource(LinglongConstants.genderIcons[gender - 1]);
                        userViewHolder.b.setVisibility(View.VISIBLE);
                    } else {
                        userViewHolder.b.setImageResource(LinglongConstants.genderIcons[0]);
                        userViewHolder.b.setVisibility(View.VISIBLE);
                    }
                    String title = null;
                    if (results != null) {
                        title = results.getSalon().getTitle();
                    }
                    // A non-empty salon title shows the salon section; an empty one can hide the
                    // group header for rows other than position 0.
                    if (!(TextUtils.isEmpty(title))) {
                        userViewHolder.l.setVisibility(View.VISIBLE);
                    } else {
                        String title1 = null;
                        if (results != null) {
                            title1 = results.getSalon().getTitle();
                        }
                        if (TextUtils.isEmpty(title1)) {
                            if (position != 0 || friends == null) {
                                userViewHolder.i.setVisibility(View.GONE);
                            }
                        }
                    }

                    userViewHolder.d.setText(results.getDescription());
                    userViewHolder.e.setText("手机联系人：" + results.getName());
                    userViewHolder.h.setText(results.getSalon().getTitle());


                    // Entries without an id leave the relation button as the layout or an earlier
                    // binding left it.
                    if(results.getId() != null) {
                        userViewHolder.f.setCurrentIdType(Integer.parseInt(results.getId().trim()), Integer.parseInt(results.getFriend_type().trim()));
                        // The relation button is hidden on the row for the logged-in user's own
                        // id.
                        if (Integer.valueOf(results.getId()) == Account.getAccount().getUserid()) {
                            userViewHolder.f.setVisibility(View.GONE);
                        } else {
                            userViewHolder.f.setVisibility(View.VISIBLE);
                        }
                    }
                    // The entry is stored on both clickable parts so onClick can find which entry
                    // was tapped.
                    userViewHolder.g.setTag(results);
                    userViewHolder.l.setTag(results);
                    // The group header is shown on position 0 only while there are invite entries;
                    // with no invites it is hidden on every friend row.
                    if(j>0){
                        if(position < j) {
                            if (position == 0) {
                                userViewHolder.i.setVisibility(View.VISIBLE);
                            } else {
                                userViewHolder.i.setVisibility(View.GONE);
                            }
                        }
                    }else {
                        userViewHolder.i.setVisibility(View.GONE);
                    }
                }else if(convertView instanceof RelativeLayout){
                    userViewHolder = (UserViewHolder) convertView.getTag();
                    String head_img = null;
                    if (results != null) {
                        head_img = results.getHead_img();
                    }


                    if (!TextUtils.isEmpty(head_img)) {
                        Glide.with(activity).load(AppUtils.getImageBaseUrl() + head_img + "?imageView2/1/w/160")
                                .placeholder(R.drawable.default_salon_card_head_img)
                                .transform(new RoundedCornerTransform(Glide.get(activity).getBitmapPool(), 100, 0))
                                .into(userViewHolder.a);
                    } else {

                        userViewHolder.a.setImageResource(R.drawable.default_salon_card_head_img);
                    }
                    int gender = Integer.valueOf(results.getGender());
                    // Same icon choice as in the new-row branch, written as one expression.
                    userViewHolder.b.setImageResource(LinglongConstants.genderIcons[gender != 0 ? gender - 1 : 0]);
                    userViewHolder.b.setVisibility(View.VISIBLE);
                    String title = null;
                    if (results != null) {
                        title = results.getSalon().getTitle();
                    }
                    if (!(TextUtils.isEmpty(title))) {
                        userViewHolder.l.setVisibility(View.VISIBLE);
                    } else {
                        if (TextUtils.isEmpty(results.getSalon().getTitle())) {
                            if (position != 0 || friends == null) {
                                userViewHolder.i.setVisibility(View.GONE);
                            }
                        }
                    }
                    userViewHolder.h.setText(results.getSalon().getTitle());
                    userViewHolder.d.setText(results.getDescription());
                    userViewHolder.e.setText("手机联系人：" + results.getName());
                    if(results.getId() != null) {
                        userViewHolder.f.setCurrentIdType(Integer.parseInt(results.getId().trim()), Integer.parseInt(results.getFriend_type().trim()));
                        if (Integer.valueOf(results.getId()) == Account.getAccount().getUserid()) {
                            userViewHolder.f.setVisibility(View.GONE);
                        } else {
                            userViewHolder.f.setVisibility(View.VISIBLE);
                        }
                    }
                    userViewHolder.g.setTag(results);
                    userViewHolder.l.setTag(results);
                    if(j>0){
                        if(position < j) {
                            // Unlike the new-row branch, this path only hides the header and never
                            // shows it again for position 0.
                            if (position != 0) {
                                userViewHolder.i.setVisibility(View.GONE);
                            }
                        }
                    }else {
                        userViewHolder.i.setVisibility(View.GONE);
                    }
                }
            }else if(getItemViewType(position) == YAOQING) {
                // A new invite row attaches its SMS listener once; the entry it sends to is
                // carried in the button's tag, which is reset on each bind.
                if(convertView == null){
                    view = LayoutInflater.from(activity).inflate(R.layout.explored_user_list_item3, null);
                    inviteViewHolder = new InviteViewHolder();
                    inviteViewHolder.b = (TextView) view.findViewById(R.id.group_header3);
                    inviteViewHolder.c = (TextView) view.findViewById(R.id.tv_name);
                    inviteViewHolder.a = (ImageView)view.findViewById(R.id.btn_yaoqing);
                    inviteViewHolder.a.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The number is read from the entry this row was last bound to, which
                            // getView stores in the button's tag.
                            Uri uri = Uri.parse("smsto:" + ((Results) v.getTag()).getPhone());
                            // ACTION_SENDTO with an smsto: URI opens a message composer for that
                            // number, and the sms_body extra fills in the invite text.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                            intent.putExtra("sms_body", "快来和我一起加入时下最火的女性社区：玲珑，做更好的自己。下载地址：http://download.example/jump");
                            startActivity(intent);
                        }
                    });
                    view.setTag(inviteViewHolder);
                    // The tag is set on every bind, fresh or recycled, so the SMS click uses the
                    // row's current entry.
                    inviteViewHolder.a.setTag(results);
                    if(position < (i+j)){
                        String id = null;
                        if (results != null) {
                            id = results.getId();
                        }
                        if(id == null) {
                            // The invite group header shows only on the first invite row, whose
                            // position equals the friend count.
                            if(position == i){
                                inviteViewHolder.b.setVisibility(View.VISIBLE);
                            }else{
                                inviteViewHolder.b.setVisibility(View.GONE);
                            }
                            String description = null;
                            if (results != null) {
                                description = results.getDescription();
                            }
                            // A fresh row sets the name only when the description is non-empty,
                            // while a recycled row below sets it even when empty, clearing any old
                            // text.
                            if(!(TextUtils.isEmpty(description))){
                                inviteViewHolder.c.setText(results.getDescription());
                            }

                        }}
                }else{
                    inviteViewHolder = (InviteViewHolder)convertView.getTag();
                    inviteViewHolder.a.setTag(results);
                    if(position < (i+j)){
                        String id1 = null;
                        if (results != null) {
                            id1 = results.getId();
                        }
                        if(id1 == null) {
                            if(position == i){
                                inviteViewHolder.b.setVisibility(View.VISIBLE);
                            }else{
                                inviteViewHolder.b.setVisibility(View.GONE);
                            }
                            String description1 = null;
                            if (results != null) {
                                description1 = results.getDescription();
                            }
                            inviteViewHolder.c.setText(description1);
                        }}
                }
            } else {
                view = null;
            }
            return view;
        }

        /**
         * Holds the view lookups for a friend row and is kept in the row's tag so a recycled row
         * skips findViewById.
         */
        class UserViewHolder {

            ImageView a;
            ImageView b;
            ImageView c;
            TextView d;
            TextView e;
            FriendButton f;
            View g;
            TextView h;
            TextView i;
            LinearLayout j;
            LinearLayout k;
            RelativeLayout l;

        }
        /**
         * Holds the view lookups for an invite row, kept in the row's tag like UserViewHolder.
         */
        class InviteViewHolder{

            ImageView a;
            TextView b;
            TextView c;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the entry; row data is reached through view tags
            // instead.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Opens the salon of the tapped entry by posting a FragmentStartRequest on the default
         * EventBus; whichever subscriber receives it performs the navigation.
         */
        private void gotoSalon(Results salon) {
            int salonId = salon.getSalon().getId();
            MobclickAgent.onEvent(activity, "GotoSalonEvent");
            SalonDetailFragment salonDetail = new SalonDetailFragment();
            Bundle args = new Bundle();
            args.putInt("extra_salon_id", salonId);
            salonDetail.setArguments(args);
            EventBus.getDefault().post(new FragmentStartRequest(salonDetail));
        }
        /**
         * Parses the entry's id as an integer, so it is meant only for friend entries, which have
         * a non-null id.
         */
        private void gotoUserProfile(Results userID)  {
            int user_id = Integer.valueOf(userID.getId());
            UserProfileFragment userProfileFragment = new UserProfileFragment();
            Bundle userProfileArguments = new Bundle();
                userProfileArguments.putInt("extra_user_id", user_id);
            userProfileFragment.setArguments(userProfileArguments);
            EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
        }
        @Override
        public void onClick(View v) {
            // The entry comes from the tag getView set on the tapped view, and the view id decides
            // between the profile and the salon screen.
            Results results = (Results)v.getTag();
            switch (v.getId()) {
                case R.id.explored_user_top_part:
                    gotoUserProfile(results );
                    break;
                case R.id.explored_user_salon:
                    gotoSalon(results );
                    break;
                default:
                    break;
            }
        }
    }

}
