/*
 * Serves as the shared parent of the app's screens. onCreate sets the layout, wires an optional
 * title bar, then calls the subclass hooks initView and initData in that order, and may register a
 * receiver that closes the screen on broadcast. Requests go out through sendRequest with this
 * activity as callback, and the final onResponse dismisses any progress dialog before routing to
 * onRequestSuccess or onRequestFailed. Touch dispatch hides the soft keyboard when a release lands
 * outside the focused EditText, and finish and onDestroy tidy up the keyboard, the dialog and the
 * receiver.
 */
package com.veldefen.linglong;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.EM.Dispatcher;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.OnApiDataReceivedCallback;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.model.Account;
import com.umeng.analytics.MobclickAgent;
import com.youzan.sdk.YouzanSDK;

import me.yokeyword.fragmentation.SupportActivity;

public abstract class BaseActivity extends SupportActivity implements OnApiDataReceivedCallback {
    /**
     * Identifies this instance in logs by joining the runtime subclass name with its identity
     * hash, so two instances of one screen stay distinguishable.
     */
    public String tag = getClass().getSimpleName() + ",hashcode=" + hashCode();
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity.
     */
    protected Handler handler = new Handler();
    /**
     * Broadcast action that closes every live activity whose shouldRegisterFinishReceiver returned
     * true.
     */
    public static final String ACTIVITY_FINISH = "ACTIVITY_FINISH";
    private TextView leftText;
    private TextView rightText;
    private TextView titleText;
    private ImageView backImage;
    private View rightBox;
    /**
     * Set only by initTitleBar when the layout contains view_title_root; most title setters do
     * nothing while it is false.
     */
    private boolean hasTitleBar;
    /**
     * Gates hideSoftInput, so a subclass can turn off keyboard hiding on outside taps and on
     * finish.
     */
    private boolean softInputHideEnabled = true;
    private ProgressDialog progressDialog;
    /**
     * Stays null unless registerFinishReceiver ran; onDestroy relies on that to decide whether to
     * unregister.
     */
    private BroadcastReceiver finishReceiver;

    public boolean isSoftInputHideEnabled() {
        return softInputHideEnabled;
    }

