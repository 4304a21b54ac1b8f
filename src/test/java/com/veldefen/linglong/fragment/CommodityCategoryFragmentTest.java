/*
 * Opens the shop tab as a guest and scrolls its list until the category grid shows. It then taps
 * the "服饰" cell and checks the category page that starts: its title, and a grid that fills with
 * ten cells whose texts are all goods names with that prefix or prices.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommodityCategoryFragmentTest {

    @Test
    public void categoryCellListsTheGoodsOfThatCategory() throws Exception {
        FragmentActivity main = CommodityFragmentTest.startAsGuest();
        View shop = CommodityFragmentTest.openShop(main).getView();
        CommodityFragmentTest.scrollToView(shop, R.id.gv_commodity_category);
        TestSupport.idle();
        View cell = CommodityFragmentTest.findText(shop, "服饰");
        // findText returns the TextView itself, and that view has no click listener. The loop
        // climbs the parents until it reaches the first ancestor that has one, which is the cell
        // that opens the category.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        View page = CommodityFragmentTest.started(main, CommodityCategoryFragment.class).getView();
        assertEquals("服饰", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        GridView grid = (GridView) page.findViewById(R.id.gv_commodity_category);
        // The category page loads its goods asynchronously. The wait asks for exactly ten items,
        // and idle then lets the grid lay out its child views so that texts can see them.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 10);
        TestSupport.idle();
        for (String text : CommodityFragmentTest.texts(grid)) {
            // Every text shown in the grid must be either a name with the category prefix or a
            // price ending in " 元". The failing text is used as the assertion message.
            assertTrue(text, text.startsWith("服饰好物") || text.endsWith(" 元"));
        }
    }
}
