/*
 * Drives the settings screen: initView wires the settings rows to this fragment's onClick, and
 * onClick switches on the view id to open a sub-screen, ask for confirmation, or count taps on a
 * test view. Most rows first pass AppUtils.checkLogin, and several record a UmenApi event keyed by
 * the stored "duiuuid" preference before they act. Logging out goes from confirmLogout to logout
 * to UserApi.doLogout, whose callbacks call YouzanSDK.userLogout and AccountManager.logout and
 * then start MainNotLoginActivity. Clearing the cache goes from confirmClearCache to clearCache,
 * which empties the Glide and Universal Image Loader disk caches on a worker thread.
 */
package com.veldefen.linglong.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.app.MainNotLoginActivity;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ShareLoginHelper;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.widget.ConfirmDialog;
import com.youzan.sdk.YouzanSDK;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Change-password row; initView hides it when the current account reports that it has no
     * password.
     */
    private View changePwdView;
    /**
     * Taps on the v_test view; onClick shows a build toast when this reaches 50 and then sets it
     * back to 0.
     */
    private int tapCount;

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    public void initView(View view) {
        initTitleBar(view);
        changePwdView = view.findViewById(R.id.settings_change_pwd);
        changePwdView.setOnClickListener(this);
        view.findViewById(R.id.rl_account).setOnClickListener(this);
        view.findViewById(R.id.settings_about).setOnClickListener(this);
        view.findViewById(R.id.settings_clear_cache).setOnClickListener(this);
        View logoutView = view.findViewById(R.id.settings_logout);
        // The logout row is shown and given a click listener only when a valid account is stored;
        // otherwise it is gone and can never reach the settings_logout case.
        if (Account.isValidAccount(Account.getAccount())) {
            logoutView.setVisibility(View.VISIBLE);
            logoutView.setOnClickListener(this);
        } else {
            logoutView.setVisibility(View.GONE);
        }
        view.findViewById(R.id.settings_notification).setOnClickListener(this);
        view.findViewById(R.id.rl_push_setting).setOnClickListener(this);
        view.findViewById(R.id.v_test).setOnClickListener(this);

        // hasValidAccount is checked first so getInfo is only read when an account exists; a
        // getHasPassword value of "0" hides the row, while any other value, null included, keeps
        // it visible.
        if (Account.hasValidAccount() && "0".equals(Account.getAccount().getInfo().getHasPassword())){
            changePwdView.setVisibility(View.GONE);
        } else {
            changePwdView.setVisibility(View.VISIBLE);
        }
    }

    private void initTitleBar(View view) {
        ImageView back = (ImageView) view.findViewById(R.id.titlebar_left_img_btn);
        back.setImageResource(R.drawable.login_register_title_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        TextView title = (TextView) view.findViewById(R.id.titlebar_title);
        title.setText("设置");
        title.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The duiuuid declared directly in the settings_clear_cache case stays in scope for the
        // rest of the switch body, which is why the settings_about case assigns it without
        // declaring it again.
        switch (v.getId()) {
            case R.id.settings_notification:
                // Like the account, push, password and logout rows, this row acts only when
                // AppUtils.checkLogin returns true; the cache, about and test rows need no login.
                if (AppUtils.checkLogin(activity)) {
                    String duiuuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                    UmenApi.getUmenBuriedPointInfo(duiuuid, "LSSettingViewController", "NotificationSetSetting", String.valueOf(v.getId()), "0");
                    openNotificationSettings();
                }
                break;
            case R.id.rl_account:
                if (AppUtils.checkLogin(activity)) {
                    openAccountInfo();
                }
                break;
            case R.id.rl_push_setting:
                if (AppUtils.checkLogin(activity)) {
                    openPushSettings();
                }
                break;
            case R.id.settings_change_pwd:
                if (AppUtils.checkLogin(activity)) {
                    openChangePassword();
                    // Here the event is recorded after the change-password screen is requested,
                    // while the other rows record their event before acting.
                    String duiuuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                    UmenApi.getUmenBuriedPointInfo(duiuuid, "LSSettingViewController", "ChangePasswordEvent", String.valueOf(v.getId()), "0");
                }
                break;
            case R.id.settings_logout:
                if (AppUtils.checkLogin(activity)) {
                    String duiuuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                    UmenApi.getUmenBuriedPointInfo(duiuuid, "LSSettingViewController", "LogOutEvent", String.valueOf(v.getId()), "0");
                    confirmLogout();
                }
                break;
            case R.id.settings_clear_cache:
                String duiuuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(duiuuid, "LSSettingViewController", "ClearImageCache", String.valueOf(v.getId()), "0");
                confirmClearCache();
                break;
            case R.id.settings_about:
                duiuuid = PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", "");
                UmenApi.getUmenBuriedPointInfo(duiuuid, "LSSettingViewController", "ShowAboutUS", String.valueOf(v.getId()), "0");
                openAbout();
                break;
            case R.id.v_test:
                tapCount++;
                // Fifty taps show a toast naming the channel and whether LinglongConstants.IS_TEST
                // marks a test build; the count then restarts, so the next toast needs fifty more
                // taps.
                if (tapCount == 50) {
                    // Boolean.parseBoolean is true only for the text "true" in any letter case, so
                    // any other IS_TEST value, null included, selects the second label.
                    String str = Boolean.parseBoolean(LinglongConstants.IS_TEST) ? "测试" : "正式";
                    ToastUtils.showShort(LinglongApplication.getInstance().getChannel() + "  " + str + "包！！3.24-16.32");
                    tapCount = 0;
                }
                break;
        }
    }

    private void openPushSettings() {
        postEvent(new PushSettingFragment());
    }

    private void openAccountInfo() {
        postEvent(new AccountInfoFragment());
    }

    private void openNotificationSettings() {
        postEvent(new NotificationSettingsActivity());
    }

    /**
     * logout is reached only from the confirm callback; the cancel button leads to no call here.
     */
    private void confirmLogout() {
        ConfirmDialog.showConfirm(
                activity,
                "退出账号？",
                "取消",
                "确定",
                new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        logout();
                    }
                }
        );
    }

    /**
     * Shows a progress message and drops the WeChat authorization when the stored account name
     * starts with "weixin". It then asks the server to log out. Both the success path and the
     * error path finish the activity, call YouzanSDK.userLogout and AccountManager.logout, dismiss
     * the progress and open MainNotLoginActivity.
     */
    private void logout() {
        showProgress("正在退出...");
        String user_account = PrefsStore.getString(LinglongApplication.getInstance(), "pref_account_user_account", "");
        // With no stored account the preference default does not start with "weixin", so the OAuth
        // removal is skipped.
        if (user_account.startsWith("weixin")) {
            ShareLoginHelper helper = ShareLoginHelper.getInstance(activity);
            //移除掉第三方授权登录界面的信息
            helper.removeOauth(activity, com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN);
        }
        UserApi.doLogout(new IResponseCallback<String>() {
            @Override
            public void onSuccess(String json) {
                // On success, AccountManager.logout runs on a new thread, so this callback goes on
                // to dismiss the progress and clear the DAO table without waiting for it.
                activity.finish();
                YouzanSDK.userLogout(activity);
                Intent intent = new Intent();
                intent.setClass(activity, MainNotLoginActivity.class);
                startActivity(intent);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager.getInstance().logout(false, null);
                    }
                }).start();
                dismissProgress();
                // Deletes every row of the OtherUserInfo DAO table, as the last step after the
                // not-logged-in screen has been requested.
                LinglongApplication.getInstance().
                        getDaoSession().
                        getOtherUserInfoDao().
                        deleteAll();
            }

            @Override
            public void onError(String response, int errCode) {
                // On error the DAO table is left as it is; doLogout has already reset the account,
                // so the chat and shop sessions end too before the not-logged-in screen opens.
                activity.finish();
                YouzanSDK.userLogout(activity);
                // Unlike the success path, AccountManager.logout runs here on the callback's own
                // thread, before the progress is dismissed.
                AccountManager.getInstance().logout(false, null);
                dismissProgress();
                AppUtils.checkLogin(activity);
                startActivity(new Intent(activity, MainNotLoginActivity.class));
            }
        });
    }

    /**
     * The disk caches are cleared on a new thread because Glide's clearDiskCache must not run on
     * the main thread; the toast is shown right away, before the clearing has finished.
     */
    private void clearCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                com.bumptech.glide.Glide.get(activity).clearDiskCache();
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
            }
        }).start();
        ToastUtils.showShort("已清除");
    }

    /**
     * Only the positive button calls clearCache; the negative button has no listener and just
     * closes the dialog.
     */
    private void confirmClearCache() {
        new AlertDialog.Builder(activity)
                .setTitle("清除缓存？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearCache();
                    }
                }).show();
    }

    /**
     * Posts the FragmentStartRequest to EventBus directly, where the other open methods go through
     * postEvent.
     */
    private void openAbout() {
        EventBus.getDefault().post(new FragmentStartRequest(new AboutFragment()));
    }

    private void openChangePassword() {
        postEvent(new ChangePasswordFragment());
    }
}
