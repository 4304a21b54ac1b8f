/*
 * Tests the forgot-password reset, where UpdatePasswordActivity shows a phone step and a
 * set-password step found by PHONE_TAG and SET_PASSWORD_TAG. The first test reaches it from the
 * password log-in screen. Robolectric only records started intents, so the captured intent is used
 * to build the activity, and the test then finishes both steps. The second test builds the
 * activity without an intent and checks the email branch, where an unknown address is refused and
 * a known one brings up a dialog.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.UpdatePasswordActivity;
import com.veldefen.linglong.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AccountsApi;
import server.StandInServer;

/** Forgot password: the reset from the log-in screen (app.UpdatePasswordActivity with its two steps). */
@RunWith(RobolectricTestRunner.class)
public class UpdatePasswordTest {

    @Test
    public void smsCodeResetsThePasswordTheLogInThenAccepts() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000401", "忘记");
        FragmentActivity main = SignUpTest.guestStart();
        SignUpTest.click(LoginTest.openPasswordLogin(main), R.id.btn_forgot_pwd);
        Intent intent = LoginTest.waitForStart(main);
        assertEquals(UpdatePasswordActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so the phone-step fragment
        // exists when it is looked up by tag.
        UpdatePasswordActivity reset = Robolectric.buildActivity(UpdatePasswordActivity.class, intent).setup().get();
        Fragment phoneStep = reset.getSupportFragmentManager().findFragmentByTag(UpdatePasswordActivity.PHONE_TAG);
        SignUpTest.type(phoneStep, R.id.et_account, "13900000401");
        SignUpTest.click(phoneStep, R.id.tv_send_code);
        TestSupport.waitFor(() -> AccountsApi.codeSentTo("13900000401") != null);
        SignUpTest.type(phoneStep, R.id.et_code, AccountsApi.codeSentTo("13900000401"));
        SignUpTest.click(phoneStep, R.id.btn_complete);
        // The set-password fragment is looked up only after btn_complete on the phone step has
        // moved the flow on.
        Fragment passwordStep = reset.getSupportFragmentManager().findFragmentByTag(UpdatePasswordActivity.SET_PASSWORD_TAG);
        SignUpTest.type(passwordStep, R.id.et_psd, "newpass2");
        SignUpTest.type(passwordStep, R.id.et_re_psd, "newpass2");
        // Both steps have a btn_complete id, but each click finds it within its own fragment's
        // view.
        SignUpTest.click(passwordStep, R.id.btn_complete);
        // Success finishes the activity; the toast and the new hash are checked after that.
        TestSupport.waitFor(reset::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(AppUtils.md5("newpass2"), user.passwordHash);
    }

    @Test
    public void emailAccountGetsThePasswordMailedAndUnknownEmailIsRefused() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000402", "邮箱");
        user.email = "mail402@mail.example";
        UpdatePasswordActivity reset = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        Fragment phoneStep = reset.getSupportFragmentManager().findFragmentByTag(UpdatePasswordActivity.PHONE_TAG);
        SignUpTest.type(phoneStep, R.id.et_account, "nobody@mail.example");
        SignUpTest.click(phoneStep, R.id.btn_complete);
        TestSupport.waitFor(() -> "邮箱未注册".equals(ShadowToast.getTextOfLatestToast()));
        SignUpTest.type(phoneStep, R.id.et_account, "mail402@mail.example");
        SignUpTest.click(phoneStep, R.id.btn_complete);
        TestSupport.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // For a known address the only check is that a dialog is showing; its contents are not
        // checked.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
