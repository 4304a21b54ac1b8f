/*
 * Robolectric tests for the guest main screen and for behaviour both main screens share: the
 * first-run guide, the tab pages, a double tap on the home tab, and the TOP_PAGE extra that opens
 * a page over either main screen. startAsGuest logs out before TestSupport.start, so the guest
 * activity comes up. find locates the first view of a given type by depth-first search. touch
 * dispatches raw motion events, so swipes and taps can be built with chosen timing.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.app.MainNotLoginActivity;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.widget.MyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.SalonsApi;

/** The guest main screen (MainNotLoginActivity, root MainTabFragment) and what both main screens share. */
@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentTest {

    private static FragmentActivity startAsGuest() throws Exception {
        Account.logout();
        return TestSupport.start();
    }

    /**
     * The down time equals the event time; only x varies between calls, and y stays at 10.
     */
    private static void touch(View view, int action, long time, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 10, 0));
    }

    /**
     * Returns the view itself when it matches, otherwise the first match in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void guestStartShowsFiveTabsUnderTheFirstRunGuide() throws Exception {
        FragmentActivity main = startAsGuest();
        MyViewPager guide = find(main.findViewById(R.id.content_wrapper), MyViewPager.class);
        assertEquals(5, guide.getAdapter().getCount());
        // From the last guide page, a down at x 300 and an up at x 50 100 ms later is a left swipe
        // past the end. It must remove the guide and set pref_has_guide_view_shown.
        guide.setCurrentItem(4, false);
        long now = SystemClock.uptimeMillis();
        touch(guide, MotionEvent.ACTION_DOWN, now, 300);
        touch(guide, MotionEvent.ACTION_UP, now + 100, 50);
        TestSupport.idle();
        assertNull(find(main.findViewById(R.id.content_wrapper), MyViewPager.class));
        assertTrue(PrefsStore.getBoolean("pref_has_guide_view_shown", false));

        // Once the guide is gone, a hint overlay must be visible, and one click must hide it.
        View hint = main.findViewById(R.id.guide_view_main);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());

        int[] tabs = {R.id.tab_commodity, R.id.tab_home, R.id.tab_discover, R.id.tab_notification, R.id.tab_me};
        // The guest pages at positions 3 and 4 differ from the signed-in screen's; the other three
        // classes are the same.
        Class<?>[] pages = {CommodityFragment.class, HomeFragment2.class, DiscoverFragment.class, NotLoginNotificationFragment.class, NotLoginMeFragment.class};
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            TestSupport.idle();
            assertEquals(i, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
            assertEquals(pages[i], MainFragmentTest.page(main, i).getClass());
        }
        // The loop ended on tab 0, so the page name is that page's. Tapping me then changes the
        // name without any idle.
        assertEquals("好货页面", com.veldefen.linglong.LinglongApplication.getInstance().getPageName());
        main.findViewById(R.id.tab_me).performClick();
        assertEquals("我的个人页", com.veldefen.linglong.LinglongApplication.getInstance().getPageName());
    }

    @Test
    public void doubleTapOnTheHomeTabReloadsTheHomePage() throws Exception {
        FragmentActivity main = startAsGuest();
        View home = main.findViewById(R.id.tab_home);
        home.performClick();
        TestSupport.idle();
        View page = MainFragmentTest.page(main, MainTabFragment.TAB_HOME).getView();
        SwipeRefreshLayout spinner = find(page, SwipeRefreshLayout.class);
        // The first load must finish before the salon is added, so the new salon can only appear
        // through a reload.
        TestSupport.waitFor(() -> !spinner.isRefreshing());
        // The new salon gets a pv of one billion; after idling, the page must still not show it,
        // which shows no reload has happened yet.
        SalonsApi.newSalon(1, "双击刷新后的沙龙").pv = 1_000_000_000;
        TestSupport.idle();
        assertFalse(MainFragmentTest.hasText(page, "双击刷新后的沙龙"));

        // Two down/up pairs (ups at +50 and +200, second down at +150) form the double tap that
        // must trigger the reload.
        long now = SystemClock.uptimeMillis();
        touch(home, MotionEvent.ACTION_DOWN, now, 10);
        touch(home, MotionEvent.ACTION_UP, now + 50, 10);
        touch(home, MotionEvent.ACTION_DOWN, now + 150, 10);
        touch(home, MotionEvent.ACTION_UP, now + 200, 10);
        TestSupport.waitFor(() -> MainFragmentTest.hasText(page, "双击刷新后的沙龙"));
    }

    @Test
    public void aTopPageExtraOpensThatPageOverTheMainScreen() throws Exception {
        // A TOP_PAGE extra naming a fragment class must open that page on top when the guest
        // screen is created.
        Intent guestPush = new Intent(RuntimeEnvironment.getApplication(), MainNotLoginActivity.class)
                .putExtra(MainNotLoginActivity.TOP_PAGE, AboutFragment.class);
        ActivityController<MainNotLoginActivity> guestScreen = Robolectric.buildActivity(MainNotLoginActivity.class, guestPush).setup();
        FragmentActivity guest = guestScreen.get();
        TestSupport.idle();
        assertEquals(AboutFragment.class, TestSupport.topFragment(guest).getClass());
        guestScreen.recreate(); // the phone is turned: the restored page is not opened a second time
        TestSupport.idle();
        // Counts AboutFragment instances after the restore; exactly one shows the extra was not
        // acted on again.
        int abouts = 0;
        for (Fragment fragment : guestScreen.get().getSupportFragmentManager().getFragments()) {
            abouts += fragment instanceof AboutFragment ? 1 : 0;
        }
        assertEquals(1, abouts);

        // The same extra, delivered through onNewIntent to a running signed-in screen, must also
        // open the page. onNewIntent is protected, so it is called by reflection.
        TestSupport.signIn(TestSupport.newUser("13900000201", "林七"));
        FragmentActivity main = TestSupport.start();
        Intent push = new Intent(main, MainLLActivity.class).putExtra(MainLLActivity.TOP_PAGE, AboutFragment.class);
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, push));
        TestSupport.idle();
        assertEquals(AboutFragment.class, TestSupport.topFragment(main).getClass());
    }
}
