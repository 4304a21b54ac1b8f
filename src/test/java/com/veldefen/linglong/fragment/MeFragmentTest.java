package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.utils.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CoreApi;
import server.DiscoverApi;
import server.PostsApi;
import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    /** Taps the "me" tab of the signed-in main screen and waits for my profile. */
    static View openMe(FragmentActivity main, final String name) throws Exception {
        main.findViewById(R.id.tab_me).performClick();
        TestSupport.idle();
        View page = null;
        // Only a MeFragment with its user-visible hint set counts, and the last such match in the
        // list is kept.
        for (Fragment f : TestSupport.topFragment(main).getChildFragmentManager().getFragments()) {
            if (f instanceof MeFragment && f.getUserVisibleHint()) {
                page = f.getView();
            }
        }
        // A final copy is needed because the lambda cannot capture page, which is reassigned in
        // the loop.
        final View me = page;
        TestSupport.waitFor(() -> name.equals(UserProfileFragmentTest.text(me, R.id.tv_name)));
        return me;
    }

    @Test
    public void meTabShowsMyFollowAndSalonCounts() throws Exception {
        StandInServer.User me = TestSupport.newUser("13800050061", "我自己");
        StandInServer.User fan = TestSupport.newUser("13800050062", "甲粉");
        DiscoverApi.follow(fan.id, me.id, true);
        DiscoverApi.follow(TestSupport.newUser("13800050063", "乙粉").id, me.id, true);
        DiscoverApi.follow(me.id, TestSupport.newUser("13800050064", "偶像").id, true);
        // Two salons of my own give the authored count of 2. Only the second is put on a banner,
        // and the hot count is expected to be 1.
        SalonsApi.newSalon(me.id, "我发起的一");
        SalonsApi.addBanner("推荐", "", "", SalonsApi.newSalon(me.id, "我发起的二").id);
        SalonsApi.Salon theirs = SalonsApi.newSalon(fan.id, "别人的话题");
        // Favouriting and taking part in another user's salon give 1 each; the single event post
        // gives the activity count of 1.
        theirs.favs.add(me.id);
        theirs.takers.add(me.id);
        PostsApi.addEventPost(PostsApi.addEvent("活动", 1).id, me.id, "[]");
        TestSupport.signIn(me);
        View page = openMe(TestSupport.start(), "我自己");
        assertEquals("2", UserProfileFragmentTest.text(page, R.id.me_followed_number));
        assertEquals("1", UserProfileFragmentTest.text(page, R.id.me_following_number));
        assertEquals("2", UserProfileFragmentTest.text(page, R.id.me_tab_author1_count));
        assertEquals("我收藏的 1", UserProfileFragmentTest.text(page, R.id.me_tab_fav));
        assertEquals("1", UserProfileFragmentTest.text(page, R.id.me_tab_involve1_count));
        assertEquals("1", UserProfileFragmentTest.text(page, R.id.me_tab_activity_count));
        assertEquals("1", UserProfileFragmentTest.text(page, R.id.user_hot_count));
    }

    @Test
    public void followersEntryListsMyFollowers() throws Exception {
        StandInServer.User me = TestSupport.newUser("13800050071", "被关注者");
        DiscoverApi.follow(TestSupport.newUser("13800050072", "追随者丙").id, me.id, true);
        DiscoverApi.follow(me.id, TestSupport.newUser("13800050073", "不相干").id, true);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        openMe(main, "被关注者").findViewById(R.id.me_followed).performClick();
        TestSupport.idle();
        final ListView list = (ListView) ((FriendListFragment) TestSupport.topFragment(main)).getView().findViewById(R.id.friend_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount() > 0);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount());
        // The first data row's child index is the header count, which holds while the list is at
        // the top.
        assertEquals("追随者丙", ((TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.friend_name)).getText().toString());
    }

    @Test
    public void tapOnTheFooterOfALongFollowerListOpensNothing() throws Exception {
        StandInServer.User me = TestSupport.newUser("13800050081", "很多粉丝");
        for (int i = 0; i < 21; i++) { // one more than a page: the footer shows its spinner
            DiscoverApi.follow(TestSupport.newUser(String.valueOf(13800050300L + i), "粉丝" + i).id, me.id, true);
        }
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        openMe(main, "很多粉丝").findViewById(R.id.me_followed).performClick();
        TestSupport.idle();
        final ListView list = (ListView) ((FriendListFragment) TestSupport.topFragment(main)).getView().findViewById(R.id.friend_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 20);
        list.setSelection(list.getAdapter().getCount() - 2); // the last row, and the footer below it
        TestSupport.idle();
        View footer = list.findViewById(R.id.footer_wrapper);
        // The tap lands on the vertical middle of the footer, in the list's coordinates, and lasts
        // 50 ms.
        int y = (footer.getTop() + footer.getBottom()) / 2;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, y, 0));
        // The main looper is run 500 ms ahead so delayed click handling can fire before the check
        // that no page was opened.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(FriendListFragment.class, TestSupport.topFragment(main).getClass());
    }

    @Test
    public void myRowInTheRankingOpensMyProfilePage() throws Exception {
        StandInServer.User me = TestSupport.newUser("13800050131", "榜上的我");
        // makeTop returns the number of followers it gave me, and my profile page must show that
        // number.
        int followers = GreatUserFragmentTest.makeTop(me);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        DiscoverFragmentTest.openDiscover(main).getView().findViewById(R.id.master_rank).performClick();
        TestSupport.idle();
        final ListView list = (ListView) TestSupport.topFragment(main).getView().findViewById(R.id.list_view);
        // my avatar opens my own page only once my info is known (Account.isSelf)
        TestSupport.waitFor(() -> list.getChildCount() > 0 && MainFragmentTest.userInfoLoaded());
        // Row 0 is expected to be me, at the top of the ranking.
        GreatUserFragment.GreatUserViewHolder.obtain(list.getChildAt(0)).avatar.performClick();
        TestSupport.idle();
        final ProfileFragment profile = (ProfileFragment) TestSupport.topFragment(main);
        TestSupport.waitFor(() -> "榜上的我".equals(UserProfileFragmentTest.text(profile.getView(), R.id.tv_name)));
        assertEquals(String.valueOf(followers), UserProfileFragmentTest.text(profile.getView(), R.id.me_followed_number));
    }

    @Test
    public void takenPartEntryListsMySalonsAndOneOpensOnTop() throws Exception {
        StandInServer.User me = TestSupport.newUser("13800050141", "参与者");
        SalonsApi.Salon joined = SalonsApi.newSalon(TestSupport.newUser("13800050142", "发起人").id, "我参与过的话题");
        // Recording me as a taker puts the other user's salon in my taken-part list.
        SalonsApi.tookPart(joined.id, me.id);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        openMe(main, "参与者").findViewById(R.id.me_tab_involve1).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof DraftListFragment2);
        ListView list = (ListView) TestSupport.topFragment(main).getView().findViewById(R.id.draft_list_view);
        // Waits for both the salon's id in the list and a laid-out child past the headers, so the
        // first data row can be clicked.
        TestSupport.waitFor(() -> SalonListsTest.salonIds(list).contains(joined.id) && list.getChildCount() > list.getHeaderViewsCount());
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.salon_card_bottom_part).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof SalonDetailFragment);
        View detail = TestSupport.topFragment(main).getView();
        TestSupport.waitFor(() -> joined.title.equals(UserProfileFragmentTest.text(detail, R.id.tv_salon_title)));
    }

    @Test
    public void orderEntryFollowsTheServersInvitationSetting() throws Exception {
        TestSupport.signIn(TestSupport.newUser("13800050151", "买家"));
        try {
            // Each pass sets the server's invitationCode and starts a fresh screen; the order
            // entry must be visible only when the code is 1. The finally block removes the setting
            // so later tests do not inherit it.
            for (int setting = 0; setting <= 1; setting++) {
                // An effectively final copy of the loop counter, so the wait's lambda can read it.
                int code = setting;
                CoreApi.settings.put("invitationCode", String.valueOf(code));
                FragmentActivity main = TestSupport.start();
                TestSupport.waitFor(() -> PrefsStore.getInt("pref_settings_invitation_code", -1) == code); // util/setting answered
                assertEquals(code == 1, openMe(main, "买家").findViewById(R.id.me_order).getVisibility() == View.VISIBLE);
            }
        } finally {
            CoreApi.settings.remove("invitationCode");
        }
    }

    @Test
    public void myOwnProfilePageListsEachTabsSalonsAndHidesTheOrderEntryWhenTheSettingIsOff() throws Exception {
        StandInServer.User me = TestSupport.newUser("13800050161", "看自己");
        StandInServer.User other = TestSupport.newUser("13800050162", "别人");
        SalonsApi.Salon mine = SalonsApi.newSalon(me.id, "我发起的话题");
        SalonsApi.Salon faved = SalonsApi.newSalon(other.id, "我收藏的话题");
        faved.favs.add(me.id);
        SalonsApi.Salon joined = SalonsApi.newSalon(other.id, "我参与的话题");
        SalonsApi.tookPart(joined.id, me.id);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start(); // the server's invitation setting is 0
        // My profile is reached through the avatar on my salon's card in the hot feed. The wait on
        // userInfoLoaded comes before the click for the same reason as in the ranking test.
        View card = SalonDetailTest.hotFeedCard(main, mine);
        TestSupport.waitFor(MainFragmentTest::userInfoLoaded);
        card.findViewById(R.id.hiv_avatar).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof ProfileFragment);
        View page = TestSupport.topFragment(main).getView();
        assertEquals(View.GONE, page.findViewById(R.id.me_order).getVisibility());
        ListView list = (ListView) page.findViewById(R.id.me_detail_list);
        RadioGroup tabs = (RadioGroup) page.findViewById(R.id.me_tab_container);
        SalonsApi.Salon[] expected = {faved, joined, mine}; // the tabs' order: 收藏, 参与, 发起
        for (int i = 0; i < 3; i++) {
            tabs.getChildAt(i).performClick();
            int id = expected[i].id;
            // Each tab must list exactly its one salon, compared as a single-element list of ids.
            TestSupport.waitFor(() -> SalonListsTest.salonIds(list).equals(java.util.Collections.singletonList(id)));
        }
        // The row's adapter position is the header count. After scrolling, its child index is that
        // position minus the first visible position.
        int row = list.getHeaderViewsCount();
        list.setSelection(row); // the user scrolls past the header to the row
        TestSupport.waitFor(() -> list.getLastVisiblePosition() >= row);
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.salon_card_bottom_part).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof SalonDetailFragment);
        View detail = TestSupport.topFragment(main).getView();
        TestSupport.waitFor(() -> mine.title.equals(UserProfileFragmentTest.text(detail, R.id.tv_salon_title)));
    }
}
