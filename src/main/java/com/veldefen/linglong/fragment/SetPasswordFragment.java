/*
 * Lets a signed-in user set a first password. The confirm button checks both fields, then sends
 * the value returned by AppUtils.md5 for the password in a SET_FIRST_PASSWORD request. On success
 * it marks the cached account info as having a password, sets fragment result -1 and closes
 * itself.
 */
package com.veldefen.linglong.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.ApiType;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.api.protocal.RequestParams;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ToastUtils;

public class SetPasswordFragment extends BaseFragment implements View.OnClickListener {

    private EditText passwordInput;
    private EditText confirmInput;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_password;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);

        TextView confirm = (TextView) rootView.findViewById(R.id.tv_right);
        TextView title = (TextView) rootView.findViewById(R.id.tv_name);
        title.setText("设置密码");
        confirm.setText("确认");
        confirm.setTextColor(getResources().getColor(R.color.linglong_vi_color));
        confirm.setVisibility(View.VISIBLE);
        confirm.setOnClickListener(this);

        passwordInput = (EditText) rootView.findViewById(R.id.et_psd);
        confirmInput = (EditText) rootView.findViewById(R.id.et_re_psd);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.iv_back:
                pop();
                break;
            case R.id.tv_right: {
                submitPassword();
                break;
            }
        }
    }

    /**
     * Sends nothing unless validateInputs passes. The raw text is not put in the params, only the
     * AppUtils.md5 result under "pwd".
     */
    private void submitPassword(){
        if(!validateInputs()) return;
        String psd = passwordInput.getText().toString();
        RequestParams params = new RequestParams();
        params.put("pwd", AppUtils.md5(psd));
        sendRequest(ApiType.SET_FIRST_PASSWORD, params);
    }
    /**
     * A password of 6 characters passes and one of 5 fails. The mismatch check runs only after the
     * length check, so at most one toast is shown.
     */
    private  boolean validateInputs(){
        boolean result = true;
        String psd = passwordInput.getText().toString();
        String repsd = confirmInput.getText().toString();
        if (AppUtils2.isEmpty(psd) || psd.length() < 6) {
            ToastUtils.showShort("密码必须大于6位！");
            result = false;
        } else if (!psd.equals(repsd)) {
            ToastUtils.showShort("两次密码不一致！");
            result = false;
        }
        return result;
    }

    @Override
    protected void onRequestSuccess(Request request) {
        super.onRequestSuccess(request);
        if(request.getApi() == ApiType.SET_FIRST_PASSWORD){
            UserInfoDetail info = Account.getAccount().getInfo();
            info.setHasPassword("1");
            Account.getAccount().setInfo(info);
            setFragmentResult(-1, null);
            pop();
        }
    }
}
