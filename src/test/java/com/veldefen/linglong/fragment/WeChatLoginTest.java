/*
 * Covers WeChat sign-in from the login screen. A new openid creates a server user straight away
 * and leads on to binding a phone. With no test identity set, the authorization ends cancelled and
 * the guest stays signed out. The @After hook resets the static Umeng identity after each test.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.umeng.socialize.UMShareAPI;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.model.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AccountsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    @After
    public void noIdentity() {
        UMShareAPI.setTestIdentity(null);
    }

    @Test
    public void newWeChatUserBindsAPhoneAndOpensTheSignedInMainScreen() throws Exception {
        FragmentActivity main = SignUpTest.guestStart();
        LoginActivity entry = SignUpTest.openLoginScreen(main);
        String openid = "wx-" + System.nanoTime(); // a WeChat identity new to the server
        // The phone is 139 followed by the last eight digits of nanoTime, zero-padded; a remainder
        // of 4521 gives 13900004521.
        String phone = String.format("139%08d", System.nanoTime() % 100000000);
        UMShareAPI.setTestIdentity(LoginTest.weChatIdentity(openid, "微信小林"));
        SignUpTest.click(entry, R.id.rl_use_wx_login);
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof BindPhoneFragment);
        // The account exists before a phone is bound, so the signed-in user id already points at a
        // server record with the WeChat openid and nickname.
        StandInServer.User user = TestSupport.server().users.get(Account.getAccount().getUserid());
        assertEquals(openid, user.openid);
        assertEquals("微信小林", user.name);

        Fragment bind = TestSupport.topFragment(main);
        SignUpTest.type(bind, R.id.et_phone, phone);
        SignUpTest.click(bind, R.id.tv_send_code);
        TestSupport.waitFor(() -> AccountsApi.codeSentTo(phone) != null);
        SignUpTest.type(bind, R.id.et_code, AccountsApi.codeSentTo(phone));
        SignUpTest.click(bind, R.id.tv_right);
        Intent next = LoginTest.waitForStart(main);
        assertEquals(MainLLActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isNewUser", false));
        // user is the server record fetched before binding, so the bound phone shows on it without
        // fetching it again.
        assertEquals(phone, user.phone);
    }

    @Test
    public void cancelledWeChatSignInLeavesTheGuestSignedOut() throws Exception {
        FragmentActivity main = SignUpTest.guestStart();
        SignUpTest.click(SignUpTest.openLoginScreen(main), R.id.rl_use_wx_login);
        // No identity is set here, so the authorization ends with the 授权取消 toast, and the guest
        // stays on LoginActivity with no valid account.
        TestSupport.waitFor(() -> "授权取消".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.topFragment(main) instanceof LoginActivity);
        assertTrue(!Account.hasValidAccount());
    }
}