    public void setSoftInputHideEnabled(boolean softInputHideEnabled) {
        this.softInputHideEnabled = softInputHideEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised once per process; later activities find the SDK ready and skip this.
        if (!YouzanSDK.isInitialized()) {
            YouzanSDK.init(this, "YOUZAN_APP_UA");
        }
        // A layout id of 0 skips setContentView, and the title bar lookup that follows then finds
        // no title root.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        // Runs after setContentView because it looks views up by id, and before initView so
        // subclasses can call setTitle and similar setters there.
        initTitleBar();
        initView();
        initData();
        // Opt-in: the default shouldRegisterFinishReceiver returns false, so only subclasses
        // overriding it react to ACTIVITY_FINISH.
        if (shouldRegisterFinishReceiver()) {
            registerFinishReceiver();
        }
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    protected boolean shouldRegisterFinishReceiver() {
        return false;
    }

    protected void registerFinishReceiver() {
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips an activity already finishing, so a repeated broadcast does not call
                // finish twice.
                if (!isFinishing()) {
                    BaseActivity.this.finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTIVITY_FINISH);
        registerReceiver(finishReceiver, intentFilter);
    }

    public void onRequestFailed(Request request) {
    }

    public int getLayoutId() {
        return 0;
    }

    public abstract void initView();

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception from the account or notifier path is printed and swallowed so the resume
        // still completes.
        try {
            if (AccountManager.getInstance().isLoggedIn()) {
                Dispatcher.getInstance().getNotifier().reset();
            } else {
                // While not logged in, every resume hands this activity to AccountManager.login
                // again.
                AccountManager.getInstance().login(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void onRequestSuccess(Request request);

    @Override
    public final void onResponse(Request request) {
        dismissProgressDialog();
        if (request.isSuccess()) {
            onRequestSuccess(request);
        } else {
            onRequestFailed(request);
        }
    }

    public void initData() {

    }

    public void showProgressDialog() {
        showProgressDialogWithMessage("");
    }

    public void showProgressDialogWithMessage(String message) {
        // Only one dialog is kept: a showing one is dismissed and replaced rather than stacked.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage(message);
        // Outside touches do not close it, but setCancelable(true) still lets the back key cancel
        // it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        try {
            // A dialog that exists but is not showing keeps its reference; the field is cleared
            // only after a dismiss.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendRequest(ApiType apiType, RequestParams params) {
        // The account token is put into the params of every request before sending, so params must
        // not be null.
        params.put("token", Account.getAccount().getToken());
        Request request = new Request();
        request.setApi(apiType);
        request.setParams(params);
        // Passes this activity as the callback, so the reply arrives through onResponse.
        request.executeNetworkApi(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Checked only on release, so the keyboard hides once a tap completes; the event is
        // dispatched normally either way.
        if (ev.getAction() == MotionEvent.ACTION_UP) {

            // 调用该方法通过点击空白区域隐藏键盘，但是需要重写该Activity的dispatchTouchEvent方法
            View v = getCurrentFocus();
            if (shouldHideKeyboard(v, ev)) {
                hideSoftInput(v.getWindowToken());// 允许点击的View,把键盘关闭

            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    /**
     * Title-bar views are looked up only when view_title_root exists; otherwise they all stay null
     * and hasTitleBar stays false.
     */
    private void initTitleBar() {
        if (findViewById(R.id.view_title_root) != null) {
            hasTitleBar = true;
            titleText = (TextView) findViewById(R.id.tv_name);
            backImage = (ImageView) findViewById(R.id.iv_back);
            rightText = (TextView) findViewById(R.id.tv_right);
            leftText = (TextView) findViewById(R.id.tv_left);
            rightBox = findViewById(R.id.fl_right_box);
            if (backImage != null) {
                backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the click to NBSEventTrace before the back image closes the
                        // screen.
                        NBSEventTrace.onClickEvent(v);
                        finish();
                    }
                });
            }
        }

    }

    public void setBackVisibility(int visibility) {
        if (backImage != null) {
            backImage.setVisibility(visibility);
        }
    }

    public void setBackImageResource(int resId) {
        if (backImage != null) {
            backImage.setImageResource(resId);
        }
    }

    /**
     * Showing left text hides the back image, so the two share the left slot one at a time.
     */
    public void setLeftText(String str) {
        if (hasTitleBar) {
            leftText.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.GONE);
            leftText.setText(str);
        }
    }

    /**
     * Has no hasTitleBar check, so the layout must contain tv_left;
     * setLeftTextClickListenerIfTitled is the guarded form.
     */
    public void setLeftTextClickListener(View.OnClickListener listener) {
        leftText.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        if (hasTitleBar) {
            titleText.setText(title);
        }
    }

    public void hideTitle() {
        if (hasTitleBar) {
            titleText.setVisibility(View.GONE);
        }
    }

    public void hideBackButton() {
        if (hasTitleBar) {
            backImage.setVisibility(View.GONE);
        }
    }

    public void setLeftTextClickListenerIfTitled(View.OnClickListener listener) {
        if (hasTitleBar) {
            leftText.setOnClickListener(listener);
        }
    }

    public void setRightBoxClickListener(View.OnClickListener listener) {
        if (hasTitleBar) {
            rightBox.setOnClickListener(listener);
        }
    }

    public void setRightText(String str) {
        // Null or empty text is ignored and the right text view is left as it was.
        if (hasTitleBar && !TextUtils.isEmpty(str)) {
            rightText.setVisibility(View.VISIBLE);
            rightText.setText(str);
        }
    }

    public void setRightTextColor(int color) {
        if (hasTitleBar) {
            rightText.setTextColor(color);
        }
    }

    protected void hideSoftInput(IBinder token) {
        // Does nothing when hiding is disabled or the view has no window token.
        if (softInputHideEnabled && token != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * True only when the focused view is an EditText and the touch lies outside its window bounds.
     * Example: an EditText at (100, 200) sized 300x80 spans x 100..400 and y 200..280; a release
     * at (50, 240) is outside, so the keyboard hides, while (250, 240) keeps it. Edges count as
     * outside because the comparisons are strict.
     */
    private boolean shouldHideKeyboard(View view, MotionEvent event) {
        boolean result = false;
        // Nothing focused or a non-text view: result stays false and the keyboard is left alone.
        if (view == null || !(view instanceof EditText)) {
        } else {
            int[] leftTop = {0, 0};

            // 获取输入框当前的location位置
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                result = false;
            } else {
                result = true;
            }

        }

        return result;
    }

    @Override
    public void finish() {
        // Hides the keyboard while the focused view still has its window token, before
        // super.finish starts closing the screen.
        View v = getCurrentFocus();
        if (v != null) {
            hideSoftInput(v.getWindowToken());
        }
        super.finish();
    }

    /**
     * Starts the given screen with an explicit intent carrying no extras or flags.
     */
    public void navigateTo(Class<? extends BaseActivity> clazz) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not left attached to a destroyed
        // window.
        dismissProgressDialog();
        super.onDestroy();
        // Unregisters only a receiver this activity registered, since unregistering an unknown
        // receiver throws.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
