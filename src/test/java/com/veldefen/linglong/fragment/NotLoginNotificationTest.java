/*
 * Checks that a logged-out user who opens the notification tab sees NotLoginNotificationFragment
 * with its log-in prompt text. It also checks that the fragment's rl_login row leads to
 * LoginActivity. The local await advances the main looper by 100 ms on each poll, so delayed posts
 * run between checks.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class NotLoginNotificationTest {

    /**
     * Each poll idles the main looper for 100 ms of Robolectric's clock before evaluating
     * condition. TestSupport.waitFor repeats the poll until condition returns true.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    @Test
    public void theGuestMessageTabAsksToLogInAndLeadsToTheLogInScreen() throws Exception {
        AccountManager.getInstance().logout(false, null);
        ReflectionHelpers.setStaticField(Account.class, "sAccount", null);
        Account.setAccount(new Account());
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_notification).performClick();
        // A one-slot array lets the lambda hand out the fragment it finds, since lambdas capture
        // only effectively final locals.
        Fragment[] tab = new Fragment[1];
        await(() -> {
            // The tab counts as shown only once its view exists, so the text lookup below cannot
            // run on a detached fragment.
            for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.fl_container).getChildFragmentManager().getFragments()) {
                if (f instanceof NotLoginNotificationFragment && f.getView() != null) {
                    tab[0] = f;
                }
            }
            return tab[0] != null;
        });
        assertEquals("登录后你的通知信息\n将会出现在这里",
                ((TextView) tab[0].getView().findViewById(R.id.tv_describe)).getText().toString());

        tab[0].getView().findViewById(R.id.rl_login).performClick();
        await(() -> TestSupport.topFragment(main) instanceof LoginActivity);
    }
}
