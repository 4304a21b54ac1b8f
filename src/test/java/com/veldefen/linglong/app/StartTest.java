package com.veldefen.linglong.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.MainFragment;
import com.veldefen.linglong.fragment.MainTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void guestStartLandsOnTheGuestMainScreen() throws Exception {
        FragmentActivity main = TestSupport.start();
        assertEquals(MainNotLoginActivity.class, main.getClass());
        assertEquals(MainTabFragment.class, TestSupport.topFragment(main).getClass());
    }

    @Test
    public void signedInStartLandsOnTheSignedInMainScreen() throws Exception {
        TestSupport.signIn(TestSupport.newUser("13800000001", "小林"));
        FragmentActivity main = TestSupport.start();
        assertEquals(MainLLActivity.class, main.getClass());
        assertEquals(MainFragment.class, TestSupport.topFragment(main).getClass());
    }
}
