/*
 * Drives a WeChat login from the login screen, with a WeChat identity injected into UMShareAPI,
 * and checks three results. The main activity starts, the local account takes the existing user's
 * id, and the Youzan shop SDK's current user ends up with that user's id, name and phone.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.umeng.socialize.UMShareAPI;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.model.Account;
import com.youzan.sdk.YouzanSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** A returning WeChat user logs in from the login screen; the Youzan shop account follows. */
@RunWith(RobolectricTestRunner.class)
public class WeChatShopAccountTest {

    @After
    public void noIdentity() {
        // The injected identity is static, so it is cleared after each test; otherwise a later
        // test in the same process would log in as this user.
        UMShareAPI.setTestIdentity(null);
    }

    @Test
    public void returningWeChatUserIsRegisteredWithTheShop() throws Exception {
        StandInServer.User user = TestSupport.newUser("13880000021", "微信老友");
        // The stored user gets the same openid that the WeChat identity below carries, and that
        // match is what makes this a returning user.
        user.openid = "wx-13880000021";
        FragmentActivity main = SignUpTest.guestStart();
        LoginActivity entry = SignUpTest.openLoginScreen(main);
        UMShareAPI.setTestIdentity(LoginTest.weChatIdentity("wx-13880000021", "微信老友"));
        SignUpTest.click(entry, R.id.rl_use_wx_login);
        assertEquals(MainLLActivity.class.getName(), LoginTest.waitForStart(main).getComponent().getClassName());
        assertEquals(user.id, Account.getAccount().getUserid());
        // Shop registration finishes after login on its own schedule, so the test polls until the
        // Youzan user carries this user's id, compared as a string.
        TestSupport.waitFor(() -> YouzanSDK.getCurrentUser() != null
                && String.valueOf(user.id).equals(YouzanSDK.getCurrentUser().getUserId()));
        assertEquals("微信老友", YouzanSDK.getCurrentUser().getUserName());
        assertEquals(user.phone, YouzanSDK.getCurrentUser().getTelephone());
    }
}
