/*
 * Opens another user's profile from a people search and checks its counts, its follow button and
 * what happens when the user no longer exists. The text helper trims, so spaces around the
 * layout's numbers and labels do not affect the comparisons.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.DiscoverApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserProfileFragmentTest {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void profileShowsCountsAndFollowBackMakesMutual() throws Exception {
        StandInServer.User other = TestSupport.newUser("13800050051", "主页主人");
        StandInServer.User me = TestSupport.newUser("13800050052", "访客");
        // The owner follows the visitor, so the owner's page shows one following and no followers,
        // and the visitor's button offers 加好友.
        DiscoverApi.follow(other.id, me.id, true);
        // One salon by the visitor, favourited by the owner, gives the owner's favourites tab its
        // count of 1.
        server.SalonsApi.newSalon(me.id, "她收藏的话题").favs.add(other.id);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        ListView results = SearchFragmentTest.searchPeople(main, "主页主人");
        // Header views are skipped so the click lands on the first result row.
        results.getChildAt(results.getHeaderViewsCount()).findViewById(R.id.explored_user_top_part).performClick();
        TestSupport.idle();
        final View page = TestSupport.topFragment(main).getView();
        TestSupport.waitFor(() -> "主页主人".equals(text(page, R.id.tv_name)));
        assertEquals("0", text(page, R.id.user_followed_number));
        assertEquals("1", text(page, R.id.user_following_number));
        assertEquals("她收藏的 1", text(page, R.id.user_tab_fav));
        assertEquals("加好友", text(page, R.id.user_friend_btn_text));

        page.findViewById(R.id.user_friend_btn).performClick();
        // Following back must turn the button text to 互相关注, and the server must list the owner
        // among the visitor's follows.
        TestSupport.waitFor(() -> "互相关注".equals(text(page, R.id.user_friend_btn_text)));
        assertTrue(DiscoverApi.following(me.id).contains(other.id));
        assertEquals(DiscoverApi.relation(me.id, other.id), 3);
    }

    @Test
    public void medalTapOnAProfileThatDidNotLoadDoesNothing() throws Exception {
        StandInServer.User gone = TestSupport.newUser("13800050053", "已注销的人");
        TestSupport.signIn(TestSupport.newUser("13800050054", "访客乙"));
        FragmentActivity main = TestSupport.start();
        ListView results = SearchFragmentTest.searchPeople(main, "已注销的人");
        TestSupport.server().users.remove(gone.id); // the account is closed before its profile is opened
        // The finally block puts the removed user back, so the server's user map is whole for
        // later tests even when an assertion fails.
        try {
            results.getChildAt(results.getHeaderViewsCount()).findViewById(R.id.explored_user_top_part).performClick();
            TestSupport.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
            final View page = TestSupport.topFragment(main).getView();
            // A medal tap on a profile that failed to load must leave UserProfileFragment on top
            // without throwing.
            page.findViewById(R.id.iv_medal).performClick();
            TestSupport.idle();
            assertTrue(TestSupport.topFragment(main) instanceof UserProfileFragment);
        } finally {
            TestSupport.server().users.put(gone.id, gone);
        }
    }
}
