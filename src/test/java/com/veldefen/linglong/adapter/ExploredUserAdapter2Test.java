/*
 * Walks from the Discover page's label list into one label's salon category, then to its users tab
 * and on to a user profile. Two users are made on the StandInServer: one owns a salon under label
 * 1, the other signs in and starts the app through TestSupport. Lists fill only after server
 * replies run on the main looper, so the test waits on each list's adapter before it reads any
 * rows.
 */
package com.veldefen.linglong.adapter;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.DiscoverFragmentTest;
import com.veldefen.linglong.fragment.SalonCategoryFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ExploredUserAdapter2Test {

    /**
     * Trims the text so that padding spaces around it do not break the equality checks; the cast
     * fails if the id names a view that is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void labelUsersTabListsCreatorsAndOpensTheirProfile() throws Exception {
        StandInServer.User creator = TestSupport.newUser("13800050121", "娱乐领域达人");
        // Putting the salon under label 1 is what makes its creator appear in that label's users
        // tab.
        SalonsApi.newSalon(creator.id, "娱乐话题").labelId = 1;
        TestSupport.signIn(TestSupport.newUser("13800050122", "领域访客"));
        FragmentActivity main = TestSupport.start();
        final ListView labels = (ListView) DiscoverFragmentTest.openDiscover(main).getView().findViewById(R.id.list_view);
        // The ListView's adapter counts its header too, so a count of 1 still means no label rows
        // have arrived.
        TestSupport.waitFor(() -> labels.getAdapter() != null && labels.getAdapter().getCount() > 1);
        View first = labels.getAdapter().getView(labels.getHeaderViewsCount(), null, labels); // the row below the header
        assertEquals("娱乐", text(first, R.id.tv_label_name));
        first.findViewById(R.id.tv_show_all).performClick();
        TestSupport.idle();
        SalonCategoryFragment category = (SalonCategoryFragment) TestSupport.topFragment(main);
        ((ViewPager) category.getView().findViewById(R.id.pager)).setCurrentItem(2);
        TestSupport.idle();
        View usersPage = category.getChildFragmentManager().getFragments().get(2).getView();
        final ListView users = (ListView) usersPage.findViewById(R.id.main_page_hot_list_view);
        // Waits on laid-out children rather than on the adapter count, because getChildAt below
        // reads rows that have been laid out.
        TestSupport.waitFor(() -> users.getAdapter() != null && users.getChildCount() > 1);
        View row = users.getChildAt(0);
        assertEquals("娱乐领域达人", text(row, R.id.explored_user_name));
        row.findViewById(R.id.explored_user_top_part).performClick();
        TestSupport.idle();
        assertEquals(UserProfileFragment.class, TestSupport.topFragment(main).getClass());
    }
}
