/*
 * Runs a login screen with two paths that both end in loginChat. In the first, attemptLogin checks
 * the two fields, hashes the password and sends it with the stored device id through UserApi. In
 * the second, WeChat authorization is started from an error dialog; it either forwards to
 * BindPhoneFragment or stores the returned account, fetches the profile and an upload token, and
 * logs into chat. A successful chat login opens MainLLActivity in a cleared task. A Handler built
 * with the fragment serializes progress hiding and the keyboard-driven layout shifts, and profile
 * data kept in userInfo is registered with the Youzan SDK.
 */
package com.veldefen.linglong.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.utils.NetworkUtils;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.QiniuApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.app.UpdatePasswordActivity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.QiniuToken;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.model.UserInfoForWeChat;
import com.veldefen.linglong.model.WeChatLoginResponse;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.KeyboardUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ShareLoginHelper;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.ConfirmDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class LoginFragment extends BaseFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    private EditText accountInput;
    private EditText passwordInput;
    private ScrollView loginForm;
    private View progressView;
    private View forgotPwdView;
    private View completeButton;
    private View iconView;
    private View titleView;

    /**
     * Message codes read by handler: closeProgress lets the chat error callback hide the spinner,
     * while MOVE_LAYOUT and KEYBOARD_CANCEL call shiftLayout(true) and shiftLayout(false).
     */
    private static final int closeProgress = 101;
    private static final int MOVE_LAYOUT = 102;
    private static final int KEYBOARD_CANCEL = 103;


    /**
     * Assigned only by userInfoCallback when the profile request succeeds; syncYouzanUser reads it
     * right after that assignment.
     */
    private UserInfo userInfo;

    /**
     * Built without an explicit Looper, so it runs messages on the thread that creates the
     * fragment; the keyboard listener and the chat error callback both post to it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case closeProgress:
                    showProgress(false);
                    break;
                case MOVE_LAYOUT:
                    shiftLayout(true);
                    break;
                case KEYBOARD_CANCEL:
                    shiftLayout(false);
                    break;
            }

            return false;
        }
    });


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }


    /**
     * Wires three entry points to attemptLogin (IME action, sign-in button, complete button), plus
     * the forgot-password screen and the keyboard observer that drives shiftLayout.
     */
    @Override
    protected void initView(View parent) {
        super.initView(parent);

        setupTitleBar(parent);

        // Set up the login form.
        accountInput = (EditText) parent.findViewById(R.id.account);

        passwordInput = (EditText) parent.findViewById(R.id.password);
        // The custom login action, IME_NULL (sent for a hardware Enter key) and Done all submit;
        // returning true consumes the event, and any other action falls through to default
        // handling.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

                TextView mEmailSignInButton = (TextView) parent.findViewById(R.id.sign_in_button);

        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                attemptLogin();
            }
        });

        loginForm = (ScrollView) parent.findViewById(R.id.login_form);
        progressView = parent.findViewById(R.id.login_progress);

        // Forgot password opens UpdatePasswordActivity and records an analytics event; it does not
        // touch the form state.
        forgotPwdView = parent.findViewById(R.id.btn_forgot_pwd);
        forgotPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                //发起忘记密码流程
                startActivity(new Intent(activity, UpdatePasswordActivity.class));
                MobclickAgent.onEvent(activity, "ForgetPasswordEvent");
            }
        });

        completeButton = parent.findViewById(R.id.btn_complete);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                attemptLogin();
            }
        });

        iconView = parent.findViewById(R.id.iv_icon);

        // Opening the keyboard schedules MOVE_LAYOUT after a delay, while closing sends
        // KEYBOARD_CANCEL at once, so the restore runs ahead of anything queued later.
        KeyboardUtils.observeKeyboard(activity, new KeyboardUtils.KeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(int height, boolean open) {
                if (open) {
                    scheduleLayoutMove(accountInput);
                } else {
                    handler.sendEmptyMessage(KEYBOARD_CANCEL);
                }
            }
        });


    }

    /**
     * Posts MOVE_LAYOUT 100 ms later, so shiftLayout(true) reads title height and forgot-password
     * bottom after that delay rather than inside the keyboard callback.
     */
    private void scheduleLayoutMove(final View inputView) {
        handler.sendEmptyMessageDelayed(MOVE_LAYOUT, 100);
    }

    /**
     * Keeps titleView for shiftLayout; the back arrow calls pop() instead of finishing the
     * activity.
     */
    private void setupTitleBar(View parent) {
        titleView = parent.findViewById(R.id.title);
        ImageView backView = (ImageView) parent.findViewById(R.id.titlebar_left_img_btn);
        backView.setImageResource(R.drawable.login_register_title_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        TextView title = (TextView) parent.findViewById(R.id.titlebar_title);
        title.setText("登录");
        title.setVisibility(View.VISIBLE);
    }


    /**
     * Trims both fields before checking them, so whitespace-only input counts as empty. The
     * account is checked first: with both fields empty, only the account toast appears and the
     * account field gets focus.
     */
    public void attemptLogin() {

        // Store values at the time of the login attempt.
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check that both fields are filled in.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(activity, "手机号或邮箱不能为空", Toast.LENGTH_SHORT).show();

            focusView = accountInput;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT).show();
            focusView = passwordInput;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Hide the keyboard, show a progress spinner and send the login request.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = activity.getCurrentFocus();
            // Only hiding the keyboard sits inside this check; the request is sent either way.
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            showProgress(true);
            // The device id is read from the stored "uuid" preference and sent along with the
            // credentials.
            String deviceid = PrefsStore.getString(activity, "uuid", "");


            // Only the digest from AppUtils.md5 of the trimmed password is passed on; the plain
            // text stays in this method.
            String textMD5 = AppUtils.md5(password);
            requestLogin(account, textMD5, deviceid);

        }
    }

    /**
     * On success the spinner stays up, because loginChat hides it on each of its failure paths and
     * on success. On error the spinner is hidden and the server message is shown.
     */
    private void requestLogin(String account, String textMD5, String deviceid) {
        UserApi.doLogin(account, textMD5, deviceid, new IResponseCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                onAccountResult(account);
            }

            @Override
            public void onError(String msg, int errorCode) {
                showProgress(false);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

                // Only error code -10010 opens the dialog; confirming it starts WeChat
                // authorization through setupScrollListener, and cancelling does nothing further.
                if (errorCode == -10010) {
                    ConfirmDialog.showConfirm(activity, "你的手机还没设置密码", "取消", "改用微信登录", new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            setupScrollListener();
                        }
                    });
                }

            }

            public void onAccountResult(Account account) {
                // The chat user name is "linglong_" plus the numeric user id, e.g. user id 42
                // gives "linglong_42", with a fixed password for every account.
                loginChat("linglong_" + account.getUserid(), "<im-password>");
            }
        });
    }

    /**
     * Records the click, then authorizes with WeChat. Both result callbacks dismiss progress and
     * record a login_status event tagged source "wechat"; success hands the response to
     * handleWeChatLogin, and failure only shows the error text.
     */
    public void setupScrollListener() {
        UserLogManager.getInstance().record("loginwechat_click", null);

        ShareLoginHelper.getInstance(activity).authorize(activity, SHARE_MEDIA.WEIXIN, new ShareLoginHelper.ShareLoginCallback() {
            @Override
            public void onLoginResponse(WeChatLoginResponse loginResponse) {
                dismissProgress();
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("status", "success");
                eventMap.put("source", "wechat");
                UserLogManager.getInstance().record("login_status", eventMap);
                handleWeChatLogin(loginResponse);
            }

            @Override
            public void onLoginError(String errorMsg, int errorCode) {
                dismissProgress();
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("status", "fail");
                eventMap.put("source", "wechat");
                UserLogManager.getInstance().record("login_status", eventMap);
                ToastUtils.showShort(errorMsg);
            }

            @Override
            public void onWeChatUserInfo(UserInfoForWeChat userInfo) {

            }
        }, 2);
    }


    /**
     * Both branches store "weixin_" plus the user id in prefs and build an Account from the
     * response. userid must be a decimal string, since Integer.parseInt throws
     * NumberFormatException otherwise, and status must be non-null for equals.
     */
    private void handleWeChatLogin(WeChatLoginResponse loginResponse) {
        // Status "0" installs the account without a validity check and posts a
        // FragmentStartRequest for BindPhoneFragment on the default EventBus; no chat login
        // happens on this branch.
        if (loginResponse.status.equals("0")) {
            PrefsStore.putString(LinglongApplication.getInstance(), "pref_account_user_account", "weixin_" + loginResponse.userid);
            Account account = new Account();
            account.setUserid(Integer.parseInt(loginResponse.userid));
            account.setToken(loginResponse.token);
            account.setOpenid(loginResponse.openid);
            account.setUuid(loginResponse.uuid);

            Account.setAccount(account);

            BindPhoneFragment fragment = new BindPhoneFragment();
            FragmentStartRequest request = new FragmentStartRequest(fragment);
            EventBus.getDefault().post(request);
        } else {
            PrefsStore.putString(LinglongApplication.getInstance(), "pref_account_user_account", "weixin_" + loginResponse.userid);
            Account account = new Account();
            account.setUserid(Integer.parseInt(loginResponse.userid));
            account.setToken(loginResponse.token);
            account.setOpenid(loginResponse.openid);
            account.setUuid(loginResponse.uuid);

            // The profile fetch, token fetch and chat login run only for a valid account.
            if (Account.isValidAccount(account)) {
                Account.setAccount(account);
                UserApi.getMyInfo(userInfoCallback);
                //拿七牛token
                fetchQiniuToken();

                String userName = "linglong_" + Account.getAccount().getUserid();
                String password = "<im-password>";
                loginChat(userName, password);
            } else {
                ToastUtils.showShort(getString(R.string.Login_failed));
            }
        }
    }


    /**
     * Static, so it reads no fragment state and can be called without an instance; it only issues
     * the token request through QiniuApi.
     */
    public static void fetchQiniuToken() {
        QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
            @Override
            public void onSuccess(QiniuToken data) {
                handleToken(data);
            }

            @Override
            public void onError(String msg, int errorCode) {
            }

            public void handleToken(QiniuToken token) {
            }
        });
    }

    /**
     * Success stores the profile and syncs the Youzan user. Errors show the server message, or a
     * fixed fallback when it is null.
     */
    private IResponseCallback<UserInfo> userInfoCallback = new IResponseCallback<UserInfo>() {
        @Override
        public void onSuccess(UserInfo data) {
            handleUserInfo(data);
        }

        @Override
        public void onError(String msg, int errorCode) {
            ToastUtils.showShort(msg == null ? "获取用户信息失败" : msg);
        }

        public void handleUserInfo(UserInfo info) {
            userInfo = info;

            // Profile info is copied into the account only if it has none yet and the current
            // account is valid, so existing info is never overwritten.
            if (Account.getAccount().getInfo() == null && Account.hasValidAccount()) {
                Account.getAccount().updateInfo(userInfo.getUserInfo());
            }

            syncYouzanUser();
        }
    };

    /**
     * Maps profile fields onto a YouzanUser: id, avatar, gender, tag name as nickname, phone and
     * name. Registration failure shows the SDK error message, and success does nothing further.
     */
    private void syncYouzanUser() {
        YouzanUser user = new YouzanUser();
        user.setUserId(String.valueOf(userInfo.getUserInfo().getId()));

        user.setAvatar(userInfo.getUserInfo().getHead_img());
        // A non-empty gender must be a numeric string; an empty or null one is skipped.
        String gender = userInfo.getUserInfo().getGender();
        if (!TextUtils.isEmpty(gender)) {
            user.setGender(Integer.parseInt(gender));
        }
        user.setNickName(userInfo.getUserInfo().getTag_name());
        user.setTelephone(userInfo.getUserInfo().getPhone());
        user.setUserName(userInfo.getUserInfo().getName());

        YouzanSDK.asyncRegisterUser(user, new OnRegister() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed(QueryError error) {
                Toast.makeText(activity, error.getMsg(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // Returns before touching any view when the fragment has no activity, since getResources()
        // and the toasts below need one.
        if (activity == null) {
            return;
        }
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set immediately and again in onAnimationEnd, so each view ends GONE or
            // VISIBLE to match show, whatever the alpha fade does in between.
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The spinner mirrors the form: alpha 1 and VISIBLE when show is true, alpha 0 and
            // GONE when it is false.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    // Moves the form up while the keyboard is shown and puts it back afterwards.
    private void shiftLayout(boolean shift) {
        if (shift) {
            int titleHeight = titleView.getHeight();
            int statusBarHeight = AppUtils2.getStatusBarHeight(activity);

            int forgetPwdBottom = forgotPwdView.getBottom();

            // Places the form just under the title bar. For example, a 48 px title, a 24 px status
            // bar and a 2.0 density give a top of 48 + 32 + 24 = 104 px.
            loginForm.setTop(titleHeight + AppUtils2.dpToPx(activity, 16) + statusBarHeight);

            // Keeps the complete button's left, right and height and moves it to 20 dp below the
            // forgot-password link's bottom edge.
            completeButton.layout(completeButton.getLeft(),
                    forgetPwdBottom + AppUtils2.dpToPx(activity, 20),
                    completeButton.getRight(),
                    forgetPwdBottom + completeButton.getHeight() + AppUtils2.dpToPx(activity, 20)
            );

            // A top of minus its height slides the icon out above its parent while the keyboard is
            // open.
            iconView.setTop(-iconView.getHeight());
        } else {

            loginForm.setTop(AppUtils2.dpToPx(activity, 70));

            completeButton.setTop(AppUtils2.dpToPx(activity, 110));

            iconView.setTop(iconView.getHeight() + AppUtils2.dpToPx(activity, 32));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end use the same page name in onResume and onPause; the two calls have to
        // stay paired for the page timing to be recorded.
        MobclickAgent.onPageStart("登录页");
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onRequestSuccess(Request request) {

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("登录页");
        MobclickAgent.onPause(activity);
    }

    /**
     * The last step of both the password path and the non-"0" WeChat path. It expects the spinner
     * to be showing and hides it on every outcome.
     */
    public void loginChat(final String userName, String pwd) {

        // Both early returns hide the progress view.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            showProgress(false);
            Toast.makeText(activity, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            showProgress(false);
            return;
        }

        // Inside these callbacks, UI work goes through runOnUiThread or handler rather than
        // touching views directly.
        EMChatManager.getInstance().login(userName, pwd, new EMCallBack() {

            @Override
            public void onSuccess() {
                // The activity finishes before MainLLActivity starts; it is still usable as the
                // Intent context and for startActivity in the lines below.
                activity.finish();
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("status", "success");
                eventMap.put("source", "other");
                UserLogManager.getInstance().record("login_status", eventMap);

                // ** manually load all local conversations
                AccountManager.getInstance().setCurrentUsername(userName);
                EMChatManager.getInstance().loadAllConversations();

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showProgress(false);
                        Toast.makeText(activity, R.string.login_success_toast, Toast.LENGTH_SHORT).show();
                    }
                });

                Intent intent = new Intent(activity, MainLLActivity.class);
                // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back from
                // MainLLActivity cannot return to the login screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, final String message) {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("status", "fail");
                eventMap.put("source", "other");
                UserLogManager.getInstance().record("login_status", eventMap);
                // Records a failed login_status tagged source "other", hides progress through
                // handler and shows the failure text followed by the chat server's message.
                handler.sendEmptyMessage(closeProgress);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtils.showShort(getString(R.string.Login_failed) + message);
                    }
                });
                // Replaces the account installed by the password or WeChat path with a blank
                // Account, so a failed chat login leaves no credentials behind.
                Account.setAccount(new Account());
            }
        });
    }


}
