package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DiscoverApi;
import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GreatUserFragmentTest {

    /**
     * Offset added to the base number in makeTop so each newly created follower gets its own phone
     * number; it is only ever incremented.
     */
    private static int fans;

    /** Gives the user more followers than anyone has; returns the count. */
    static int makeTop(StandInServer.User user) throws Exception {
        // Highest follower count among every user already on the server, the target user included.
        int most = 0;
        for (Integer id : TestSupport.server().users.keySet()) {
            most = Math.max(most, DiscoverApi.followers(id).size());
        }
        // Adds followers until the count is strictly greater, so ties are broken. If another user
        // has 3 and the target 0, four followers are added, giving 4.
        while (DiscoverApi.followers(user.id).size() <= most) {
            DiscoverApi.follow(TestSupport.newUser(String.valueOf(13900050000L + fans++), "粉丝").id, user.id, true);
        }
        // Read back from the server so the caller compares against what the screen will load.
        return DiscoverApi.followers(user.id).size();
    }

    @Test
    public void rankingListsTheMostFollowedFirstAndOpensTheirProfile() throws Exception {
        StandInServer.User star = TestSupport.newUser("13800050031", "榜首珑主");
        SalonsApi.newSalon(star.id, "榜首的话题");
        // Expected to appear as plain digits in the first row's count field.
        int followers = makeTop(star);
        TestSupport.signIn(TestSupport.newUser("13800050032", "看榜人"));
        FragmentActivity main = TestSupport.start();
        DiscoverFragmentTest.openDiscover(main).getView().findViewById(R.id.master_rank).performClick();
        TestSupport.idle();
        GreatUserFragment ranking = (GreatUserFragment) TestSupport.topFragment(main);
        final ListView list = (ListView) ranking.getView().findViewById(R.id.list_view);
        // The ranking loads after the fragment is shown, so wait for both adapter items and
        // laid-out rows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        GreatUserFragment.GreatUserViewHolder first = GreatUserFragment.GreatUserViewHolder.obtain(list.getChildAt(0));
        assertEquals("榜首珑主", first.nameView.getText().toString());
        assertEquals(String.valueOf(followers), first.collectionCount.getText().toString());
        assertEquals("榜首的话题", first.firstTitle.getText().toString());

        first.avatar.performClick();
        TestSupport.idle();
        final UserProfileFragment profile = (UserProfileFragment) TestSupport.topFragment(main);
        // The profile fills in its name later, so this waits rather than asserting at once.
        TestSupport.waitFor(() -> "榜首珑主".equals(((TextView) profile.getView().findViewById(R.id.tv_name)).getText().toString()));
    }

    @Test
    public void aRowScrolledFromMyOwnOntoOthersShowsTheirFollowButtonAndNoSalon() throws Exception {
        StandInServer.User star = TestSupport.newUser("13800050033", "有话题的人");
        SalonsApi.newSalon(star.id, "只属于榜首的话题");
        makeTop(star);
        // Twelve users with neither salons nor followers rank below the star and make the list
        // long enough to scroll.
        for (int i = 0; i < 12; i++) {
            TestSupport.newUser(String.valueOf(13800050400L + i), "没话题" + i);
        }
        TestSupport.signIn(star); // my own row, the first, hides its follow button
        FragmentActivity main = TestSupport.start();
        DiscoverFragmentTest.openDiscover(main).getView().findViewById(R.id.master_rank).performClick();
        TestSupport.idle();
        final ListView list = (ListView) TestSupport.topFragment(main).getView().findViewById(R.id.list_view);
        // More than twelve items means the salon-less users are loaded, not just the first page.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 12 && list.getChildCount() > 0);
        for (int i = 0; i < 6; i++) { // scrolled down: the rows that leave at the top come back below
            list.scrollListBy(list.getHeight() / 2);
            TestSupport.idle();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            GreatUserFragment.GreatUserViewHolder row = GreatUserFragment.GreatUserViewHolder.obtain(list.getChildAt(i));
            // Only salon-less rows are checked: a reused row that earlier showed my own row had a
            // title and a hidden follow button, which must both be reset.
            if (row.nameView.getText().toString().startsWith("没话题")) {
                assertEquals("", row.firstTitle.getText().toString());
                assertEquals(View.VISIBLE, row.relationButton.getVisibility());
            }
        }
    }
}
