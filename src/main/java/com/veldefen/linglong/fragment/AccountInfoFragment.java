/*
 * Shows the signed-in user's account settings, with rows for phone, WeChat and password, all
 * filled from the info object that Account holds. Each row shows either the bound value or an
 * action prompt. Tapping an unbound phone or password row opens a child screen for a result, and
 * onFragmentResult refreshes those rows from Account when the child returns RESULT_OK. Tapping an
 * unbound WeChat row starts authorization; after a successful server bind, the updated info is
 * written back to Account and the label is refreshed.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.UserInfoDetail;
import com.veldefen.linglong.model.UserInfoForWeChat;
import com.veldefen.linglong.model.WeChatLoginResponse;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ShareLoginHelper;
import com.veldefen.linglong.utils.ToastUtils;

public class AccountInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Cached copy of the account info, read by the click handlers, so initView must run before any
     * row can be tapped; it is re-read from Account on every fragment result.
     */
    private UserInfoDetail modelBase;
    private TextView tvPhone;
    private TextView tvPassword;
    /**
     * Request code for the password screen, matched in onFragmentResult.
     */
    private static final int REQUEST_GOTO_SETPASSWORD = 1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_info_account;
    }

    @Override
    public void initView(View view) {
        modelBase = Account.getAccount().getInfo();
        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.tb_title);
        LayoutInflater mInflater = activity.getLayoutInflater();
        // The title bar is inflated without a parent and added to the toolbar only after
        // removeAllViews, so the toolbar holds just this bar and its back button.
        View mTitleBar = mInflater.inflate(R.layout.titlebar_regist, null, false);
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.tv_name);//标题
        View imageView = mTitleBar.findViewById(R.id.iv_back);
        imageView.setOnClickListener(this);
        mTitleText.setText("账号设置");
        mToolbar.removeAllViews();
        mToolbar.addView(mTitleBar, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        view.findViewById(R.id.rl_phone).setOnClickListener(this);
        TextView tvWechat = (TextView) view.findViewById(R.id.tv_is_bind);
        // An empty WeChat name shows the "绑定" prompt in one color, while a name such as "Tom" is
        // shown as the label in the other color.
        tvWechat.setText(TextUtils.isEmpty(modelBase.getWx_name()) ? "绑定" : modelBase.getWx_name());
        tvWechat.setTextColor(TextUtils.isEmpty(modelBase.getWx_name()) ? Color.parseColor("#F85208") : Color.parseColor("#cccccc"));
        view.findViewById(R.id.rl_wechat).setOnClickListener(this);
        tvPhone = (TextView) view.findViewById(R.id.tv_is_bind_phone);
        // Same rule for the phone row; the row stays clickable in both cases, but gotoBindPhone
        // acts only when no phone is stored.
        if (TextUtils.isEmpty(modelBase.getPhone())) {
            tvPhone.setText("绑定");
            tvPhone.setTextColor(Color.parseColor("#F85208"));
        } else {
            tvPhone.setText(modelBase.getPhone());
            tvPhone.setTextColor(Color.parseColor("#cccccc"));
        }
        PrefsStore.getString("pref_account_user_account", "");
        tvPassword = (TextView) view.findViewById(R.id.tv_set_password);
        // The row gets a listener only when hasPassword is exactly "0"; "1", any other text or
        // null shows "已设置" and leaves the row inert.
        if ("0".equals(modelBase.getHasPassword())) {
            view.findViewById(R.id.rl_password).setOnClickListener(this);
            tvPassword.setText("设置密码");
        } else {
            tvPassword.setTextColor(Color.parseColor("#cccccc"));
            tvPassword.setText("已设置");
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Re-reading happens before the result check, so even a cancelled child refreshes the
        // cached info, though only RESULT_OK updates the views.
        modelBase = Account.getAccount().getInfo();
        // Cancelled or failed children leave the rows unchanged.
        // Request 7 comes from gotoBindPhone and REQUEST_GOTO_SETPASSWORD from gotoSetPassword.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 7) {
                modelBase = Account.getAccount().getInfo();
                tvPhone.setText(modelBase.getPhone());
            }
            if (requestCode == REQUEST_GOTO_SETPASSWORD) {
                // The listener is toggled with the password state so the row stays clickable only
                // while no password exists.
                View view = getView().findViewById(R.id.rl_password);
                if ("0".equals(modelBase.getHasPassword())) {
                    view.setOnClickListener(this);
                    tvPassword.setText("设置密码");
                } else {
                    view.setOnClickListener(null);
                    tvPassword.setText("已设置");
                    tvPassword.setTextColor(Color.parseColor("#cccccc"));
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Row ids dispatch to their flows; iv_back is the last case, so it needs no break.
        switch (v.getId()) {
            case R.id.rl_phone:
                gotoBindPhone();
                break;
            case R.id.rl_password:
                gotoSetPassword();
                break;
            case R.id.rl_wechat:
                gotoBindWeChat();
                break;
            case R.id.iv_back:
                pop();
        }
    }

    private void gotoSetPassword() {
        startForResult(new SetPasswordFragment(), REQUEST_GOTO_SETPASSWORD);
    }

    /**
     * With a phone already bound, a tap does nothing; otherwise the child gets the WeChat openid,
     * name and a flag marking the launch from this screen.
     */
    private void gotoBindPhone() {
        if (TextUtils.isEmpty(modelBase.getPhone())) {
            BindPhoneFragment fragment = new BindPhoneFragment();
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_WECHAT_OPENID", modelBase.getOpenid());
            bundle.putString("EXTRA_NICKNAME", modelBase.getName());
            bundle.putBoolean("EXTRA_FROM_ACCOUNT_INFO", true);
            fragment.setArguments(bundle);
            startForResult(fragment, 7);
        }
    }

    private void gotoBindWeChat() {
        // Only the user-info callback acts: it binds on the server with the stored phone and
        // WeChat nickname and openid, while the login response and error callbacks are left empty.
        if (TextUtils.isEmpty(modelBase.getWx_name())) {
            ShareLoginHelper.getInstance(activity)
                    .authorize(activity, com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN, new ShareLoginHelper.ShareLoginCallback() {
                        @Override
                        public void onLoginResponse(WeChatLoginResponse response) {
                        }

                        @Override
                        public void onLoginError(String msg, int errorCode) {
                        }

                        @Override
                        public void onWeChatUserInfo(UserInfoForWeChat userinfo) {
                            UserApi.bindWeChat(modelBase.getPhone(), userinfo.nickname, userinfo.openid, new IResponseCallback<Object>() {
                                @Override
                                public void onSuccess(Object obj) {
                                    ToastUtils.showShort("绑定成功");
                                    modelBase.setWx_name(userinfo.nickname);
                                    Account.getAccount().setInfo(modelBase);
                                    // The server reply can arrive after the view is gone, so the
                                    // label is refreshed only when getView is non-null; the model
                                    // and Account are updated either way.
                                    View root = getView();
                                    if (root != null) {
                                        TextView tvWechat = (TextView) root.findViewById(R.id.tv_is_bind);
                                        tvWechat.setText(TextUtils.isEmpty(modelBase.getWx_name()) ? "绑定" : modelBase.getWx_name());
                                        tvWechat.setTextColor(TextUtils.isEmpty(modelBase.getWx_name()) ? Color.parseColor("#F85208") : Color.parseColor("#cccccc"));
                                    }
                                }

                                @Override
                                public void onError(String error, int errNo) {
                                    ToastUtils.showShort(error);
                                }
                            });
                        }
                    }, 1);
        }
    }
}
