/*
 * Tests the shop search page, which is reached from the search bar on the shop tab. search opens
 * the page and types the keyword, and the tests then wait on the result ListView's adapter count
 * while results arrive page by page.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommoditySearchFragmentTest {

    /** Opens the shop search from the shop tab and types the keyword; returns the result list. */
    static ListView search(FragmentActivity main, String keyword) throws Exception {
        View shop = CommodityFragmentTest.openShop(main).getView();
        // find returns null while the search bar is not visible, so openShop has to return a
        // loaded page first.
        CommodityFragmentTest.find(shop, R.id.ll_search).performClick();
        View page = CommodityFragmentTest.started(main, CommoditySearchFragment.class).getView();
        ((EditText) page.findViewById(R.id.et_commodity_search)).setText(keyword);
        return (ListView) page.findViewById(R.id.list_view);
    }

    @Test
    public void searchListsTheGoodsWhoseNameMatches() throws Exception {
        FragmentActivity main = CommodityFragmentTest.startAsGuest();
        View shop = CommodityFragmentTest.openShop(main).getView();
        ListView list = search(main, "家居");
        View page = list.getRootView();
        // Ten matches are expected for "家居", and every shown text in the list must carry that
        // prefix.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 10);
        TestSupport.idle();
        for (String text : CommodityFragmentTest.texts(list)) {
            assertTrue(text, text.startsWith("家居好物"));
        }
        CommodityFragmentTest.find(page, R.id.tv_cancel).performClick();
        TestSupport.idle();
        // Cancel pops the search page. openShop taps the tab again and must get back the same root
        // view, which shows the shop page was kept rather than rebuilt.
        assertEquals(shop, CommodityFragmentTest.openShop(main).getView());
    }

    @Test
    public void scrollingToTheEndAddsTheNextPageOfMatches() throws Exception {
        ListView list = search(CommodityFragmentTest.startAsGuest(), "好物");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 20);
        // The first page holds twenty matches. Dragging to the last row must load the next page,
        // which adds ten more.
        ProductListFragmentTest.dragToEnd(list, 20);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 30);
    }
}
