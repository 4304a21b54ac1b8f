/*
 * Validates a new password and its confirmation, and when both pass, asks the server to reset the
 * password using the phone number and verification code held by the hosting activity's phone-step
 * fragment. A click on the complete button runs submit(). The result comes back through onSuccess,
 * which closes the activity, or through onFailure, which shows the server's description.
 */
package com.veldefen.linglong.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.app.UpdatePasswordActivity;
import com.veldefen.linglong.utils.ToastUtils;

public class PasswordEditFragment extends BaseFragment2 implements View.OnClickListener{

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_psd_edit;
    }

    @Override
    protected void initViews(View parentView) {
        passwordInput = (EditText) parentView.findViewById(R.id.et_psd);
        rePasswordInput = (EditText) parentView.findViewById(R.id.et_re_psd);
        completeButton = parentView.findViewById(R.id.btn_complete);
        initScrollListener();
    }

    /**
     * Only wires the complete button to this fragment's onClick, whatever its name says; it must
     * run after initViews has looked the button up.
     */
    private void initScrollListener() {
        completeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reports the click to the tracing library before handling it.
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.btn_complete: {
                submit();
            } break;
            default:break;
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty after trimming, shorter than six
     * characters, then mismatch with the confirmation. For example, "abc12" fails the length check
     * before the two fields are compared, and whitespace-only input counts as empty.
     */
    private void submit() {
        String password = passwordInput.getText().toString().trim();
        String rePassword = rePasswordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showShort("密码不能为空");
        } else if (password.length() < 6) {
            ToastUtils.showShort("密码不能少于六位字符");
        } else if (!rePassword.equals(password)) {
            ToastUtils.showShort("两次密码不一致");
        } else {
            // The cast ties this fragment to UpdatePasswordActivity; any other host throws
            // ClassCastException. The phone and code come from that activity's phone fragment.
            UpdatePasswordActivity activity = (UpdatePasswordActivity) this.activity;
            RequestParams params = new RequestParams();
            params.put("phone", activity.getPhoneFragment().account);
            params.put("code", activity.getPhoneFragment().verifyCode);
            params.put("pwd", passwordInput.getText().toString().trim());
            params.put("re_pwd", rePasswordInput.getText().toString().trim());
            requestApi(ApiType.RESET_PSD, params);
        }
    }

    @Override
    protected void onSuccess(Request request) {
        super.onSuccess(request);
        ToastUtils.showShort("密码修改成功");
        // Finishing the host activity ends the reset flow once the server accepts it.
        activity.finish();
    }

    @Override
    protected void onFailure(Request request) {
        super.onFailure(request);
        ToastUtils.showShort(request.getData().getDescription());
    }

    private EditText passwordInput;
    private EditText rePasswordInput;
    private View completeButton;

}
