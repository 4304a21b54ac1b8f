/*
 * Covers phone sign-up on the login/register screen and provides the helpers the other tests in
 * this package reuse: guestStart, openLoginScreen, type and click. The path runs from the me tab's
 * login row to LoginActivity, then phone, SMS code, RegisterInfoFragment and completion.
 * Verification codes are always read back from AccountsApi after the send request reaches the
 * server, never typed as fixed values.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** A guest start (no account left from an earlier test). */
    static FragmentActivity guestStart() throws Exception {
        Account.logout();
        return TestSupport.start();
    }

    /** Guest start, "我" tab, the login row: the login/register screen the app's login gates open. */
    static LoginActivity openLoginScreen(FragmentActivity main) throws Exception {
        // Idles after the tab click so the me page exists before rl_login is looked up.
        main.findViewById(R.id.tab_me).performClick();
        TestSupport.idle();
        main.findViewById(R.id.rl_login).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof LoginActivity);
        return (LoginActivity) TestSupport.topFragment(main);
    }

    /**
     * Sets the text directly, with no key events. It throws ClassCastException if the id is not an
     * EditText.
     */
    static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    /**
     * Idles the main looper so work posted by the click runs before the caller checks anything;
     * replies that arrive later still need TestSupport.waitFor.
     */
    static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    @Test
    public void smsSignUpCreatesTheAccountAndOpensTheSignedInMainScreen() throws Exception {
        FragmentActivity main = guestStart();
        LoginActivity login = openLoginScreen(main);
        type(login, R.id.et_phone, "13900000101");
        click(login, R.id.tv_send_code);
        TestSupport.waitFor(() -> AccountsApi.codeSentTo("13900000101") != null);
        type(login, R.id.et_code, AccountsApi.codeSentTo("13900000101"));
        click(login, R.id.tv_right);
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof RegisterInfoFragment);
        Fragment info = TestSupport.topFragment(main);
        type(info, R.id.nick_name_editor, "小玲");
        type(info, R.id.pwd_editor, "secret1");
        // The head picture comes from ProfileTest's gallery helper, and its upload is checked at
        // the end of the test.
        ProfileTest.pickGalleryPicture(main, info, R.id.register_head_img);
        click(info, R.id.btn_complete);
        // Completion starts MainLLActivity with isNewUser true and finishes the login activity.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainLLActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isNewUser", false));
        assertTrue(main.isFinishing());
        StandInServer.User user = TestSupport.server().users.get(Account.getAccount().getUserid());
        assertEquals("13900000101", user.phone);
        assertEquals("小玲", user.name);
        assertEquals(com.veldefen.linglong.utils.AppUtils.md5("secret1"), user.passwordHash);
        // Sign-up also signs the user in to chat as linglong_ plus the server user id.
        assertEquals("linglong_" + user.id, com.easemob.chat.EMChatManager.getInstance().getCurrentUser());
        // The head upload arrives later, so each poll advances the main looper clock by 100 ms
        // until CoreApi.files holds the user's headImg key.
        TestSupport.waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return server.CoreApi.files.containsKey(user.headImg);
        });
    }

    @Test
    public void voiceCodeReplacesTheSmsCodeWhichIsThenRefused() throws Exception {
        FragmentActivity main = guestStart();
        LoginActivity login = openLoginScreen(main);
        type(login, R.id.et_phone, "13900000102");
        click(login, R.id.tv_send_code);
        TestSupport.waitFor(() -> AccountsApi.codeSentTo("13900000102") != null);
        String smsCode = AccountsApi.codeSentTo("13900000102");
        TestSupport.waitFor(() -> !login.getView().findViewById(R.id.tv_send_code).isEnabled()); // the countdown runs
        // With the countdown confirmed running, advancing main-looper time by 21 seconds must make
        // the voice-code option visible.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        View voice = login.getView().findViewById(R.id.tv_voice_code);
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.performClick();
        TestSupport.idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The voice code replaces the stored code, so this waits until the code recorded for the
        // number differs from the SMS code.
        TestSupport.waitFor(() -> !smsCode.equals(AccountsApi.codeSentTo("13900000102")));
        // The old SMS code must now be refused with the 验证码错误或已过期 toast, and the screen stays on
        // LoginActivity; the fresh code then leads on to RegisterInfoFragment.
        type(login, R.id.et_code, smsCode);
        click(login, R.id.tv_right);
        TestSupport.waitFor(() -> "验证码错误或已过期".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.topFragment(main) instanceof LoginActivity);
        type(login, R.id.et_code, AccountsApi.codeSentTo("13900000102"));
        click(login, R.id.tv_right);
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof RegisterInfoFragment);
    }
}
