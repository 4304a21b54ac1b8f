/*
 * Checks the product list that a salon's shopping button opens: its rows show the salon's goods,
 * and dragging to the end loads the next page. openProducts seeds a user, a salon and n goods in
 * ShopApi, signs in, and opens the salon through a web page link. It then waits for the salon's
 * goods to load and opens the list. dragToEnd feeds synthetic touch drags until more rows arrive.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SalonsApi;
import server.ShopApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductListFragmentTest {

    /** Opens the product list of a new salon with n products, as its shopping button does; returns the list. */
    static ListView openProducts(String phone, int n) throws Exception {
        StandInServer.User user = TestSupport.newUser(phone, "小店");
        SalonsApi.Salon salon = SalonsApi.newSalon(user.id, "好物沙龙");
        for (int i = 1; i <= n; i++) {
            // The price is "5", then i, then ".00", so i=1 gives "51.00" and i=12 gives "512.00".
            ShopApi.addGood("沙龙臻品" + i, "5" + i + ".00", 0, salon.id);
        }
        TestSupport.signIn(user);
        FragmentActivity main = TestSupport.start();
        CommonWebFragmentTest.tapLink(CommonWebFragmentTest.openPage(main, "http://127.0.0.1:9/salons"),
                "linglongsalon://opensalon?salonId=" + salon.id);
        SalonDetailFragment salonPage = (SalonDetailFragment) CommodityFragmentTest.started(main, SalonDetailFragment.class);
        View detail = salonPage.getView();
        // the page has its title and has loaded the salon's goods (what its shopping button opens)
        TestSupport.waitFor(() -> CommodityFragmentTest.texts(detail).contains("好物沙龙")
                && org.robolectric.util.ReflectionHelpers.getField(salonPage, "commodityResult") != null);
        // The button is clicked only after commodityResult is set, the data the button's page is
        // opened from.
        detail.findViewById(R.id.iv_show_commodity_btn).performClick();
        View page = CommodityFragmentTest.started(main, ProductListFragment.class).getView();
        ListView list = (ListView) page.findViewById(R.id.products_list_view);
        // Waits for a count above min(n, 20): n=3 needs more than 3 rows, and n=25 more than 20.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > Math.min(n, 20));
        TestSupport.idle();
        return list;
    }

    /** Drags the list up as the user does until it holds more than n rows (a next page came in). */
    public static void dragToEnd(ListView list, int n) throws Exception {
        // At most 20 drags are made, and the loop stops as soon as the count passes n.
        for (int i = 0; i < 20 && list.getAdapter().getCount() <= n; i++) {
            long t = android.os.SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f;
            // A drag starts 5 px above the bottom, moves up in 20 px steps and lifts 5 px from the
            // top. For a height of 400 the moves run from y=375 down to y=15.
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, list.getHeight() - 5, 0));
            for (int y = list.getHeight() - 25; y > 5; y -= 20) {
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
            }
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x, 5, 0));
            // Advancing the looper 2 s lets the scroll settle and any paging request start; the
            // short sleep and idle give its reply time to land.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            Thread.sleep(50);
            TestSupport.idle();
        }
    }

    @Test
    public void salonShoppingButtonListsTheSalonsProducts() throws Exception {
        View page = openProducts("13811100006", 3).getRootView();
        assertTrue(CommodityFragmentTest.texts(page).containsAll(java.util.Arrays.asList("玲珑好货", "沙龙臻品1", "沙龙臻品2")));
    }

    @Test
    public void scrollingToTheEndLoadsTheSalonsNextPage() throws Exception {
        ListView list = openProducts("13811100007", 25);
        // Waits for more than 21 rows; the next page must then bring the count to 26, the 25 goods
        // plus one more row.
        dragToEnd(list, 21);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 26);
        // Only the first 25 items are checked as goods; the last adapter item is left out.
        for (int i = 0; i < 25; i++) {
            assertTrue(((com.veldefen.linglong.model.Commodity) list.getAdapter().getItem(i)).getTitle().startsWith("沙龙臻品"));
        }
    }
}
