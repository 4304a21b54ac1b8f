/*
 * Verifies a phone number by SMS code and then binds it to the WeChat account. Sending a code
 * starts a 60-second countdown driven by delayed Handler messages; after 20 seconds the voice-code
 * option appears. Next is enabled only while the code field holds digits. Submitting calls
 * checkAuthCode and, on success, bindWeChat. The fromAccountInfo argument decides where the user
 * goes next: back to the account screen with a result, or on to the main activity as a new user,
 * and it also decides how back behaves. User info is refreshed from the server after a bind
 * attempt succeeds or fails.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.CheckResponse;
import com.veldefen.linglong.model.UserInfo;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.ConfirmDialog;
import com.veldefen.linglong.utils.StringUtils;

/**
 * 微信登录成功引导绑定手机号
 */

public class BindPhoneFragment extends BaseFragment2 implements android.view.View.OnClickListener {

    /**
     * The countdown runs in seconds, one tick every 1000 ms.
     */
    private static final int COUNT_DOWN_SECONDS = 60;
    private static final int MSG_V_CODE_COUNTDOWN = 1001;

    /**
     * Argument key; true means the screen was opened from account info, which changes the back and
     * success behaviour.
     */
    public static final String EXTRA_FROM_ACCOUNT_INFO = "EXTRA_FROM_ACCOUNT_INFO";
    private boolean fromAccountInfo;
    /**
     * Argument key for the nickname passed to bindWeChat; a missing bundle sends an empty string.
     */
    public static final String EXTRA_NICKNAME = "EXTRA_NICKNAME";
    public static final String EXTRA_WECHAT_OPENID = "EXTRA_WECHAT_OPENID";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wechat_bind_phone;
    }

    private EditText phoneEdit, codeEdit;
    private View voiceCodeView;
    private TextView sendCodeButton;

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);

        // With no arguments, fromAccountInfo stays false, which is the post-login flow.
        Bundle bundle = getArguments();
        if (null != bundle) {
            fromAccountInfo = bundle.getBoolean(EXTRA_FROM_ACCOUNT_INFO);
        }

        // The title bar views are read by id here, not through the base class setters.
        TextView titleBar = (TextView) rootView.findViewById(R.id.tv_name);
        titleBar.setText("验证手机号");

        final TextView nextStepView = (TextView) rootView.findViewById(R.id.tv_right);
        nextStepView.setText("下一步");
        nextStepView.setVisibility(View.VISIBLE);
        nextStepView.setTextColor(getResources().getColor(R.color.linglong_vi_color));
        nextStepView.setOnClickListener(this);

        View backBtn = rootView.findViewById(R.id.iv_back);
        if (fromAccountInfo) {
            // Both branches route back clicks to onClick, which checks fromAccountInfo.
            backBtn.setOnClickListener(this);
        } else {
            backBtn.setOnClickListener(this);
        }

        phoneEdit = (EditText) rootView.findViewById(R.id.et_phone);
        sendCodeButton = (TextView) rootView.findViewById(R.id.tv_send_code);
        codeEdit = (EditText) rootView.findViewById(R.id.et_code);

        voiceCodeView = rootView.findViewById(R.id.tv_voice_code);
        voiceCodeView.setOnClickListener(this);

        sendCodeButton.setOnClickListener(this);

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next is enabled only when the trimmed code is non-empty and all digits: "1234"
                // enables it, while "12a4" or "" disables it.
                String v_code = codeEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(v_code) && v_code.matches("[0-9]+")) {
                    nextStepView.setEnabled(true);
                } else {
                    nextStepView.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.tv_send_code:
                if (isPhoneValid()) {
                    sendVerifyCode();
                }
                break;
            case R.id.tv_voice_code:
                if (isPhoneValid()) {
                    // The voice code is requested only after the user confirms a dialog that shows
                    // the number to be called.
                    ConfirmDialog.showConfirm(activity, "我们将免费电话告知验证码:\r\n" + phoneEdit.getText().toString().trim(),
                            "取消", "确认", new ConfirmDialog.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    requestVoiceCode();
                                }
                            });
                }
                break;
            case R.id.iv_back:
                if (fromAccountInfo) {
                    pop();
                } else {
                    // No confirm callback is passed, so only the "don't bind" choice leaves: it
                    // finishes this activity and opens the main activity flagged as a new user.
                    ConfirmDialog.showConfirm(activity, "绑定手机号可以让你账号更安全，体验更多功能", "不绑定", "绑定", null, new ConfirmDialog.CancelCallback() {
                        @Override
                        public void onCancel() {
                            activity.finish();
                            Intent intent = new Intent(activity, MainLLActivity.class);
                            intent.putExtra("isNewUser", true);
                            activity.startActivity(intent);
                        }
                    });
                }
                break;
            case R.id.tv_right:
                submitVerifyCode();
                break;
        }

    }

    private void submitVerifyCode() {
        // Only emptiness is checked here; the number format is checked only when a code is sent.
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showShort("手机号为空");
        } else if (TextUtils.isEmpty(code)) {
            ToastUtils.showShort("验证码为空");
        } else {
            UserApi.checkAuthCode(phone, code, verifyCallback);
        }
    }

    /**
     * Called on success with the check result; on failure it shows the server message or a
     * fallback.
     */
    private IResponseCallback<CheckResponse> verifyCallback = new IResponseCallback<CheckResponse>() {
        @Override
        public void onSuccess(CheckResponse result) {
            onCheckSuccess(result);
        }

        public void onCheckSuccess(CheckResponse result) {

            // The WeChat log-in starts this screen without arguments. The phone is read from the
            // field at bind time, not at verify time.
            UserApi.bindWeChat(getPhone(), getArguments() == null ? "" : getArguments().getString(EXTRA_NICKNAME), "", new IResponseCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    ToastUtils.showShort("绑定成功");
                    // From account info, the new phone is written into the stored account,
                    // RESULT_OK is set and the screen pops. Otherwise the main activity opens as a
                    // new user and this activity finishes.
                    if (fromAccountInfo) {
                        UserInfoDetail infoDetail = Account.getAccount().getInfo();
                        infoDetail.setPhone(getPhone());
                        Account.getAccount().updateInfo(infoDetail);
                        BindPhoneFragment.this.setFragmentResult(Activity.RESULT_OK, null);
                        pop();
                    } else {
                        Intent intent = new Intent(activity, MainLLActivity.class);
                        intent.putExtra("isNewUser", true);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    // Runs after the navigation in both branches, and after a failed bind too, so
                    // the stored account is resynced with the server.
                    refreshUserInfo();
                }

                @Override
                public void onError(String msg, int code) {
                    ToastUtils.showShort(msg);
                    refreshUserInfo();
                }
            });
        }

        @Override
        public void onError(String msg, int code) {
            // A null message falls back to the generic verification-failed text.
            ToastUtils.showShort(msg == null ? "验证失败" : msg);
        }
    };


    private String getPhone() {
        return phoneEdit.getText().toString().trim();
    }


    /**
     * 获取语音验证码
     */
    private void requestVoiceCode() {
        // Sent through requestApi, so the account token is added if the account is valid, and the
        // response goes to onSuccess or onFailure.
        RequestParams params = new RequestParams();
        params.put("phone", getPhone());
        requestApi(ApiType.SEND_VOICE_CODE, params);
    }


    private boolean isPhoneValid() {
        // Shows a toast and returns false when the number does not match the phone pattern.
        if (!StringUtils.isPhoneNumber(phoneEdit.getText().toString())) {
            ToastUtils.showShort("请输入正确的手机号");
            return false;
        }
        return true;
    }


    private void sendVerifyCode() {
        UserApi.sendVerifyCode(phoneEdit.getText().toString(), null, new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // On success the countdown resets to 60, the button is disabled and greyed, and
                // the first tick is scheduled 1 s later. The earlier removeMessages stops two tick
                // chains if a code is sent again.
                countDown = COUNT_DOWN_SECONDS;

                sendCodeButton.setText(getString(R.string.btn_v_code_count_down, countDown));
                sendCodeButton.setEnabled(false);
                sendCodeButton.setTextColor(Color.parseColor("#999999"));
                countDownHandler.removeMessages(MSG_V_CODE_COUNTDOWN);
                countDownHandler.sendEmptyMessageDelayed(MSG_V_CODE_COUNTDOWN, 1000L);
            }

            @Override
            public void onError(String msg, int code) {
                ToastUtils.showShort(msg);
                // A failed send re-enables the button in the accent colour.
                sendCodeButton.setEnabled(true);
                sendCodeButton.setTextColor(getResources().getColor(R.color.linglong_vi_color));
            }
        });
    }

    /**
     * Seconds left on the countdown, where 0 means idle; onResume restarts the ticks only while
     * this is above 0.
     */
    private int countDown;
    private Handler countDownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_V_CODE_COUNTDOWN:
                    // Each tick subtracts one second. Starting from 60, the 20th tick reaches 40
                    // and shows the voice-code option.
                    countDown--;

                    if (countDown <= 40 && voiceCodeView.getVisibility() != View.VISIBLE) {
                        voiceCodeView.setVisibility(View.VISIBLE);
                    }
                    // At 0 no new message is posted, so the chain ends; the button shows its done
                    // text and is enabled again.
                    if (countDown == 0) {
                        handler.removeMessages(MSG_V_CODE_COUNTDOWN);
                        sendCodeButton.setText(R.string.btn_v_code_count_down_done);
                        sendCodeButton.setEnabled(true);
                        voiceCodeView.setVisibility(View.VISIBLE);

                    } else {
                        if (countDown < 10) {
                            sendCodeButton.setText("0" + getString(R.string.btn_v_code_count_down, countDown));
                        } else {
                            sendCodeButton.setText(getString(R.string.btn_v_code_count_down, countDown));
                        }
                        sendCodeButton.setText(getString(R.string.btn_v_code_count_down, countDown));
                        // Schedules the next tick 1 s later, which keeps the chain going.
                        countDownHandler.sendEmptyMessageDelayed(MSG_V_CODE_COUNTDOWN, 1000L);
                    }
                    // true marks the countdown message as handled; any other what value returns
                    // false.
                    return true;
                default:
                    return false;
            }
        }
    });

    /**
     * Static: it fetches the profile and stores it only if a valid account still exists; errors
     * are ignored.
     */
    public static void refreshUserInfo() {
        UserApi.getMyInfo(new IResponseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo result) {
                updateAccountInfo(result);
            }

            @Override
            public void onError(String msg, int code) {

            }

            public void updateAccountInfo(UserInfo userInfo) {
                if (Account.hasValidAccount()) {
                    Account.getAccount().setInfo(userInfo.getUserInfo());
                }
            }
        });

    }

    @Override
    public boolean onBackPressedSupport() {
        // From account info, back simply pops. Otherwise it shows the same skip-binding dialog as
        // the back button. It returns true either way, so default back handling never runs.
        if (fromAccountInfo) {
            pop();
            return true;
        }
        ConfirmDialog.showConfirm(activity, "绑定手机号可以让你账号更安全，体验更多功能", "不绑定", "绑定", null, new ConfirmDialog.CancelCallback() {
            @Override
            public void onCancel() {
                activity.finish();
                Intent intent = new Intent(activity, MainLLActivity.class);
                intent.putExtra("isNewUser", true);
                activity.startActivity(intent);
            }
        });
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending tick is removed, so the countdown freezes while paused.
        countDownHandler.removeMessages(MSG_V_CODE_COUNTDOWN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A countdown interrupted by a pause continues from where it stopped.
        if (countDown > 0) {
            // Any queued tick is removed before posting, so only one chain runs.
            countDownHandler.removeMessages(MSG_V_CODE_COUNTDOWN);
            countDownHandler.sendEmptyMessageDelayed(MSG_V_CODE_COUNTDOWN, 1000L);
        }
    }
}
