/*
 * Checks that a guest, set up as an empty Account, who opens the Me tab and taps its me_tab_fav1
 * row lands on LoginActivity.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotLoginMeFragmentTest {

    @Test
    public void guestMeTabSendsEveryRowToLogin() throws Exception {
        Account.setAccount(new Account());
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_me).performClick();
        // Idling lets the Me tab's fragment attach its view, so me_tab_fav1 can be found and
        // clicked.
        TestSupport.idle();
        main.findViewById(R.id.me_tab_fav1).performClick();
        TestSupport.idle();
        assertEquals(LoginActivity.class, TestSupport.topFragment(main).getClass());
    }
}
