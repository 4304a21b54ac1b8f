/*
 * Tests the onboarding a finished sign-up leads to. startAsNewUser starts the normal main screen,
 * resets the EventBus default instance, then launches MainLLActivity again with the isNewUser
 * extra and waits until HotUsersFragment is on top. The test completes the recommended-user step
 * and checks the follows made, then picks three interest areas by name in InterestAreaFragment and
 * checks that exactly their label ids are subscribed before MainFragment appears.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MainLLActivity;
import com.veldefen.linglong.model.Label;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import server.DiscoverApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HotUsersFragmentTest {

    /** The main screen as a finished sign-up opens it (MainLLActivity with isNewUser, as RegisterInfoFragment does). */
    static FragmentActivity startAsNewUser(StandInServer.User me) throws Exception {
        TestSupport.signIn(me);
        // Runs the regular start first; the new-user activity is built separately below.
        TestSupport.start();
        // EventBus.getDefault creates a new bus when this field is null, so the second activity
        // gets a bus without the subscribers the first screen registered.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // the splash's main screen is left behind
        Intent intent = new Intent().putExtra("isNewUser", true);
        // An explicit component in the app's package routes the intent to MainLLActivity.
        intent.setClassName("com.veldefen.linglong", MainLLActivity.class.getName());
        // setup drives the activity through create, start and resume before the fragment check.
        FragmentActivity main = Robolectric.buildActivity(MainLLActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof HotUsersFragment);
        return main;
    }

    @Test
    public void newUserFollowsRecommendedUsersThenPicksInterests() throws Exception {
        TestSupport.newUser("13800050081", "推荐甲");
        TestSupport.newUser("13800050082", "推荐乙");
        StandInServer.User me = TestSupport.newUser("13800050083", "新人");
        FragmentActivity main = startAsNewUser(me);
        main.findViewById(R.id.btn_complete).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof InterestAreaFragment);
        assertFalse(DiscoverApi.following(me.id).isEmpty());
        // The follow count is capped at three and at the number of other users: three or more
        // others give 3, two give 2.
        assertEquals(DiscoverApi.following(me.id).size(), Math.min(3, TestSupport.server().users.size() - 1));

        // Interest areas: three picked by name; their ids are subscribed.
        InterestAreaFragment picker = (InterestAreaFragment) TestSupport.topFragment(main);
        RecyclerView grid = (RecyclerView) picker.getView().findViewById(R.id.rv_type);
        Set<Integer> expected = new HashSet<>();
        // Starts at 1, so the grid's first child is never treated as an area.
        for (int i = 1; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.tv_name);
            if (Arrays.asList("文艺", "旅行", "时尚").contains(name.getText().toString())) {
                grid.getChildAt(i).performClick();
                for (Label label : picker.labels) {
                    // Every label that is not the clicked name adds -1; for a match its id is
                    // added. The -1 entries are dropped below, leaving only the picked ids.
                    expected.add(label.getName().equals(name.getText().toString()) ? label.getId() : -1);
                }
            }
        }
        expected.remove(-1);
        picker.getView().findViewById(R.id.btn_complete).performClick();
        // Subscriptions are saved asynchronously, so wait until an entry for this user exists.
        TestSupport.waitFor(() -> DiscoverApi.subscriptions.containsKey(me.id));
        assertEquals(expected, DiscoverApi.subscriptions.get(me.id));
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof MainFragment);
    }
}
