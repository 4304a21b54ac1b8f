/*
 * Tests the discover tab for a signed-in user. openDiscover taps the tab and returns the visible
 * DiscoverFragment, and the test waits for the specials pager and the list below it to fill from
 * the server.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DiscoverApi;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    /** Taps the discover tab of the signed-in main screen and returns its page. */
    public static DiscoverFragment openDiscover(FragmentActivity main) throws Exception {
        main.findViewById(R.id.tab_discover).performClick();
        TestSupport.idle();
        // Returns the first DiscoverFragment in list order whose user-visible hint is set. If
        // there is none, it throws AssertionError instead of returning null.
        for (Fragment f : TestSupport.topFragment(main).getChildFragmentManager().getFragments()) {
            if (f instanceof DiscoverFragment && f.getUserVisibleHint()) {
                return (DiscoverFragment) f;
            }
        }
        throw new AssertionError("no discover page");
    }

    @Test
    public void discoverTabShowsSpecialsAndHotLabels() throws Exception {
        // The special is added before the app starts so that the tab's first load includes it.
        DiscoverApi.addSpecial("城市夜跑", 3, 12);
        TestSupport.signIn(TestSupport.newUser("13800050001", "发现者"));
        FragmentActivity main = TestSupport.start();
        final DiscoverFragment discover = openDiscover(main);
        final ViewPager topics = (ViewPager) discover.getView().findViewById(R.id.vp_topics);
        // Both adapters are set asynchronously, so each one is checked for null before it is
        // counted.
        TestSupport.waitFor(() -> topics.getAdapter() != null && topics.getAdapter().getCount() > 0
                && discover.getListView().getAdapter() != null);
        TestSupport.idle();
        // After idle, the pager's first child is the first special page, and its title must be the
        // one added above.
        TextView title = (TextView) topics.getChildAt(0).findViewById(R.id.special_title);
        assertEquals("城市夜跑", title.getText().toString());
        assertTrue(discover.getListView().getAdapter().getCount() > 1);
    }
}
