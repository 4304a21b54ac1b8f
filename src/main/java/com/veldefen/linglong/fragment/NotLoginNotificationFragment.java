/*
 * Shows the guest placeholder inherited from GuestProfileFragment in its own layout, restyled for
 * notifications, with a login row that opens the login flow.
 */
package com.veldefen.linglong.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.utils.AppUtils;

public class NotLoginNotificationFragment extends GuestProfileFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notify_not_login;
    }

    @Override
    protected void initViews(View v) {
        // The parent setup runs first, and the icon and texts below are applied after it.
        super.initViews(v);
        ((ImageView)v.findViewById(R.id.iv_icon)).setImageResource(R.drawable.notify_icon);
        ((TextView)v.findViewById(R.id.tv_describe)).setText("登录后你的通知信息\n将会出现在这里");
        ((TextView)v.findViewById(R.id.tv_name)).setText("消息");
        v.findViewById(R.id.rl_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // Starts login with the host activity held in the inherited activity field.
                AppUtils.openLogin(activity);
            }
        });
    }

}
