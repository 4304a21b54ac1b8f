/*
 * Gives app fragments a shared base: it inflates the layout, runs one-time view setup, sends API
 * calls and routes their results, and shows progress dialogs. On the first onViewCreated after
 * each view is built, it wires the title bar, then the subclass initViews hook, then the ListView
 * scroll listener, in that order. requestApi keeps every pending Request in a list. onResponse
 * takes each one off that list and passes it to onSuccess or onFailure, but only while the host
 * activity is not destroyed; onDestroy cancels whatever is still pending. The host activity set in
 * onAttach is the shared context for dialogs, Glide and that liveness check.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.OnApiDataReceivedCallback;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Page;

import org.greenrobot.eventbus.EventBus;

/**
 * Base for app fragments: inflates getLayoutId(), wires a title bar if the layout has one, sends
 * API responses to onSuccess/onFailure, and drives load-more for subclasses that return a
 * ListView.
 */
public class BaseFragment2 extends me.yokeyword.fragmentation.SupportFragment implements OnApiDataReceivedCallback {

    /**
     * Joins the class's simple name with the identity hash, so log lines from two instances of the
     * same fragment class can be told apart; BaseListFragment uses it as its log tag.
     */
    public String tag = getClass().getSimpleName() + ",hashcode=" + hashCode();
    /**
     * At most one dialog is held; showProgressDialog drops a showing one before creating the next,
     * and dismissProgressDialog clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onAttach and null before that; it is the context for dialogs, Glide and the liveness
     * check in onResponse.
     */
    protected Activity activity;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    protected Handler handler = new Handler();


    /**
     * 按照Activity的生命周期回调onAttach()
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached to the container and gets no parent. A layout id of 0
        // means the fragment has no view at all.
        return getLayoutId() != 0 ? inflater.inflate(getLayoutId(), null, false) : null;
    }

    /**
     * True once the current view has been set up; onDestroyView resets it so the next view gets
     * full setup again.
     */
    private boolean initialized;

