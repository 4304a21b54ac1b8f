/*
 * Base for the app's fragments. It inflates the subclass's layout inside the swipe-back container,
 * then calls initView. When getListView returns a list, it wires a scroll listener that pauses
 * Glide while scrolling and calls loadMore at the bottom while getPage reports more pages.
 * Requests sent through sendRequest stay pending until onResponse removes them and routes them to
 * onRequestSuccess or onRequestFailed, and onDestroy cancels any left. It also owns one progress
 * dialog and reports page start and end to Umeng in onResume and onPause.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.OnApiDataReceivedCallback;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Page;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends me.yokeyword.fragmentation_swipeback.SwipeBackFragment implements OnApiDataReceivedCallback, DataActionListener {
    public String tag = getClass().getSimpleName() + ",hashcode=" + hashCode();
    protected Activity activity;

    protected Handler handler = new Handler();

    private Request request;
    private final List<Request> requests = new ArrayList<>();
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    @android.support.annotation.Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = null;
        // A zero layout id means nothing is inflated, and null is handed to attachToSwipeBack.
        if (getLayoutId() != 0) {
            layout = inflater.inflate(getLayoutId(), null, false);
        }

        return attachToSwipeBack(layout);
    }

    @Override
    public void onViewCreated(View layout, @android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(layout, savedInstanceState);
        // 让 initView() 在 onCreateView 之后执行
        initView(getView());

        // Runs after initView, so a subclass can set up its list there before getListView is read.
        setupScrollListener();
    }

    private boolean isListAtBottom;

    private void setupScrollListener() {
        if (getListView() != null) {
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // On API 17 and above, a destroyed host ends the callback here, skipping
                        // both the Glide resume and the load-more check.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
                                return;
                        com.bumptech.glide.Glide.with(activity).resumeRequests();
                    } else {
                        com.bumptech.glide.Glide.with(activity).pauseRequests();
                    }

                    // More is loaded only when the list is idle at the bottom and current_page <
                    // total_page. For example, page 2 of 5 loads more and page 5 of 5 does not.
                    if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isListAtBottom && getPage() != null) {
                        if (getPage().getCurrent_page() < getPage().getTotal_page()) {
                            loadMore();
                        }
                    }
                }

                public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                    // True one row before the real end: with 20 items, first 15 and 4 visible, 15
                    // + 4 = 19 >= 19. An empty list (i3 == 0) never counts.
                    isListAtBottom = (i3 > 0 && (i + i2 >= i3 - 1));
                }
            });
        }
    }

    protected ListView getListView() {
        return null;
    }

    protected Page getPage() {
        return null;
    }

    protected void initView(View layout) {

    }

    protected void loadMore() {

    }

    @Override
    public final void onResponse(Request request) {
        // Removed before the destroyed check, so a dropped response still leaves the pending list.
        requests.remove(request);

        // 宿主 Activity 已销毁时不再分发结果
        FragmentActivity activity = (FragmentActivity) this.activity;
        // Below API 17 isDestroyed is unavailable, so results are dispatched without the check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && (activity == null || activity.isDestroyed())) {
            return;
        }
        boolean success = request.isSuccess();
        if (success) {
            onRequestSuccess(request);
        } else {
            onRequestFailed(request);
        }
    }

    protected void onRequestSuccess(Request request) {
    }

    protected void onRequestFailed(Request request) {
    }

    protected int getLayoutId() {
        return 0;
    }

    /**
     * The token is added only for a valid account. Every pending request is kept, so onDestroy
     * cancels all of them.
     */
    public void sendRequest(ApiType api, RequestParams params) {
        Account me = Account.getAccount();
        // When the account is valid, params must not be null, because the token is put into it.
        if (Account.isValidAccount(me)) {
            params.put("token", me.getToken());
        }

        // The field keeps only the latest request, while the list keeps every pending one.
        request = new Request();
        request.setApi(api);
        request.setParams(params);
        requests.add(request);
        request.executeNetworkApi(this);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onDataCleared() {
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the base teardown runs. Pending callbacks are then
        // cancelled and the list is emptied.
        dismissProgress();
        super.onDestroy();
        for (Request r : requests) {
            r.cancelCallback();
        }
        requests.clear();
    }

    @Override
    public boolean onBackPressedSupport() {
        pop();
        return true;
    }


    /***弹出进度框*/
    public void showProgress() {
        showProgress("");
    }

    public void showProgress(String text) {
        // Keeps at most one dialog: a showing one is dismissed before the new one takes the field.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage(text);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog, but a touch outside cannot.
        progressDialog.setCancelable(true);

        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /***关闭进度框*/
    public void dismissProgress() {
        try {
            // A dialog that is not showing stays in the field, and any exception from dismiss is
            // logged.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计
        com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same simple class name as onPageStart, so each page start has a matching end.
        com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getSimpleName());

    }

    protected void postEvent(me.yokeyword.fragmentation.SupportFragment fragment) {
        // Starting the fragment is left to whatever subscribes to FragmentStartRequest on the
        // default bus. The flag overload passes its flag along.
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    protected void postEvent(me.yokeyword.fragmentation.SupportFragment fragment, int flag) {
        EventBus.getDefault().post(new FragmentStartRequest(fragment, flag));
    }

    protected void navigateTo(me.yokeyword.fragmentation.SupportFragment fragment) {
        start(fragment);
    }

}
