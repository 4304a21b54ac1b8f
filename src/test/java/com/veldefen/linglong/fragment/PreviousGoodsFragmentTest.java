/*
 * Checks that, for a guest, the shop's previous_bottom_view opens PreviousGoodsFragment listing
 * "往期好货" and past goods. It reuses CommodityFragmentTest's helpers to start, open the shop, scroll
 * and read texts.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreviousGoodsFragmentTest {

    @Test
    public void showAllListsThePreviousGoods() throws Exception {
        FragmentActivity main = CommodityFragmentTest.startAsGuest();
        View shop = CommodityFragmentTest.openShop(main).getView();
        CommodityFragmentTest.scrollToView(shop, R.id.previous_bottom_view).performClick();
        View page = CommodityFragmentTest.started(main, PreviousGoodsFragment.class).getView();
        // Waits for one known good first so the full check runs after the list has loaded.
        TestSupport.waitFor(() -> CommodityFragmentTest.texts(page).contains("家居好物4"));
        assertTrue(CommodityFragmentTest.texts(page).containsAll(Arrays.asList("往期好货", "家居好物4", "服饰好物5")));
    }
}