    @Override
    public void onViewCreated(View view, @android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup runs only on the first onViewCreated of each view, so listeners are not
        // registered twice.
        if (!initialized) {
            View rootView = getView();
            // The title bar is wired before initViews, so subclasses can call setTitle,
            // setRightText and the like from their initViews. The scroll listener comes last,
            // because getListView may return a view that initViews looks up.
            initTitleBar(rootView);
            initViews(rootView);
            initScrollListener();
            initialized = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after the view is torn down, so a fragment that comes back from the back stack
        // with a new view runs setup again.
        initialized = false;
    }

    /**
     * views may be available on onViewCreated callback
     */
    private void initTitleBar(View rootView) {
        // A title bar counts as present only when the layout contains view_title_root; each child
        // view is then looked up on its own and may still be null.
        if (rootView.findViewById(R.id.view_title_root) != null) {
            hasTitleBar = true;
            titleView = (TextView) rootView.findViewById(R.id.tv_name);
            backButton = (ImageView) rootView.findViewById(R.id.iv_back);
            rightText = (TextView) rootView.findViewById(R.id.tv_right);
            leftText = (TextView) rootView.findViewById(R.id.tv_left);
            rightBox = rootView.findViewById(R.id.fl_right_box);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is reported to the tracing hook first, then this fragment is
                        // popped off the fragment stack.
                        NBSEventTrace.onClickEvent(v);
                        pop();
                    }
                });
            }
        }
    }

    /**
     * Does nothing when the layout has no back button.
     */
    public void setBackVisibility(int visibility) {
        if (backButton != null) {
            backButton.setVisibility(visibility);
        }
    }

    public void setBackImageResource(int drawableId) {
        if (backButton != null) {
            backButton.setImageResource(drawableId);
        }
    }

    /**
     * Stays false when the layout has no title root; every setter guarded by it then does nothing.
     */
    private boolean hasTitleBar;
    private TextView titleView, rightText, leftText;
    private View rightBox;
    private ImageView backButton;

    /**
     * Swaps the back arrow for text: the left text becomes visible and the back button is hidden.
     */
    public void setLeftText(String text) {
        if (hasTitleBar) {
            leftText.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            leftText.setText(text);
        }
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        leftText.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        if (hasTitleBar) {
            titleView.setText(title);
        }
    }

    public void hideTitle() {
        if (hasTitleBar) {
            titleView.setVisibility(View.GONE);
        }
    }


    public void hideBack() {
        if (hasTitleBar) {
            backButton.setVisibility(View.GONE);
        }
    }


    /**
     * Works like setLeftClickListener, but does nothing when the layout has no title bar.
     */
    public void setLeftClickListenerIfTitled(View.OnClickListener listener) {
        if (hasTitleBar) {
            leftText.setOnClickListener(listener);
        }
    }

    public void setRightBoxClickListener(View.OnClickListener listener) {
        if (hasTitleBar) {
            rightBox.setOnClickListener(listener);
        }
    }

    /**
     * A null or empty string leaves the right text unchanged, so it stays hidden if it was never
     * set.
     */
    public void setRightText(String right) {
        if (hasTitleBar && !TextUtils.isEmpty(right)) {
            rightText.setVisibility(View.VISIBLE);
            rightText.setText(right);
        }
    }

    public void setRightTextColor(int color) {
        if (hasTitleBar) {
            rightText.setTextColor(color);
        }
    }

    /**
     * Subclass hook, called once per created view, after the title bar fields are filled.
     */
    protected void initViews(View rootView) {

    }

    /**
     * Recomputed on every onScroll and read only when scrolling settles to idle.
     */
    private boolean nearBottom;

    private void initScrollListener() {
        if (getListView() != null) {
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Glide image requests pause while the list moves and resume once it is idle.
                    // On API 17 and above a destroyed activity returns early, because Glide
                    // rejects a destroyed activity; that also skips the load-more check below.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
                            return;
                        com.bumptech.glide.Glide.with(activity).resumeRequests();
                    } else
                        com.bumptech.glide.Glide.with(activity).pauseRequests();

                    // More pages load only when scrolling stops near the bottom and getPage()
                    // reports current_page < total_page. A null page disables this.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (nearBottom) {
                            if (getPage() != null) {
                                if (getPage().getCurrent_page() < getPage().getTotal_page()) {
                                    onLoadMore();
                                }
                            }
                        }
                    }

                }

                /**
                 * 计算已经滑动到底部
                 */
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The list is near the bottom when the last or second-to-last item is on
                    // screen. For example, with 20 items, first visible 15 and 4 visible, 15+4=19
                    // >= 19, so this is true. An empty list never counts.
                    nearBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
                }
            });
        }
    }

    /**
     * Called when scrolling stops near the bottom and getPage reports more pages to load.
     */
    protected void onLoadMore() {

    }

    /**
     * for loading more
     */
    protected ListView getListView() {
        return null;
    }

    /**
     * Supplies current_page and total_page for the load-more check; null disables it.
     */
    protected Page getPage() {
        return null;
    }


    @Override
    public final void onResponse(Request request) {
        // The request leaves the pending list before the liveness check, so a response that
        // arrives after destruction is still removed.
        requests.remove(request);
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // isDestroyed does not exist before API 17, so there the activity always counts as alive.
        // A null activity counts as not alive.
        boolean alive = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || fragmentActivity != null && !fragmentActivity.isDestroyed();
        if (!alive)
            return;
        if (request.isSuccess())
            onSuccess(request);
        else
            onFailure(request);
    }

    /**
     * 由fragment去实现相关回调
     */
    protected void onSuccess(Request request) {

    }

    protected void onFailure(Request request) {

    }

    /**
     * 0 means no layout, so onCreateView returns no view.
     */
    protected int getLayoutId() {
        return 0;
    }

    /**
     * Holds only the most recent request; every pending one is in requests.
     */
    private Request request;
    private final java.util.List<Request> requests = new java.util.ArrayList<>();

    /**
     * params must not be null. The token is added only for a valid account. Every pending
     * request is kept, so onDestroy cancels all of them.
     */
    public void requestApi(ApiType apiType, RequestParams params) {
        // The token is written into the caller's params object itself, and only when the stored
        // account is valid.
        if (Account.isValidAccount(Account.getAccount())) {
            params.put("token", Account.getAccount().getToken());
        }
        request = new Request();
        request.setApi(apiType);
        request.setParams(params);
        // The request is listed before it runs, so onResponse can remove it even if the response
        // comes back at once.
        requests.add(request);
        request.executeNetworkApi(this);
    }


    @Override
    public void onDestroy() {
        // The dialog is dismissed first, while its window can still be valid.
        dismissProgressDialog();
        super.onDestroy();
        // Each request still pending has its callback cancelled, then the list is emptied.
        for (Request r : requests)
            r.cancelCallback();
        requests.clear();
    }


    public void showProgress() {
        // Shows the dialog with an empty message.
        showProgressDialog("");
    }

    public void showProgressDialog(String msg) {
        // Dismisses a dialog that is still showing and drops its reference, so only one is ever
        // tracked.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(activity, 0x05);
        progressDialog.setMessage(msg);
        progressDialog.setCanceledOnTouchOutside(false);
        // The back key can cancel the dialog but an outside touch cannot. A cancelled dialog stays
        // referenced until it is dismissed here or replaced by the next show.
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            ex.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        // Errors from dismiss are logged, not thrown; the reference is cleared only after a
        // successful dismiss.
        try {
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty hook for subclasses that react to changes in visibility.
     */
    public void setUserVisible(boolean isUserVisible) {
        //fragment可见性的改变
    }

    /**
     * Does not start the fragment itself: it posts a FragmentStartRequest on the default EventBus
     * for a registered subscriber to handle.
     */
    protected void postStartEvent(me.yokeyword.fragmentation.SupportFragment fragment) {
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * Same as postStartEvent, but carries a request code so the started fragment can send back a
     * result.
     */
    protected void postStartEventWithCode(me.yokeyword.fragmentation.SupportFragment fragment, int requestCode) {
        EventBus.getDefault().post(new FragmentStartRequest(fragment, requestCode));
    }

    /**
     * Starts the fragment directly on this fragment's own stack.
     */
    protected void startFragment(me.yokeyword.fragmentation.SupportFragment fragment) {
        start(fragment);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported under the class's simple name, so the analytics measure
        // time on screen per fragment class.
        com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
