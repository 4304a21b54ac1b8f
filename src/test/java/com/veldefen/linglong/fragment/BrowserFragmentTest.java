/*
 * Taps the first goods card in the shop and checks where it leads. A signed-in user gets a
 * BrowserFragment loading the goods page, with YouzanSDK's current user set to that user; a guest
 * gets LoginActivity. openGoodsPage holds the signed-in path and is public so other tests can
 * reuse it.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.model.Account;
import com.youzan.sdk.YouzanSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    /** Signs a new user in, opens the shop and taps the first goods card; returns the goods page once loaded. */
    public static View openGoodsPage(String phone) throws Exception {
        // substring(9) keeps the characters from index 9 on, so an 11-digit phone ending in 02
        // gives the name 小禾02 that the test below asserts.
        StandInServer.User user = TestSupport.newUser(phone, "小禾" + phone.substring(9));
        TestSupport.signIn(user);
        FragmentActivity main = TestSupport.start();
        View shop = CommodityFragmentTest.openShop(main).getView();
        // Waits until the account info has loaded before tapping the card.
        TestSupport.waitFor(() -> Account.getAccount().getInfo() != null);
        CommodityFragmentTest.find(shop, R.id.iv_commodity_icon1).performClick();
        View page = CommodityFragmentTest.started(main, BrowserFragment.class).getView();
        WebView web = (WebView) page.findViewById(R.id.web_content);
        // Waits on the last url the shadow WebView was asked to load, which shows the page was
        // requested, not that it rendered.
        TestSupport.waitFor(() -> "https://h5.koudaitong.com/v2/goods/1".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(String.valueOf(user.id), YouzanSDK.getCurrentUser().getUserId());
        return page;
    }

    @Test
    public void goodsTapRegistersTheShopUserAndLoadsTheGoodsPage() throws Exception {
        View page = openGoodsPage("13811100002");
        TestSupport.waitFor(() -> "青禾好货".equals(((TextView) page.findViewById(R.id.titlebar_title)).getText().toString()));
        assertEquals("小禾02", YouzanSDK.getCurrentUser().getUserName());
    }

    @Test
    public void guestGoodsTapAsksToSignIn() throws Exception {
        FragmentActivity main = CommodityFragmentTest.startAsGuest();
        View shop = CommodityFragmentTest.openShop(main).getView();
        CommodityFragmentTest.find(shop, R.id.iv_commodity_icon1).performClick();
        CommodityFragmentTest.started(main, LoginActivity.class);
    }
}
