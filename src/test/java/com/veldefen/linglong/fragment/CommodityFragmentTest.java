/*
 * Tests the shop tab and provides the view and navigation helpers that the other fragment tests
 * share. texts, find and findText walk a view tree depth first, in child order, and prune any view
 * that is not VISIBLE together with its subtree. startAsGuest, openShop and scrollToView drive the
 * app the way a user would. started polls the activity's fragment manager for the page that a tap
 * opened. Callers start the app, either with startAsGuest or after signing in, before calling
 * openShop, because openShop waits on shop content loaded from the server.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.SalonsApi;
import server.ShopApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CommodityFragmentTest {

    /** The texts of the shown views under the view. */
    public static List<String> texts(View view) {
        // Collects texts in pre-order, so a TextView's own text comes before anything below it. An
        // invisible or gone view adds nothing, and neither do its children. A null view gives an
        // empty list.
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The first shown view with the id under the view. */
    public static View find(View view, int id) {
        // The first match in depth-first child order wins. A matching id inside a hidden subtree
        // is skipped, but a visible view with the same id elsewhere is still found. A null result
        // is the signal scrollToView uses to keep scrolling.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view whose text is the text. */
    public static View findText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must be equal, so a view showing "服饰" matches this text, while one
        // showing "服饰好物1" does not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the app as a guest (no account left by an earlier test). */
    public static FragmentActivity startAsGuest() throws Exception {
        // Clears any stored account so the app comes up in its signed-out state.
        com.veldefen.linglong.model.Account.logout();
        return TestSupport.start();
    }

    /** Starts the app and opens the shop tab as the user does; returns its page once loaded. */
    public static CommodityFragment openShop(FragmentActivity main) throws Exception {
        // The tab click swaps the child fragment shown under the top fragment. idle runs the
        // posted transactions so that getFragments below includes the shop page.
        main.findViewById(R.id.tab_commodity).performClick();
        TestSupport.idle();
        Fragment root = TestSupport.topFragment(main);
        CommodityFragment shop = null;
        // If more than one CommodityFragment is in the list, the last one in list order is the one
        // kept.
        for (Fragment f : root.getChildFragmentManager().getFragments()) {
            if (f instanceof CommodityFragment) {
                shop = (CommodityFragment) f;
            }
        }
        final View page = shop.getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_list);
        // the header rows show, and the chain behind them (categories, first page of goods) has answered
        TestSupport.waitFor(() -> texts(page).contains("茶话会") && list.getAdapter().getItemCount() > 20);
        return shop;
    }

    /** Scrolls the shop list as the user does until a view with the id shows; returns it. */
    public static View scrollToView(View page, int id) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_list);
        // Steps through adapter positions from 0 upward and stops as soon as a visible view with
        // the id exists. scrollToPosition only binds rows near the given position, so stepping one
        // position at a time is what brings each row into the tree. The method returns null if the
        // last position is passed without a match.
        for (int i = 0; i < list.getAdapter().getItemCount() && find(page, id) == null; i++) {
            list.scrollToPosition(i);
            TestSupport.idle();
        }
        return find(page, id);
    }

    /** The page of the type that was started last on the main screen (the stack's top page). */
    public static Fragment started(FragmentActivity main, Class<?> type) throws Exception {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand back the fragment it found.
        Fragment[] found = new Fragment[1];
        TestSupport.waitFor(() -> {
            // Each poll rescans the fragment list and keeps the last added, non-hidden
            // SupportFragment as the top page. The wait ends only when that page is of the
            // requested type, so a page whose transaction has not finished is waited for rather
            // than reported wrongly.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof me.yokeyword.fragmentation.SupportFragment && f.isAdded() && !f.isHidden()) {
                    found[0] = f;
                }
            }
            return type.isInstance(found[0]);
        });
        return found[0];
    }

    @Test
    public void shopTabShowsRecommendedUpcomingCategoriesAndGoods() throws Exception {
        FragmentActivity main = CommodityFragmentTest.startAsGuest();
        View page = openShop(main).getView();
        List<String> shown = texts(page);
        // The header text and goods from two different categories must all appear, which shows
        // that the header rows and the goods rows both rendered.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("茶话会", "家居好物1", "服饰好物2")));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_list);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 20);
        // After the scroll to the last position, the list's tail is bound. The title expected
        // there is the item at GOODS.size() - 20; for example, with 50 goods that is index 30.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestSupport.idle();
        assertTrue(texts(page).toString(), texts(page).contains(ShopApi.GOODS.get(ShopApi.GOODS.size() - 20).title));
    }

    @Test
    public void bannerShowsAndATapOpensItsPage() throws Exception {
        // The banner is added before the app starts so that the shop's first load already includes
        // it.
        SalonsApi.addBanner("春日茶会", "banner-1.png", "http://127.0.0.1:9/banner/1", 0);
        FragmentActivity main = CommodityFragmentTest.startAsGuest();
        android.support.v4.view.ViewPager pager = ((com.veldefen.linglong.widget.ImageCycleView) openShop(main).getView()
                .findViewById(R.id.image_cycle_view)).getViewPager();
        // One banner gives one page in the cycle view's pager, and that page's content description
        // carries the banner title.
        TestSupport.waitFor(() -> pager.getChildCount() == 1);
        assertEquals("春日茶会", pager.getChildAt(0).getContentDescription());
        pager.getChildAt(0).performClick();
        View web = started(main, CommonWebFragment.class).getView().findViewById(R.id.web_content);
        // Robolectric's WebView shadow records each load instead of fetching it, so the last
        // loaded URL shows which page the tap opened.
        TestSupport.waitFor(() -> "http://127.0.0.1:9/banner/1".equals(shadowOf((android.webkit.WebView) web).getLastLoadedUrl()));
    }

    @Test
    public void remindMeIsKeptForTheSignedInUser() throws Exception {
        StandInServer.User user = TestSupport.newUser("13811100001", "阿青");
        TestSupport.signIn(user);
        FragmentActivity main = TestSupport.start();
        View page = openShop(main).getView();
        // tv_remind_me is an ImageView here. Its drawable's source resource is how the test tells
        // remind_me from reminded.
        ImageView remind = (ImageView) scrollToView(page, R.id.tv_remind_me);
        assertTrue(texts(page).contains("明前龙井预售"));
        assertEquals(R.drawable.remind_me, shadowOf(remind.getDrawable()).getCreatedFromResId());
        remind.performClick();
        // The first tap must record 101 in ShopApi's reminders for this user, and the icon must
        // then switch to reminded. A second tap must remove 101 again, so the reminder toggles and
        // is kept per user.
        TestSupport.waitFor(() -> ShopApi.REMINDERS.get(user.id) != null && ShopApi.REMINDERS.get(user.id).contains(101));
        TestSupport.waitFor(() -> shadowOf(((ImageView) find(page, R.id.tv_remind_me)).getDrawable()).getCreatedFromResId() == R.drawable.reminded);
        find(page, R.id.tv_remind_me).performClick();
        TestSupport.waitFor(() -> !ShopApi.REMINDERS.get(user.id).contains(101));
    }
}
