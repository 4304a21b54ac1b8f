/*
 * Signed-out "me" page used as a bottom tab: any of its seven tappable areas logs a click and
 * opens login. As a root tab, it hides the left title button and offers no pop. Settings is
 * reached by posting a FragmentStartRequest for SettingsFragment on EventBus after recording an
 * analytics point.
 */
package com.veldefen.linglong.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;

import org.greenrobot.eventbus.EventBus;

public class NotLoginMeFragment extends BaseFragment2 implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me_info_not_login;
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        root.findViewById(R.id.hiv_avatar).setOnClickListener(this);
        root.findViewById(R.id.rl_login).setOnClickListener(this);

        root.findViewById(R.id.me_tab_author1).setOnClickListener(this);
        root.findViewById(R.id.me_tab_involve1).setOnClickListener(this);
        root.findViewById(R.id.me_tab_fav1).setOnClickListener(this);
        root.findViewById(R.id.draft_entry_container1).setOnClickListener(this);
        root.findViewById(R.id.me_order).setOnClickListener(this);
        setupTitleBar();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Every registered area shares this handler, so the view id is ignored.
        initScrollListener();
    }

    private void setupTitleBar() {
        ((ImageView) getView().findViewById(R.id.titlebar_left_img_btn)).setVisibility(View.GONE);//左按钮不显示
        getView().findViewById(R.id.titlebar_me_settings_btn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSMineViewController", "showSettingInfo",
                        String.valueOf(v.getId()), "0");
                // The hosting tab fragment starts SettingsFragment when it receives this event.
                EventBus.getDefault().post(new FragmentStartRequest(new SettingsFragment()));
            }
        });
        TextView title = (TextView) getView().findViewById(R.id.titlebar_title_name);
        title.setText("个人资料");
    }

    /**
     * Logs login_person_click under the signed-out page view, then opens the login screen.
     */
    protected void initScrollListener() {
        UserLogManager.getInstance().recordWithView("login_person_click", null, "未登录个人页");
        AppUtils.openLogin(activity);
    }
}
