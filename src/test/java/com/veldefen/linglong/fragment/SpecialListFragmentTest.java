/*
 * Checks that an openspecial link from a special's web page opens SpecialListFragment for that
 * label and lists only the specials under it. Three specials are seeded, two under label 9 and one
 * under label 5, so the list must hold exactly two rows.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DiscoverApi;

@RunWith(RobolectricTestRunner.class)
public class SpecialListFragmentTest {

    @Test
    public void specialPageLinkListsTheSpecialsOfALabel() throws Exception {
        DiscoverApi.addSpecial("吃喝专题一", 9, 1);
        DiscoverApi.addSpecial("别的标签", 5, 1);
        DiscoverApi.addSpecial("吃喝专题二", 9, 1);
        TestSupport.signIn(TestSupport.newUser("13800050101", "标签专题读者"));
        FragmentActivity main = TestSupport.start();
        final ViewPager topics = (ViewPager) DiscoverFragmentTest.openDiscover(main).getView().findViewById(R.id.vp_topics);
        TestSupport.waitFor(() -> topics.getChildCount() > 0);
        topics.getChildAt(0).findViewById(R.id.wrapper).performClick();
        TestSupport.idle();
        WebView web = (WebView) TestSupport.topFragment(main).getView().findViewById(R.id.web_content);
        // The special's page links to the specials of its label.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "linglongsalon://openspecial?specialId=9");
        TestSupport.idle();
        SpecialListFragment specials = (SpecialListFragment) TestSupport.topFragment(main);
        final ListView list = (ListView) specials.getView().findViewById(R.id.comment_list);
        // Waiting for more than one child makes sure rows are laid out, not just that the adapter
        // is set.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
        // Footer views are subtracted so only special rows count, which gives the two label-9
        // specials.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The later-added label-9 special is the first row.
        assertEquals("吃喝专题二", ((TextView) list.getChildAt(0).findViewById(R.id.special_title)).getText().toString());
    }
}
