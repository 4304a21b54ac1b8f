/*
 * Recovers a password either by phone with a verification code or by email. As the account text
 * changes, a phone number sets emailMode true, which shows the code field and send link, while an
 * email sets it false; submit is enabled to match. The send link requests a code and, on success,
 * starts a 60-second countdown that CountDownTask drives on the base class handler. Submit in
 * emailMode switches the host activity to its setPassword step; otherwise it requests a mailed
 * password and closes after a confirming dialog. Both requests use ApiType.FIND_PASSWORD, and the
 * callbacks tell them apart by which parameter was sent.
 */
package com.veldefen.linglong.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.app.UpdatePasswordActivity;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.KeyboardUtils;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.ConfirmDialog;
import com.veldefen.linglong.utils.StringUtils;

public class FindPasswordFragment extends BaseFragment2 implements View.OnClickListener {
    private static final int COUNT_DOWN_SECONDS = 60;
    private EditText accountInput;
    private Button submitButton;
    private boolean emailMode;
    private EditText codeInput;
    /**
     * Seconds left before the send link is enabled again; set to COUNT_DOWN_SECONDS after a
     * successful code request.
     */
    private int countDown;
    private CountDownTask countDownTask = new CountDownTask();
    private TextView sendCodeView;
    /**
     * Public fields that submit fills with the trimmed account and code when emailMode is true.
     */
    public String account;
    public String verifyCode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_psd_update_phone, null, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initScrollListener();
    }

    private void initScrollListener() {
        View view = getView();
        accountInput = (EditText) view.findViewById(R.id.et_account);
        submitButton = (Button) view.findViewById(R.id.btn_complete);
        sendCodeView = (TextView) view.findViewById(R.id.tv_send_code);
        codeInput = (EditText) view.findViewById(R.id.et_code);

        // Stays disabled until the watchers below see a valid account and, for a phone, a valid
        // code.
        submitButton.setEnabled(false);

        bindListeners();
    }

    private void bindListeners() {
        KeyboardUtils.observeKeyboard(activity, new KeyboardUtils.KeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(int keyboardHeight, boolean visible) {
                // layout() moves the button directly to 62 dp below the account field without
                // changing its layout params, so the next layout pass can move it back.
                if (visible) {
                    submitButton.layout(submitButton.getLeft(),
                            accountInput.getBottom() + AppUtils2.dpToPx(activity, 62),
                            submitButton.getRight(),
                            accountInput.getBottom() + AppUtils2.dpToPx(activity, 62) + submitButton.getHeight());
                }
            }
        });

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A valid phone sets emailMode, which shows the code field and send button. Submit
                // is enabled only while a valid code is typed. A valid email enables submit directly.
                if (StringUtils.isPhoneNumber(s.toString().trim())) {
                    // The pattern must match the whole trimmed code: "1234" and "12345678" pass,
                    // while "123", "123456789" and "12a4" fail.
                    submitButton.setEnabled(codeInput.getText().toString().trim().matches("[0-9]{4,8}"));
                    emailMode = true;
                } else if (AppUtils2.isEmail(s.toString().trim())) {
                    submitButton.setEnabled(true);
                    emailMode = false;
                } else {
                    submitButton.setEnabled(false);
                    emailMode = false;
                }
                // Called on every change, so the code field and send link follow the latest mode.
                updateCodeVisibility();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs only when the code text changes; the account watcher above checks the code itself
        // when the account changes.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A code of 4 to 8 digits enables submit. Any other code disables it again when the
                // code is edited.
                submitButton.setEnabled(s.toString().trim().matches("[0-9]{4,8}"));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitButton.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
    }

    private void updateCodeVisibility() {
        if (emailMode) {
            codeInput.setVisibility(View.VISIBLE);
            sendCodeView.setVisibility(View.VISIBLE);
        } else {
            codeInput.setVisibility(View.GONE);
            sendCodeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.btn_complete:
                submit();
                break;
            case R.id.tv_send_code:
                requestVerifyCode();
                break;
        }
    }

    private void requestVerifyCode() {
        RequestParams params = new RequestParams();
        // Sent without checking the mode again; the send link is only visible while emailMode is
        // true, meaning the account is a phone number.
        params.put("phone", accountInput.getText().toString().trim());
        params.put("type", 0);
        requestApi(ApiType.FIND_PASSWORD, params);
    }

    @Override
    protected void onSuccess(Request request) {
        if (request.getApi() == ApiType.FIND_PASSWORD) {
            // Only the email request carries an "email" parameter, so its presence marks that
            // flow; the phone code request goes to the else branch.
            if (!TextUtils.isEmpty(request.getParams().get("email"))) {
                new ConfirmDialog(activity, true, false, "密码已发送,请查收邮件", "知道了", "", new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        pop();
                    }
                }).showDialog();
            } else {
                countDown = COUNT_DOWN_SECONDS;
                sendCodeView.setText(getString(R.string.btn_v_code_count_down, countDown));
                sendCodeView.setEnabled(false);
                // Removing any pending tick first means a repeated success cannot start two
                // countdown chains that would each tick every second.
                handler.removeCallbacks(countDownTask);
                handler.postDelayed(countDownTask, 1000);
            }
        }
    }

    @Override
    protected void onFailure(Request request) {
        super.onFailure(request);
        ToastUtils.showShort(request.getData().getDescription());
        // Only for the phone code request: error code -1 stops the countdown, re-enables the send
        // link and clears the code, and clearing the code also disables submit through the code
        // watcher.
        if (request.getApi() == ApiType.FIND_PASSWORD
                && !TextUtils.isEmpty(request.getParams().get("phone"))) {
            if (request.getData().getErrorCode() == -1) {
                handler.removeCallbacks(countDownTask);
                sendCodeView.setEnabled(true);
                sendCodeView.setText("发送验证码");
                submitButton.setEnabled(false);
                codeInput.setText("");
            }
        }
    }

    private void submit() {
        // emailMode true means the account is a phone number, so this branch moves on to the
        // setPassword step; false sends the account text as an email.
        if (emailMode) {
            ((UpdatePasswordActivity) activity).switchFragment("setPassword");
            account = accountInput.getText().toString().trim();
            verifyCode = codeInput.getText().toString().trim();
        } else {
            RequestParams params = new RequestParams();
            params.put("email", accountInput.getText().toString().trim());
            params.put("type", 0);
            requestApi(ApiType.FIND_PASSWORD, params);
        }
    }

    /**
     * Each run decrements countDown and reposts itself one second later. Example: starting from
     * 60, the first tick shows 59, and the sixtieth tick reaches 0, shows the done text and
     * re-enables the link without reposting.
     */
    private class CountDownTask implements Runnable {

        @Override
        public void run() {
            countDown--;
            if (countDown == 0) {
                handler.removeCallbacks(countDownTask);
                sendCodeView.setText(R.string.btn_v_code_count_down_done);
                sendCodeView.setEnabled(true);
            } else {
                sendCodeView.setText(getString(R.string.btn_v_code_count_down, countDown));
                handler.postDelayed(countDownTask, 1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending tick so it cannot run and touch views after the fragment is destroyed.
        handler.removeCallbacks(countDownTask);
    }
}
