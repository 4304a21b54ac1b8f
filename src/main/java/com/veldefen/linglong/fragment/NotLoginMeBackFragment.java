/*
 * Signed-out "me" page that is pushed over other screens rather than shown as a tab. Any of the
 * seven tappable areas logs a click and opens login. The title bar shows a back button that pops
 * this fragment, and a settings button that records an analytics point and posts a
 * FragmentStartRequest for SettingsFragment, to be started by an EventBus subscriber such as
 * MainTabFragment.onMessageEvent.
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

public class NotLoginMeBackFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me_info_not_login;
    }

    @Override
    protected void initView(View root) {
        super.initView(root);
        root.findViewById(R.id.hiv_avatar).setOnClickListener(this);
        root.findViewById(R.id.rl_login).setOnClickListener(this);

        root.findViewById(R.id.me_tab_author1).setOnClickListener(this);
        root.findViewById(R.id.me_tab_involve1).setOnClickListener(this);
        root.findViewById(R.id.me_tab_fav1).setOnClickListener(this);
        root.findViewById(R.id.draft_entry_container1).setOnClickListener(this);
        root.findViewById(R.id.me_order).setOnClickListener(this);
        // initTitleBar reads views through getView(), not through root.
        initTitleBar();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // All seven registered views share this handler, so every one of them leads to login
        // whatever its id.
        setupScrollListener();
    }

    private void initTitleBar() {
        ImageView backBtn = (ImageView) getView().findViewById(R.id.titlebar_left_img_btn);
        backBtn.setImageResource(R.drawable.login_register_title_back);
        backBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                // The back button is shown because this page sits on the back stack and can be
                // popped.
                NotLoginMeBackFragment.this.pop();
            }
        });
        backBtn.setVisibility(View.VISIBLE);

        getView().findViewById(R.id.titlebar_me_settings_btn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSMineViewController", "showSettingInfo",
                        String.valueOf(v.getId()), "0");
                EventBus.getDefault().post(new FragmentStartRequest(new SettingsFragment()));
            }
        });
        TextView title = (TextView) getView().findViewById(R.id.titlebar_title_name);
        title.setText("个人资料");
    }

    /**
     * Logs login_person_click under the signed-out page view, then opens the login screen.
     */
    protected void setupScrollListener() {
        UserLogManager.getInstance().recordWithView("login_person_click", null, "未登录个人页");
        AppUtils.openLogin(activity);
    }
}
