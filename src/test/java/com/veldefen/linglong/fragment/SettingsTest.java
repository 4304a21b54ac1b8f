/*
 * Drives the signed-in settings screen and the pages it opens, checking each action both on screen
 * and on the records of the in-process StandInServer. Every test signs in a fresh user through
 * openSettings, then goes deeper with open, which clicks a row and waits until the wanted fragment
 * is on top. confirm accepts the latest dialog where an action asks first. UMShareAPI keeps its
 * test identity in static state, so the @After hook resets it to null after each test.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.umeng.socialize.UMShareAPI;
import com.veldefen.linglong.BuildConfig;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainNotLoginActivity;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppUtils;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import server.AccountsApi;
import server.CoreApi;
import server.StandInServer;

/** Settings and the screens it opens, reached signed in through the "我" tab's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings and read by open and the waits, so each test must call openSettings
     * before open.
     */
    private FragmentActivity main;

    @After
    public void noIdentity() {
        UMShareAPI.setTestIdentity(null);
    }

    /**
     * Signs in before the activity starts, so the app comes up already signed in. It then goes
     * from the me tab to the settings button and returns the fragment once SettingsFragment is on
     * top.
     */
    private Fragment openSettings(StandInServer.User user) throws Exception {
        TestSupport.signIn(user);
        main = TestSupport.start();
        TestSupport.waitFor(MainFragmentTest::userInfoLoaded); // settings and account settings read the user's info
        main.findViewById(R.id.tab_me).performClick();
        TestSupport.idle();
        main.findViewById(R.id.titlebar_me_settings_btn).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof SettingsFragment);
        return TestSupport.topFragment(main);
    }

    /**
     * Clicks the view with id row inside from's own view, so the id must belong to that fragment's
     * layout; SignUpTest.click also idles the looper. It then polls until the top fragment is an
     * instance of screen and returns that fragment.
     */
    private Fragment open(Fragment from, int row, Class<?> screen) throws Exception {
        SignUpTest.click(from, row);
        TestSupport.waitFor(() -> screen.isInstance(TestSupport.topFragment(main)));
        return TestSupport.topFragment(main);
    }

    /**
     * Casts the latest Robolectric dialog to AlertDialog, so it throws ClassCastException if the
     * last dialog shown was some other kind. Idling after the click lets the work posted by the
     * confirmed action run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000501", "改密");
        Fragment change = open(openSettings(user), R.id.settings_change_pwd, ChangePasswordFragment.class);
        SignUpTest.type(change, R.id.old_pwd, "wrong11");
        SignUpTest.type(change, R.id.new_pwd, "newpass5");
        SignUpTest.type(change, R.id.new_pwd_reenter, "newpass5");
        SignUpTest.click(change, R.id.btn_update);
        // Submitting opens a confirmation dialog first, and the request waits for it to be
        // accepted.
        confirm();
        TestSupport.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong old password leaves the stored hash at md5 of secret1, the password newUser
        // gave this account.
        assertEquals(AppUtils.md5("secret1"), user.passwordHash);
        // Only the old password is retyped; both new-password fields still hold newpass5 from the
        // first attempt.
        SignUpTest.type(change, R.id.old_pwd, "secret1");
        SignUpTest.click(change, R.id.btn_update);
        confirm();
        TestSupport.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AppUtils.md5("newpass5"), user.passwordHash);
    }

    @Test
    public void accountSettingsSetTheFirstPassword() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000502", "无密");
        // A null hash gives an account with no password, and the account page then labels the row
        // 设置密码.
        user.passwordHash = null;
        Fragment account = open(openSettings(user), R.id.rl_account, AccountInfoFragment.class);
        TextView row = (TextView) account.getView().findViewById(R.id.tv_set_password);
        assertEquals("设置密码", row.getText().toString());
        Fragment set = open(account, R.id.rl_password, SetPasswordFragment.class);
        SignUpTest.type(set, R.id.et_psd, "first66");
        SignUpTest.type(set, R.id.et_re_psd, "first66");
        SignUpTest.click(set, R.id.tv_right);
        // Saving pops back to the same AccountInfoFragment instance, hence the == check, and the
        // row captured earlier must change to 已设置 in place.
        TestSupport.waitFor(() -> TestSupport.topFragment(main) == account);
        assertEquals(AppUtils.md5("first66"), user.passwordHash);
        assertEquals("已设置", row.getText().toString());
    }

    @Test
    public void weChatAccountBindsAPhoneFromAccountSettings() throws Exception {
        // A null phone plus an openid makes a WeChat-only account; WECHAT_NAMES supplies the
        // nickname shown in the WeChat row.
        StandInServer.User user = TestSupport.newUser(null, "只有微信");
        user.openid = "wx-503";
        AccountsApi.WECHAT_NAMES.put(user.id, "微信503");
        Fragment account = open(openSettings(user), R.id.rl_account, AccountInfoFragment.class);
        assertEquals("微信503", ((TextView) account.getView().findViewById(R.id.tv_is_bind)).getText().toString());
        Fragment bind = open(account, R.id.rl_phone, BindPhoneFragment.class);
        SignUpTest.type(bind, R.id.et_phone, "13900000503");
        SignUpTest.click(bind, R.id.tv_send_code);
        // Sending is asynchronous, so this polls AccountsApi until a code is recorded for the
        // number and types that code back, never a fixed one.
        TestSupport.waitFor(() -> AccountsApi.codeSentTo("13900000503") != null);
        SignUpTest.type(bind, R.id.et_code, AccountsApi.codeSentTo("13900000503"));
        SignUpTest.click(bind, R.id.tv_right);
        TestSupport.waitFor(() -> TestSupport.topFragment(main) == account);
        assertEquals("13900000503", user.phone);
        assertEquals("13900000503", ((TextView) account.getView().findViewById(R.id.tv_is_bind_phone)).getText().toString());
    }

    @Test
    public void phoneAccountBindsWeChatAndKeepsItsPhone() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000504", "手机");
        Fragment account = open(openSettings(user), R.id.rl_account, AccountInfoFragment.class);
        // The WeChat authorization started by the rl_wechat tap returns this identity; the @After
        // hook clears it again.
        UMShareAPI.setTestIdentity(LoginTest.weChatIdentity("wx-504", "手机的微信"));
        SignUpTest.click(account, R.id.rl_wechat);
        TestSupport.waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("手机的微信", ((TextView) account.getView().findViewById(R.id.tv_is_bind)).getText().toString()); // the open page too
        assertEquals("wx-504", user.openid);
        assertEquals("手机的微信", AccountsApi.WECHAT_NAMES.get(user.id));
        assertEquals("13900000504", user.phone);
        // Going back and reopening checks that a newly built account page also shows the bound
        // WeChat name, not only the page that did the binding.
        SignUpTest.click(account, R.id.iv_back);
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof SettingsFragment);
        Fragment reopened = open(TestSupport.topFragment(main), R.id.rl_account, AccountInfoFragment.class);
        assertEquals("手机的微信", ((TextView) reopened.getView().findViewById(R.id.tv_is_bind)).getText().toString());
    }

    /** Signs the user in to chat and shop, logs out from the settings page, waits for the guest main screen. */
    private void logOutOfChatAndShop(Fragment settings, StandInServer.User user) throws Exception {
        // Chat login uses linglong_ plus the server user id and an empty password. The callbacks
        // do nothing, because the checks afterwards only look at getCurrentUser.
        EMChatManager.getInstance().login("linglong_" + user.id, "", new com.easemob.EMCallBack() {
            public void onSuccess() { }
            public void onError(int code, String message) { }
            public void onProgress(int progress, String status) { }
        });
        // Registers an empty YouzanUser so the shop SDK has a current user for logout to clear.
        YouzanSDK.asyncRegisterUser(new YouzanUser(), null);
        TestSupport.idle();
        SignUpTest.click(settings, R.id.settings_logout);
        confirm();
        // LoginTest.waitForStart returns the next started intent, and logout must lead to the
        // guest MainNotLoginActivity.
        assertEquals(MainNotLoginActivity.class.getName(), LoginTest.waitForStart(main).getComponent().getClassName());
    }

    @Test
    public void logOutEndsTheServerChatAndShopSessions() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000505", "退出");
        Fragment settings = openSettings(user);
        // The token is saved before logout so the server can be asked afterwards whether that
        // session still exists.
        String token = Account.getAccount().getToken();
        logOutOfChatAndShop(settings, user);
        TestSupport.waitFor(() -> EMChatManager.getInstance().getCurrentUser() == null);
        assertNull(YouzanSDK.getCurrentUser());
        assertFalse(Account.hasValidAccount());
        // userOrNull returning null for the old token shows that the server session ended, not
        // only the local account.
        assertNull(TestSupport.server().userOrNull(LoginTest.map("token", token)));
    }

    @Test
    public void logOutWithARevokedTokenStillEndsChatAndShop() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000506", "过期");
        Fragment settings = openSettings(user);
        // Revokes the token on the server first, so the app logs out while holding a token the
        // server no longer knows; chat, shop and the local account must still be cleared.
        TestSupport.server().signOut(Account.getAccount().getToken());
        logOutOfChatAndShop(settings, user);
        assertNull(EMChatManager.getInstance().getCurrentUser());
        assertNull(YouzanSDK.getCurrentUser());
        assertFalse(Account.hasValidAccount());
    }

    @Test
    public void clearCacheAndAboutShowWhatTheyDo() throws Exception {
        Fragment settings = openSettings(TestSupport.newUser("13900000507", "缓存"));
        SignUpTest.click(settings, R.id.settings_clear_cache);
        confirm();
        // The toast is read right after confirm without polling, so clearing has to finish within
        // that idle.
        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
        Fragment about = open(settings, R.id.settings_about, AboutFragment.class);
        String version = ((TextView) about.getView().findViewById(R.id.about_version_code_text)).getText().toString();
        // The version text only has to contain VERSION_NAME; the message argument prints the
        // actual text if it does not.
        assertTrue(version, version.contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void notificationSettingsAreSavedOnTheServerAndSilentHoursSetAndCleared() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000508", "通知");
        Fragment notifications = open(openSettings(user), R.id.settings_notification, NotificationSettingsActivity.class);
        notifications.getView().findViewById(R.id.like_off).performClick();
        // The like switch is stored per user in CoreApi.messageConfig under key "1"; the wait
        // needs both the user's entry and the value 0.
        TestSupport.waitFor(() -> CoreApi.messageConfig.containsKey(user.id) && CoreApi.messageConfig.get(user.id).get("1") == 0);
        notifications.getView().findViewById(R.id.silent_switch).performClick();
        TestSupport.idle();
        int[] silence = JPushInterface.getSilenceTime();
        // The four silence ints are shown as start hour:minute-end hour:minute, so 0:0-10:0 is
        // midnight to ten after the first toggle.
        assertEquals("0:0-10:0", silence[0] + ":" + silence[1] + "-" + silence[2] + ":" + silence[3]);
        notifications.getView().findViewById(R.id.silent_switch).performClick(); // off again: no silent period
        TestSupport.idle();
        silence = JPushInterface.getSilenceTime();
        assertEquals("0:0-0:0", silence[0] + ":" + silence[1] + "-" + silence[2] + ":" + silence[3]);
    }

    @Test
    public void pushSettingIsSavedOnTheServer() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000509", "推送");
        Fragment push = open(openSettings(user), R.id.rl_push_setting, PushSettingFragment.class);
        // The switch sits inside the chat row's own layout, so it is found in two steps: first the
        // row, then sbtn_on_off within it.
        android.widget.CompoundButton chat = (android.widget.CompoundButton) push.getView().findViewById(R.id.tsbl_chat).findViewById(R.id.sbtn_on_off);
        chat.performClick();
        // The expected flag is read from the switch after the click instead of assuming its
        // starting state: checked gives 1 and unchecked gives 0. The server's pushConfig entry
        // under key "1" must then match it.
        int expected = chat.isChecked() ? 1 : 0;
        TestSupport.waitFor(() -> CoreApi.pushConfig.containsKey(user.id) && CoreApi.pushConfig.get(user.id).get("1") == expected);
    }
}
