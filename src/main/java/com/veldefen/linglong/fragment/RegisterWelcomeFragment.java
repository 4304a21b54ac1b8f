/*
 * Registration welcome screen: it sets the title bar text, makes the back button pop this
 * fragment, and embeds a new RegisterPhoneFragment in the sv_content container as a child
 * fragment.
 */
package com.veldefen.linglong.fragment;

import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.utils.AppUtils2;

/**
 * 欢迎注册界面.
 */
public class RegisterWelcomeFragment extends BaseFragment {
    @Override
    public int getLayoutId() {
        return R.layout.activity_register_wel;
    }

    @Override
    public void initView(View v) {
        TextView titleTv = (TextView) v.findViewById(R.id.tv_name);
        titleTv.setText("欢迎注册");
        View backBtn = v.findViewById(R.id.iv_back);
        // Sets the left edge of the back button to 16dp, converted to pixels for the current
        // screen density.
        backBtn.setLeft(AppUtils2.dpToPx(activity, 16));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });
        RegisterPhoneFragment phoneFragment = new RegisterPhoneFragment();
        // Each call to initView adds another RegisterPhoneFragment; nothing here checks whether
        // one is already attached.
        getChildFragmentManager().beginTransaction().add(R.id.sv_content, phoneFragment).commit();
    }

    @Override
    public void onRequestSuccess(Request request) {

    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(activity);
    }
}
