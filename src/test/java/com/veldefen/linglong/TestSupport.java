package com.veldefen.linglong;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.veldefen.linglong.app.SplashActivity;
import com.veldefen.linglong.model.Account;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import server.StandInServer;

/** Starts the app as a phone does, on the server stand-in, and runs the main looper while it works. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The request queue of the app the last start() ran in. */
    private static com.android.volley.RequestQueue lastQueue;

    public static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    /** A new user on the server, signed in there; the app is not told. */
    public static StandInServer.User newUser(String phone, String name) throws Exception {
        StandInServer.User user = server().addUser();
        user.phone = phone;
        user.name = name;
        user.passwordHash = com.veldefen.linglong.utils.AppUtils.md5("secret1");
        return user;
    }

    /** Puts the user's account into the app, as a log-in leaves it. */
    public static void signIn(StandInServer.User user) throws Exception {
        ReflectionHelpers.setStaticField(Account.class, "sAccount", null);
        Account account = new Account();
        account.setUserid(user.id);
        account.setToken(server().signIn(user));
        Account.setAccount(account);
    }

    /**
     * Launches SplashActivity, runs the looper until the splash hands on and starts the activity it hands on to
     * (MainNotLoginActivity for a guest, MainLLActivity when signed in).
     */
    public static FragmentActivity start() throws Exception {
        server();
        // Replies still due to an earlier test's app would run on this test's main looper (an old user's info, a
        // signed-out answer): they are dropped.
        com.android.volley.RequestQueue queue = com.veldefen.linglong.LinglongApplication.getInstance().getRequestQueue();
        if (lastQueue != null && lastQueue != queue) {
            lastQueue.cancelAll(request -> true);
        }
        lastQueue = queue;
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // no subscribers of earlier tests
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash handed on", next);
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(next.getComponent().getClassName());
        FragmentActivity main = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return main;
    }

    /**
     * Runs what is due on the main looper. An endless animation (a spinner) keeps asking for frames, so the tasks
     * are run a bounded number at a time instead of until the looper is idle.
     */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** The fragment on top of the activity's fragment stack (the visible page). */
    public static Fragment topFragment(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded() && !fragment.isHidden()
                    && !(fragment instanceof com.bumptech.glide.manager.SupportRequestManagerFragment)) { // Glide's, no page
                return fragment;
            }
        }
        return null;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }

    /** A device's content provider that tests only query: it starts, and writes nothing. */
    public abstract static class QueryOnlyProvider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
