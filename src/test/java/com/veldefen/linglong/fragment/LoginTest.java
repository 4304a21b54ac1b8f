package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.umeng.socialize.UMShareAPI;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.model.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs after every test, so an identity set by the WeChat test is gone before another test
     * starts a WeChat log-in.
     */
    @After
    public void noIdentity() {
        UMShareAPI.setTestIdentity(null);
    }

    /** Guest start, login gate, "已有账号登录": the password log-in screen. */
    static Fragment openPasswordLogin(FragmentActivity main) throws Exception {
        // The login gate comes from the guest screen, and the log-in fragment appears only after
        // the click is handled, so the top fragment is polled until it is a LoginFragment.
        LoginActivity entry = SignUpTest.openLoginScreen(main);
        SignUpTest.click(entry, R.id.has_account_login);
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof LoginFragment);
        return TestSupport.topFragment(main);
    }

    /**
     * Fills both fields and taps sign-in, with the password field focused as a user who has just
     * typed the password would leave it.
     */
    static void logIn(Fragment login, String account, String password) {
        SignUpTest.type(login, R.id.account, account);
        EditText pwd = (EditText) login.getView().findViewById(R.id.password);
        pwd.setText(password);
        pwd.requestFocus();
        shadowOf(login.getActivity()).setCurrentFocus(pwd); // Robolectric keeps the focus the window reports apart
        SignUpTest.click(login, R.id.sign_in_button);
    }

    static Intent waitForStart(FragmentActivity activity) throws Exception {
        // Polls with peek, which leaves the intent queued, then takes it with
        // getNextStartedActivity, so each started activity is read exactly once.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static Map<String, String> weChatIdentity(String openid, String name) {
        Map<String, String> identity = new HashMap<>();
        identity.put("openid", openid);
        identity.put("screen_name", name);
        identity.put("gender", "1");
        identity.put("profile_image_url", "http://127.0.0.1/wx.png");
        return identity;
    }

    @Test
    public void phoneLogInLogsIntoChatAndOpensTheSignedInMainScreen() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000201", "阿林");
        FragmentActivity main = SignUpTest.guestStart();
        logIn(openPasswordLogin(main), "13900000201", "secret1");
        assertEquals(MainLLActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        assertEquals(user.id, Account.getAccount().getUserid());
        assertEquals("阿林", Account.getAccount().getInfo().getName());
        // The chat log-in is checked through the chat manager's current user, which is the user id
        // behind a linglong_ prefix.
        assertEquals("linglong_" + user.id, EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void aTapWhileNoFieldHasFocusStillLogsIn() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000204", "阿龙");
        FragmentActivity main = SignUpTest.guestStart();
        Fragment login = openPasswordLogin(main);
        SignUpTest.type(login, R.id.account, "13900000204");
        SignUpTest.type(login, R.id.password, "secret1");
        // Clearing the reported focus covers a tap with no focused field, a state the logIn helper
        // never produces.
        shadowOf(login.getActivity()).setCurrentFocus(null);
        SignUpTest.click(login, R.id.sign_in_button);
        assertEquals(MainLLActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        assertEquals(user.id, Account.getAccount().getUserid());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheEmailAccountLogsIn() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000202", "阿玲");
        user.email = "aling@mail.example";
        FragmentActivity main = SignUpTest.guestStart();
        Fragment login = openPasswordLogin(main);
        // The account is an email here, and the wrong password must produce the toast and leave no
        // valid account; the same fragment is then reused for the second attempt.
        logIn(login, "aling@mail.example", "wrong11");
        TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Account.hasValidAccount());
        logIn(login, "aling@mail.example", "secret1");
        assertEquals(MainLLActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        assertEquals(user.id, Account.getAccount().getUserid());
    }

    @Test
    public void phoneWithoutPasswordOffersWeChatLogIn() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000203", "微信用户");
        // With no password hash the phone account can only be reached through its openid, so the
        // password attempt must end in a dialog rather than a log-in.
        user.passwordHash = null;
        user.openid = "wx-203";
        FragmentActivity main = SignUpTest.guestStart();
        logIn(openPasswordLogin(main), "13900000203", "secret1");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The identity is set before the positive button is tapped, so the authorisation that the
        // tap triggers finds it.
        UMShareAPI.setTestIdentity(weChatIdentity("wx-203", "微信用户"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainLLActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        assertEquals(user.id, Account.getAccount().getUserid());
        // The token stored in Account must resolve to a user on the server.
        assertNotNull(TestSupport.server().userOrNull(map("token", Account.getAccount().getToken())));
        TestSupport.waitFor(() -> com.youzan.sdk.YouzanSDK.getCurrentUser() != null // the shop account follows the log-in
                && String.valueOf(user.id).equals(com.youzan.sdk.YouzanSDK.getCurrentUser().getUserId()));
    }

    /**
     * A single-entry map, used here for the server's lookup by token.
     */
    static Map<String, String> map(String k, String v) {
        Map<String, String> m = new HashMap<>();
        m.put(k, v);
        return m;
    }
}
