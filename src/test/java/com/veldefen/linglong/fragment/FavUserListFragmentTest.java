package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.adapter.SalonCardAdapter2;
import com.veldefen.linglong.model.SalonCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FavUserListFragmentTest {

    /** Taps the top part of a salon's "N people liked it" card (type 21); returns the list of users it opens. */
    static ListView openFavUsers(FragmentActivity main, SalonsApi.Salon salon) {
        SalonCard card = new Gson().fromJson("{\"ama_type\":0,\"source_type\":0,\"type\":21,\"salon_id\":" + salon.id
                + ",\"fav_user_count\":" + salon.favs.size() + ",\"post_creater_name\":\"某人\",\"salon_title\":\"" + salon.title + "\"}",
                SalonCard.class);
        SalonCardAdapter2 adapter = new SalonCardAdapter2(main, false);
        adapter.setCards(new ArrayList<>(Collections.singletonList(card)));
        adapter.getView(0, null, new FrameLayout(main)).findViewById(R.id.salon_card_top_part).performClick();
        TestSupport.idle();
        FavUserListFragment favs = (FavUserListFragment) TestSupport.topFragment(main);
        return (ListView) favs.getView().findViewById(R.id.friend_list);
    }

    /**
     * A "N people liked the salon" card (type 21) of the following feed: its top part opens the users who
     * favourited the salon. No live screen gets such cards from the stand-in (the following feed is shown only by
     * the legacy LoggedFollowFragment), so the card is given to a SalonCardAdapter2 on the signed-in main screen.
     */
    @Test
    public void likedCardListsTheUsersWhoFavouritedTheSalonAndOpensOne() throws Exception {
        StandInServer.User first = TestSupport.newUser("13800050201", "收藏者甲");
        StandInServer.User second = TestSupport.newUser("13800050202", "收藏者乙");
        SalonsApi.Salon salon = SalonsApi.newSalon(TestSupport.newUser("13800050203", "发起人").id, "大家都喜欢的话题");
        salon.favs.add(second.id);
        salon.favs.add(first.id);
        TestSupport.signIn(TestSupport.newUser("13800050204", "看动态的人"));
        FragmentActivity main = TestSupport.start();
        final ListView list = openFavUsers(main, salon);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals("收藏者甲", ((TextView) list.getChildAt(0).findViewById(R.id.friend_name)).getText().toString());
        assertEquals("收藏者乙", ((TextView) list.getChildAt(1).findViewById(R.id.friend_name)).getText().toString());
        View row = list.getChildAt(1);
        list.performItemClick(row, 1, 1);
        TestSupport.idle();
        UserProfileFragment profile = (UserProfileFragment) TestSupport.topFragment(main);
        assertEquals(second.id, profile.getArguments().getInt("extra_user_id"));
    }

    @Test
    public void scrollingToTheEndAddsTheNextPageOfUsers() throws Exception {
        SalonsApi.Salon salon = SalonsApi.newSalon(TestSupport.newUser("13800050221", "热门发起人").id, "很多人收藏的话题");
        for (int i = 0; i < 23; i++) {
            salon.favs.add(TestSupport.newUser("138000502" + (30 + i), "收藏者" + i).id);
        }
        TestSupport.signIn(TestSupport.newUser("13800050222", "翻页的人"));
        final ListView list = openFavUsers(TestSupport.start(), salon);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 20 && list.getChildCount() > 0);
        list.setSelection(19);
        TestSupport.idle();
        // One short drag at the end of the list: the list settles once and asks for the next page once.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y - 30 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y - 150, 0));
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 20);
        assertEquals(23, list.getAdapter().getCount());
        assertEquals("收藏者0", ((com.veldefen.linglong.model.UserInfoDetail) list.getAdapter().getItem(0)).getName());
    }
}
