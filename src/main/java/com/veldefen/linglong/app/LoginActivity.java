/*
 * Signs a user in with phone or email and a password. When the Intent has no extras, onCreate
 * redirects to LoginOrRegistActivity. Otherwise the IME action, the sign-in button and the
 * complete button all call attemptLogin. attemptLogin validates the fields, shows the progress
 * view and calls UserApi.doLogin with an MD5 digest of the password and the stored uuid. On
 * success, loginEasemob logs into the chat server with an id built from the user id and then opens
 * MainActivity in a new task. A keyboard observer feeds uiHandler, which lifts the form and icon
 * while the soft keyboard shows and puts them back when it hides.
 */
package com.veldefen.linglong.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.utils.NetworkUtils;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.KeyboardUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Runs on the main thread. closeProgress hides the progress view, MOVE_LAYOUT shifts the layout
     * for the keyboard and KEYBOARD_CANCEL restores it.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case closeProgress:
                    LoginActivity.this.showProgress(false);
                    break;
                case MOVE_LAYOUT:
                    LoginActivity.this.adjustLayoutForKeyboard(true);
                    break;
                case KEYBOARD_CANCEL:
                    LoginActivity.this.adjustLayoutForKeyboard(false);
            }

            return false;
        }
    });
    /**
     * The what codes uiHandler switches on. They must stay distinct, or one case would swallow
     * another.
     */
    private static final int closeProgress = 101;
    private static final int MOVE_LAYOUT = 102;
    private static final int KEYBOARD_CANCEL = 103;
    private EditText accountEdit;
    private EditText passwordEdit;
    private View loginProgress;
    private ScrollView loginForm;
    private TextView signInButton;
    private View titleBar;
    private View rootLayout;
    private View completeButton;
    private View iconView;
    private View forgotPwdButton;

    /**
     * Moves views directly with setTop and layout, so the new positions hold only until the views
     * are laid out again. With start true, the form's top goes below the title bar, 16 dp and the
     * status bar. The complete button goes 20 dp below the forgot-password button, and the icon
     * moves up by its own height, off the top.
     */
    private void adjustLayoutForKeyboard(boolean start) {
        if (start) {
            int titleBarHeight = this.titleBar.getHeight();
            int titleTopMargin = AppUtils2.getStatusBarHeight(this);
            int forgotPwdBottom = this.forgotPwdButton.getBottom();
            // Example: a 48 px title bar, 16 dp at density 2 (32 px) and a 24 px status bar give a
            // form top of 48 + 32 + 24 = 104 px.
            this.loginForm.setTop(titleBarHeight + AppUtils2.dpToPx(this, 16) + titleTopMargin);
            // Left and right stay as they are. Top and bottom are both offset by the same amount,
            // so the button keeps its height.
            this.completeButton.layout(this.completeButton.getLeft(), forgotPwdBottom + AppUtils2.dpToPx(this, 20), this.completeButton.getRight(), forgotPwdBottom + this.completeButton.getHeight() + AppUtils2.dpToPx(this, 20));
            this.iconView.setTop(-this.iconView.getHeight());
        } else {
            // The restore uses fixed offsets rather than saved positions: form top at 70 dp,
            // button top at 110 dp, icon top at its height plus 32 dp.
            this.loginForm.setTop(AppUtils2.dpToPx(this, 70));
            this.completeButton.setTop(AppUtils2.dpToPx(this, 110));
            this.iconView.setTop(this.iconView.getHeight() + AppUtils2.dpToPx(this, 32));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        // Without extras the user is sent to LoginOrRegistActivity and no layout is set, so every
        // view field stays null for this instance.
        if(null==extras){
            this.startActivity(new Intent(this, LoginOrRegistActivity.class));
            this.finish();
        }else {
            this.setContentView(R.layout.activity_login);
            this.initTitleBar();
            this.accountEdit = (EditText)this.findViewById(R.id.account);
            this.passwordEdit = (EditText)this.findViewById(R.id.password);
            this.passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // The action id is matched against R.id.login and the two numeric ids.
                    // Returning true consumes the action so the field takes no further default
                    // step.
                    if(id == R.id.login || id == 0 || id == 6) {
                        LoginActivity.this.attemptLogin();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            this.signInButton = (TextView)this.findViewById(R.id.sign_in_button);
            this.signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    LoginActivity.this.attemptLogin();
                }
            });
            this.loginForm = (ScrollView)this.findViewById(R.id.login_form);
            this.loginProgress = this.findViewById(R.id.login_progress);
            this.forgotPwdButton = this.findViewById(R.id.btn_forgot_pwd);
            this.forgotPwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    LoginActivity.this.startActivity(new Intent(LoginActivity.this, UpdatePasswordActivity.class));
                    MobclickAgent.onEvent(LoginActivity.this, "ForgetPasswordEvent");
                }
            });
            this.completeButton = this.findViewById(R.id.btn_complete);
            this.completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    LoginActivity.this.attemptLogin();
                }
            });
            this.rootLayout = this.findViewById(R.id.rl_root);
            this.iconView = this.findViewById(R.id.iv_icon);
            // A showing keyboard schedules the layout move; a hidden one sends KEYBOARD_CANCEL to restore it.
            KeyboardUtils.observeKeyboard(this, new KeyboardUtils.KeyboardChangeListener() {
                @Override
                public void onKeyboardChanged(int height, boolean isShowing) {
                    if(isShowing) {
                        LoginActivity.this.scheduleMoveLayout(LoginActivity.this.accountEdit);
                    } else {
                        LoginActivity.this.uiHandler.sendEmptyMessage(KEYBOARD_CANCEL);
                    }

                }
            });
        }

    }

    private void scheduleMoveLayout(View focus) {
        // The move is applied 100 ms later through uiHandler. The focus argument is not used.
        this.uiHandler.sendEmptyMessageDelayed(MOVE_LAYOUT, 100L);
    }

    /**
     * Must run after setContentView because it looks up views in activity_login. It also sets
     * titleBar, which adjustLayoutForKeyboard reads when the keyboard shows.
     */
    private void initTitleBar() {
        this.titleBar = this.findViewById(R.id.title);
        ImageView leftImgBtn = (ImageView)this.findViewById(R.id.titlebar_left_img_btn);
        leftImgBtn.setImageResource(R.drawable.login_register_title_back);
        leftImgBtn.setVisibility(View.VISIBLE);
        leftImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                LoginActivity.this.finish();
                // The exit animation is set right after finish so the screen slides out toward the
                // bottom. onBackPressed uses the same pairing.
                LoginActivity.this.overridePendingTransition(0, R.anim.activity_out_to_bottom);
            }
        });
        TextView titleView = (TextView)this.findViewById(R.id.titlebar_title);
        titleView.setText("登录");
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Both values are trimmed, so input made only of spaces counts as empty. Only the first empty
     * field is reported: with both empty, the account toast shows and the account field gets
     * focus.
     */
    public void attemptLogin() {
        String account = this.accountEdit.getText().toString().trim();
        String password = this.passwordEdit.getText().toString().trim();
        boolean cancel = false;
        View focusView = null;
        if(TextUtils.isEmpty(account)) {
            Toast.makeText(this, "手机号或邮箱不能为空", Toast.LENGTH_SHORT).show();
            focusView = this.accountEdit;
            cancel = true;
        } else if(TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            focusView = this.passwordEdit;
            cancel = true;
        }

        if(cancel) {
            // focusView is non-null here because each branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null when no view holds focus, so the keyboard is hidden only
            // when one does.
            if (this.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            // The progress view stays up until requestLogin's error path or loginEasemob hides it.
            this.showProgress(true);
            // A missing uuid is sent as an empty string.
            String uuid = PrefsStore.getString(this,"uuid", "");
            // Only the MD5 digest of the trimmed password is passed to requestLogin.
            password = AppUtils.md5(password);
            this.requestLogin(account, password, uuid);
        }

    }

    /**
     * The login runs in two network steps. A UserApi failure hides the progress view here and
     * shows the server message. A success hands the Account to loginEasemob, which hides the
     * progress view on its offline, success and error paths.
     */
    private void requestLogin(String account, String password, String uuid) {
        UserApi.doLogin(account, password, uuid, new IResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                Account account = (Account)data;
                this.loginAccount(account);
            }

            public void loginAccount(Account account) {
                // The chat user name is the app's user id with linglong_ in front; for example,
                // user id 42 gives linglong_42.
                LoginActivity.this.loginEasemob("linglong_"+account.getUserid(), "YOUR_EASEMOB_PASSWORD");
            }

            @Override
            public void onError(String errorMsg, int code) {
                LoginActivity.this.showProgress(false);
                Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
            this.loginForm.setVisibility(show?View.GONE:View.VISIBLE);
            this.loginForm.animate().setDuration((long)shortAnimTime).alpha(show?0.0F:1.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    LoginActivity.this.loginForm.setVisibility(show?View.GONE:View.VISIBLE);
                }
            });
            this.loginProgress.setVisibility(show?View.VISIBLE:View.GONE);
            this.loginProgress.animate().setDuration((long)shortAnimTime).alpha(show?1.0F:0.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    LoginActivity.this.loginProgress.setVisibility(show?View.VISIBLE:View.GONE);
                }
            });
        } else {
            this.loginProgress.setVisibility(show?View.VISIBLE:View.GONE);
            this.loginForm.setVisibility(show?View.GONE:View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same bottom slide-out as the title bar's back button, applied after the default back
        // handling finishes the activity.
        this.overridePendingTransition(0, R.anim.activity_out_to_bottom);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("登录页");
        MobclickAgent.onResume(this);
    }

    @Override
    protected boolean shouldRegisterFinishReceiver() {
        return true;
    }

    @Override
    public void initView() {
    }

    @Override
    public void onRequestSuccess(Request paramRequest) {
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("登录页");
        MobclickAgent.onPause(this);
    }

    public void loginEasemob(String pUserId, String pPassword) {
        // With no network a toast is shown and the form comes back. An empty id or password
        // returns without any message.
        if(!NetworkUtils.isNetworkConnected(this)) {
            this.uiHandler.sendEmptyMessage(closeProgress);
            Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        } else {
            // A final copy of the id, so the chat callback can record it as the current user name.
            final String username = pUserId;

            if(TextUtils.isEmpty(pUserId) || TextUtils.isEmpty(pPassword)) {
                return;
            }

            // UI work in these callbacks goes through runOnUiThread or uiHandler, so it runs on the
            // main thread whichever thread calls back.
            EMChatManager.getInstance().login(username, pPassword, new EMCallBack() {
                @Override
                public void onSuccess() {
                    // The success is recorded with source other before the chat user name is
                    // stored and the conversations are loaded.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("status", "success");
                    params.put("source", "other");
                    UserLogManager.getInstance().record("login_status",params);
                    AccountManager.getInstance().setCurrentUsername(username);
                    EMChatManager.getInstance().loadAllConversations();
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.showProgress(false);
                            Toast.makeText(LoginActivity.this, R.string.login_success_toast, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // MainActivity starts straight from the callback, while the progress change
                    // and toast are queued for the main thread. The flags make MainActivity the
                    // root of a fresh task, and this activity then finishes.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // 32768 is Intent.FLAG_ACTIVITY_CLEAR_TASK (0x8000) and 268435456 is
                    // Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000).
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.overridePendingTransition(0, R.anim.activity_out_to_bottom);
                    LoginActivity.this.finish();
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onError(int code, final String message) {
                    // The failure is recorded with source other, then the progress view is hidden
                    // and the server message is shown after the Login_failed text.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("status", "fail");
                    params.put("source", "other");
                    UserLogManager.getInstance().record("login_status",params);
                    LoginActivity.this.uiHandler.sendEmptyMessage(closeProgress);
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this.getApplicationContext(), LoginActivity.this.getString(R.string.Login_failed) + message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // After the failure the current account is replaced with a new Account object.
                    Account.setAccount(new Account());
                }
            });
        }

    }
}
