/*
 * Checks that the home page's following tab lists only salons by users the signed-in user follows.
 * Two users each start one salon, the reader follows just one, then the home tab and its attention
 * button are tapped. The HotSalonFragment3 child must show exactly one data row, the followed
 * user's salon, and tapping its avatar must open that user's profile.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DiscoverApi;
import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragment2Test {

    @Test
    public void followingPageShowsSalonsOfWhomIFollowAndOpensTheirProfile() throws Exception {
        StandInServer.User followed = TestSupport.newUser("13800050111", "被我关注的人");
        StandInServer.User stranger = TestSupport.newUser("13800050112", "陌生人");
        SalonsApi.newSalon(stranger.id, "陌生人的话题");
        SalonsApi.newSalon(followed.id, "关注的人的话题");
        StandInServer.User me = TestSupport.newUser("13800050113", "首页读者");
        // Only this follow relation exists, so the stranger's salon must not reach the list.
        DiscoverApi.follow(me.id, followed.id, true);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_home).performClick();
        TestSupport.idle();
        // The home page sits at index 1 of the main screen's pages.
        HomeFragment2 home = (HomeFragment2) MainFragmentTest.page(main, 1);
        home.getView().findViewById(R.id.attention_top_btn).performClick();
        TestSupport.idle();
        HotSalonFragment3 following = null;
        // Scans all child fragments; if several are HotSalonFragment3, the last one found is kept.
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            following = f instanceof HotSalonFragment3 ? (HotSalonFragment3) f : following;
        }
        final ListView list = (ListView) following.getView().findViewById(R.id.main_page_hot_list_view);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Headers and footers count as adapter items, so they are subtracted to leave the salon
        // rows alone.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The first salon row comes right after the header rows.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("关注的人的话题", UserProfileFragmentTest.text(row, R.id.tv_salon_content));
        assertEquals("被我关注的人", UserProfileFragmentTest.text(row, R.id.tv_name));
        row.findViewById(R.id.hiv_avatar).performClick();
        TestSupport.idle();
        final View profile = TestSupport.topFragment(main).getView();
        // The profile name loads later, so this waits for it instead of asserting directly.
        TestSupport.waitFor(() -> "被我关注的人".equals(UserProfileFragmentTest.text(profile, R.id.tv_name)));
    }
}
