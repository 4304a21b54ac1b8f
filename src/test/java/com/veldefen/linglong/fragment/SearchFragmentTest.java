/*
 * Exercises SearchFragment, reached from the discover tab's search bar, under Robolectric. The
 * tests seed users and salons through the server APIs, sign in, submit a query in the SearchView
 * and read results from the list inside the ViewPager page's child fragment. People results are
 * checked on screen and, for follows, in DiscoverApi. Topic results are checked for title and tag,
 * and for opening the right SalonDetailFragment.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.widget.FriendButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DiscoverApi;
import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /** From the discover tab's search bar: the search page, on its people tab, after searching {@code key}. */
    static ListView searchPeople(FragmentActivity main, String key) throws Exception {
        DiscoverFragment discover = DiscoverFragmentTest.openDiscover(main);
        discover.getView().findViewById(R.id.search_bar).performClick();
        TestSupport.idle();
        SearchFragment search = (SearchFragment) TestSupport.topFragment(main);
        ((ViewPager) search.getView().findViewById(R.id.pager)).setCurrentItem(1);
        TestSupport.idle();
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery(key, true);
        final ListView list = (ListView) search.getChildFragmentManager().getFragments().get(1).getView()
                .findViewById(R.id.search_result_list);
        // The count the ListView's adapter reports includes header and footer views. A count above
        // one is taken as results having arrived.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    @Test
    public void searchFindsPeopleByName() throws Exception {
        TestSupport.newUser("13800050011", "寻人启事小明");
        TestSupport.newUser("13800050012", "路人");
        TestSupport.signIn(TestSupport.newUser("13800050013", "搜索者"));
        ListView list = searchPeople(TestSupport.start(), "寻人启事");
        // The first result row follows the header views, hence the offset.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("寻人启事小明", ((TextView) row.findViewById(R.id.explored_user_name)).getText().toString());
        // Only the first user's name contains the key, so exactly one row remains once headers and
        // footers are subtracted.
        assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void followButtonFollowsAndCountsMove() throws Exception {
        StandInServer.User star = TestSupport.newUser("13800050021", "关注按钮之星");
        StandInServer.User me = TestSupport.newUser("13800050022", "粉丝");
        TestSupport.signIn(me);
        ListView list = searchPeople(TestSupport.start(), "关注按钮之星");
        FriendButton button = (FriendButton) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.btn_user_relationship);
        button.performClick();
        // Waits for the button's type to become 1 after the follow request. The follower count of
        // 1 shows the follow was stored once.
        TestSupport.waitFor(() -> button.getCurrentType() == 1);
        assertTrue(DiscoverApi.following(me.id).contains(star.id));
        assertEquals(1, DiscoverApi.followers(star.id).size());
    }

    @Test
    public void topicsTabFindsSalonsByTitleAndOpensOne() throws Exception {
        StandInServer.User creator = TestSupport.newUser("13800050211", "话题发起人");
        SalonsApi.Salon salon = SalonsApi.newSalon(creator.id, "深夜食堂的话题");
        // The label set on the server salon is what fills the row's salon_tag checked below.
        salon.labelId = 9;
        SalonsApi.newSalon(creator.id, "无关的话题");
        TestSupport.signIn(TestSupport.newUser("13800050212", "找话题的人"));
        FragmentActivity main = TestSupport.start();
        DiscoverFragmentTest.openDiscover(main).getView().findViewById(R.id.search_bar).performClick();
        TestSupport.idle();
        SearchFragment search = (SearchFragment) TestSupport.topFragment(main); // opens on the topics tab
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("深夜食堂", true);
        final ListView list = (ListView) search.getChildFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.search_result_list);
        // childCount above one also waits for the rows to be laid out, since getChildAt is read
        // next.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1 && list.getChildCount() > 1);
        // Only footers are subtracted here, so index 0 is the single matching salon.
        assertEquals(1, list.getCount() - list.getFooterViewsCount());
        View row = list.getChildAt(0);
        assertEquals("深夜食堂的话题", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("吃喝", ((TextView) row.findViewById(R.id.salon_tag)).getText().toString());
        // Tapping the row's content opens SalonDetailFragment with the salon's id under
        // extra_salon_id, the key open in SalonPostsTest also uses.
        row.findViewById(R.id.content_wrapper).performClick();
        TestSupport.idle();
        assertEquals(salon.id, TestSupport.topFragment(main).getArguments().getInt("extra_salon_id"));
        assertEquals(SalonDetailFragment.class, TestSupport.topFragment(main).getClass());
    }
}
