package com.veldefen.linglong.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.MainTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void guestStartLandsOnTheGuestMainScreen() throws Exception {
        TestSupport.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainNotLoginActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity main = Robolectric.buildActivity(MainNotLoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment root = main.getSupportFragmentManager().findFragmentById(com.veldefen.linglong.R.id.fl_container);
        assertEquals(MainTabFragment.class, root.getClass());
    }
}
