/*
 * Checks the salon lists reached from the main screen. These are the hot feed's order by
 * favourites and its row for a recommendation card, the following feed, a label's page, the latest
 * list, my own tabs and pages, and another user's profile tabs. The following feed is checked for
 * showing only followed users' salons, for reloading on a double tap of the home tab, and for
 * showing one card per kind of activity, each opening its own page. Every test seeds the server
 * classes first, then navigates as a user, reading list contents through salonIds or showsText.
 */
package com.veldefen.linglong.fragment;

import static com.veldefen.linglong.TestSupport.waitFor;
import static com.veldefen.linglong.fragment.SalonDetailTest.find;
import static com.veldefen.linglong.fragment.SalonDetailTest.openFromHotFeed;
import static com.veldefen.linglong.fragment.SalonDetailTest.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.model.SalonCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.DiscoverApi;
import server.PostsApi;
import server.SalonsApi;
import server.StandInServer;

/** The salon lists: feeds, label page, latest, mine and another user's. */
@RunWith(RobolectricTestRunner.class)
public class SalonListsTest {

    /** The salon ids a list's adapter holds, in order. */
    static List<Integer> salonIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // Before the list has an adapter the result is an empty list, not null.
        if (list.getAdapter() == null) return ids;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not a SalonCard, such as header entries, are skipped.
            if (item instanceof SalonCard) ids.add(((SalonCard) item).getSalon_id());
        }
        return ids;
    }

    static ListView listOf(Fragment f, int id) {
        return (ListView) f.getView().findViewById(id);
    }

    static void tab(FragmentActivity main, int id) throws Exception {
        // MainFragment may be nested and added late, so wait for it before tapping its tab.
        waitFor(() -> find(main.getSupportFragmentManager(), MainFragment.class) != null);
        find(main.getSupportFragmentManager(), MainFragment.class).getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Opens the home tab's following feed (关注) as the user does; returns its list. */
    static ListView openFollowedFeed(FragmentActivity main) throws Exception {
        waitFor(() -> find(main.getSupportFragmentManager(), HomeFragment2.class) != null);
        // attention_top_btn is the following (关注) switch, which brings in HotSalonFragment3.
        find(main.getSupportFragmentManager(), HomeFragment2.class).getView().findViewById(R.id.attention_top_btn).performClick();
        waitFor(() -> find(main.getSupportFragmentManager(), HotSalonFragment3.class) != null);
        return listOf(find(main.getSupportFragmentManager(), HotSalonFragment3.class), R.id.main_page_hot_list_view);
    }

    static SalonsApi.Salon salon(StandInServer.User owner, String title, int label) {
        SalonsApi.Salon s = SalonsApi.newSalon(owner.id, title);
        s.labelId = label;
        return s;
    }

    @Test
    public void hotFeedPutsTheMoreFavouritedFirst() throws Exception {
        StandInServer.User a = TestSupport.newUser("13844400001", "热一");
        SalonsApi.Salon plain = salon(a, "冷门话题", 1);
        SalonsApi.Salon loved = salon(a, "热门话题", 1);
        SalonsApi.Salon older = salon(a, "较早的热门", 1);
        // Negative ids add favourites without creating users: loved gets 3, older 2 and plain 0.
        for (int u = 1; u <= 3; u++) loved.favs.add(-u);
        for (int u = 1; u <= 2; u++) older.favs.add(-u);
        FragmentActivity main = TestSupport.start();
        waitFor(() -> find(main.getSupportFragmentManager(), HotSalonFragment.class) != null);
        ListView list = listOf(find(main.getSupportFragmentManager(), HotSalonFragment.class), R.id.main_page_hot_list_view);
        // plain has no favourites and should come last, so seeing it means the list has loaded.
        waitFor(() -> salonIds(list).contains(plain.id));
        List<Integer> ids = salonIds(list);
        // Expected order is 3 favourites, then 2, then 0.
        assertTrue(ids.indexOf(loved.id) < ids.indexOf(older.id) && ids.indexOf(older.id) < ids.indexOf(plain.id));

        // A list with headers or footers wraps its adapter, so unwrap it to reach
        // SalonCardAdapter.
        android.widget.ListAdapter shown = list.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        com.veldefen.linglong.adapter.SalonCardAdapter cards = (com.veldefen.linglong.adapter.SalonCardAdapter) shown;
        SalonCard recommended = new SalonCard(); // a card of recommended salons, which the server may mix in
        recommended.setAma_type(4);
        recommended.setSalons(Collections.singletonList(new com.veldefen.linglong.model.SalonCardSmail()));
        // Inserted at the front only long enough to build its row, then removed so the adapter's
        // cards are as before.
        cards.getCards().add(0, recommended);
        View row = cards.getView(0, null, list);
        cards.getCards().remove(0);
        assertTrue(row != null); // a list takes no null row
    }

    @Test
    public void followedFeedShowsSalonsOfFollowedUsersOnly() throws Exception {
        StandInServer.User me = TestSupport.newUser("13844400002", "关注者");
        StandInServer.User followed = TestSupport.newUser("13844400003", "被关注");
        StandInServer.User stranger = TestSupport.newUser("13844400004", "陌生人");
        SalonsApi.Salon wanted = salon(followed, "关注的人的话题", 2);
        SalonsApi.Salon other = salon(stranger, "陌生人的话题", 2);
        // Sets the follow directly in the follows map, creating this user's set on first use.
        DiscoverApi.follows.computeIfAbsent(me.id, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(followed.id);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        ListView list = openFollowedFeed(main);
        waitFor(() -> showsText(list, wanted.title));
        // The stranger's salon stays absent even after the followed user's salon is shown.
        assertFalse(showsText(list, other.title));
        // A double tap on the home tab reloads the feed shown.
        SalonsApi.Salon later = salon(followed, "又一个话题", 2);
        View home = find(main.getSupportFragmentManager(), MainFragment.class).getView().findViewById(R.id.tab_home);
        long t = SystemClock.uptimeMillis();
        // Two tap pairs on the tab at (10,10): DOWN at t, UP at t+50, DOWN at t+120 and UP at
        // t+170, all with t as the down time.
        for (long at : new long[]{t, t + 50, t + 120, t + 170}) {
            int action = at == t || at == t + 120 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            home.dispatchTouchEvent(MotionEvent.obtain(t, at, action, 10, 10, 0));
        }
        // The new salon shows once the double tap has reloaded the feed.
        waitFor(() -> showsText(list, later.title));
    }

    @Test
    public void followedFeedShowsEachKindOfWhatFollowedUsersDidAndItsTapOpensItsPage() throws Exception {
        StandInServer.User me = TestSupport.newUser("13844400011", "看动态");
        StandInServer.User followed = TestSupport.newUser("13844400012", "常发言");
        StandInServer.User stranger = TestSupport.newUser("13844400013", "路人");
        // Here the follow goes through DiscoverApi.follow instead of the map.
        DiscoverApi.follow(me.id, followed.id, true);
        // Subscribes the user to label 7, the label of the new-salon card seeded below.
        DiscoverApi.subscriptions.put(me.id, new java.util.HashSet<>(java.util.Arrays.asList(7)));
        SalonsApi.Salon own = salon(followed, "他发起的", 2);                                          // 6
        SalonsApi.Salon other = salon(stranger, "他收藏的", 2);
        other.favs.add(followed.id);                                                                  // 2
        PostsApi.addPost(other.id, followed.id, 1, 0, "[{\"text\":\"他的发言\"}]");                                   // 5
        PostsApi.Post asked = PostsApi.addPost(own.id, stranger.id, 1, 0, "[{\"text\":\"路人的发言\"}]");
        PostsApi.addPost(own.id, followed.id, 2, asked.id, "主人的回复");                               // 1
        PostsApi.addEventPost(PostsApi.addEvent("周末活动", 1).id, followed.id, "活动里的发言");           // 105
        salon(stranger, "订阅标签的新话题", 7);                                                         // 101
        SalonsApi.addBanner("编辑推荐", "banner.png", "http://127.0.0.1:9/b", own.id);                  // 102
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        ListView list = openFollowedFeed(main);
        // Seven rows, one for each kind noted beside the seeding above.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        java.util.Map<Integer, Class<?>> opens = new java.util.HashMap<>();
        // Salon-level kinds open the salon's detail; the post kinds and the event post open their
        // own pages below.
        for (int kind : new int[]{6, 2, 101, 102}) opens.put(kind, SalonDetailFragment.class);
        opens.put(5, SalonTakePartFragment.class);
        opens.put(1, SalonTakePartFragment.class);
        opens.put(105, ActivityDetailFragment2.class);
        // The adapter's private cards field is read by reflection to learn each row's type.
        List<SalonCard> cards = org.robolectric.util.ReflectionHelpers.getField(list.getAdapter(), "cards");
        for (int i = 0; i < cards.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Removing the kind leaves in the map, at the end, any kind that never appeared.
            Class<?> page = opens.remove(cards.get(i).getType());
            if (page == SalonTakePartFragment.class) { // a post's row shows its words (of the post replied to, for 1)
                assertEquals(cards.get(i).getType() == 5 ? "他的发言" : "路人的发言", UserProfileFragmentTest.text(row, R.id.tv_description));
            }
            if (cards.get(i).getType() == 105) { // the event post's row shows its words too
                assertEquals(View.VISIBLE, row.findViewById(R.id.tv_description).getVisibility());
                assertEquals("活动里的发言", UserProfileFragmentTest.text(row, R.id.tv_description));
            }
            (page == SalonTakePartFragment.class ? row.findViewById(R.id.tv_description) : row).performClick();
            waitFor(() -> page.isInstance(TestSupport.topFragment(main)));
            if (cards.get(i).getType() == 1) { // the owner's reply shows the post replied to
                assertTrue(showsText(row, "路人的发言") && showsText(row, "常发言"));
            }
            // Back returns to the main fragment before the next row is tried.
            main.onBackPressed();
            waitFor(() -> TestSupport.topFragment(main) instanceof MainFragment);
        }
        // Every expected kind has been met.
        assertTrue(opens.toString(), opens.isEmpty());
    }

    @Test
    public void labelPageListsTheSalonsOfTheLabel() throws Exception {
        StandInServer.User a = TestSupport.newUser("13844400005", "标签主");
        SalonsApi.Salon first = salon(a, "旅行的意义", 4);
        SalonsApi.Salon second = salon(a, "背包去西藏", 4);
        SalonsApi.Salon elsewhere = salon(a, "今天吃什么", 5);
        SalonDetailFragment detail = openFromHotFeed(TestSupport.newUser("13844400006", "看标签"), first);
        // The label tag on the detail opens that label's category page.
        detail.getView().findViewById(R.id.tv_salon_type).performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) instanceof SalonCategoryFragment);
        // The list lives in a child fragment of the category page.
        waitFor(() -> find(TestSupport.topFragment(detail.getActivity()).getChildFragmentManager(), SalonListFragment.class) != null);
        ListView list = listOf(find(TestSupport.topFragment(detail.getActivity()).getChildFragmentManager(), SalonListFragment.class),
                R.id.main_page_hot_list_view);
        waitFor(() -> salonIds(list).contains(first.id) && salonIds(list).contains(second.id));
        assertFalse(salonIds(list).contains(elsewhere.id));
    }

    @Test
    public void latestSalonsComeNewestFirst() throws Exception {
        StandInServer.User a = TestSupport.newUser("13844400007", "新人");
        SalonsApi.Salon old = salon(a, "先发的话题", 1);
        SalonsApi.Salon fresh = salon(a, "后发的话题", 1);
        // One favourite for the older salon, so an order by popularity would put it first; the
        // newer one still coming first shows an order by time.
        old.favs.add(-1);
        TestSupport.signIn(a);
        FragmentActivity main = TestSupport.start();
        // The salon lists are under the discover tab.
        tab(main, R.id.tab_discover);
        waitFor(() -> find(main.getSupportFragmentManager(), DiscoverFragment.class) != null
                && find(main.getSupportFragmentManager(), DiscoverFragment.class).getView().findViewById(R.id.latest_salon) != null);
        find(main.getSupportFragmentManager(), DiscoverFragment.class).getView().findViewById(R.id.latest_salon).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof LatestSalonFragment);
        ListView list = listOf(TestSupport.topFragment(main), R.id.main_page_hot_list_view);
        waitFor(() -> salonIds(list).contains(old.id));
        assertTrue(salonIds(list).indexOf(fresh.id) < salonIds(list).indexOf(old.id));
    }

    @Test
    public void myCreatedAndFavouriteSalons() throws Exception {
        StandInServer.User me = TestSupport.newUser("13844400008", "我自己");
        SalonsApi.Salon created = salon(me, "我发起的话题", 6);
        SalonsApi.Salon faved = salon(TestSupport.newUser("13844400009", "他人"), "我收藏的话题", 6);
        faved.favs.add(me.id);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        tab(main, R.id.tab_me);
        waitFor(() -> find(main.getSupportFragmentManager(), MeFragment.class) != null
                && find(main.getSupportFragmentManager(), MeFragment.class).getView().findViewById(R.id.me_tab_author1) != null);
        MeFragment me2 = find(main.getSupportFragmentManager(), MeFragment.class);
        // The tabs under my header: 收藏 is checked first, 发起 is the third.
        ListView tabList = listOf(me2, R.id.me_detail_list);
        // Exactly the favourited salon and nothing else.
        waitFor(() -> salonIds(tabList).equals(Collections.singletonList(faved.id)));
        ((RadioGroup) me2.getView().findViewById(R.id.me_tab_container)).getChildAt(2).performClick();
        waitFor(() -> salonIds(tabList).equals(Collections.singletonList(created.id)));
        // me_tab_author1 opens the full page of created salons.
        me2.getView().findViewById(R.id.me_tab_author1).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof CreatedSalonFragment);
        ListView createdList = listOf(TestSupport.topFragment(main), R.id.draft_list_view);
        waitFor(() -> salonIds(createdList).contains(created.id));
        assertFalse(salonIds(createdList).contains(faved.id));
        // The title bar's left button goes back to the main fragment.
        TestSupport.topFragment(main).getView().findViewById(R.id.titlebar_left_img_btn).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof MainFragment);
        // me_tab_fav1 opens the full page of favourites.
        me2.getView().findViewById(R.id.me_tab_fav1).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof FavoriteSalonFragment);
        ListView favList = listOf(TestSupport.topFragment(main), R.id.draft_list_view);
        waitFor(() -> salonIds(favList).contains(faved.id));
        assertFalse(salonIds(favList).contains(created.id));
    }

    @Test
    public void anotherUsersCreatedFavouriteAndTakenPartSalons() throws Exception {
        StandInServer.User him = TestSupport.newUser("13844400010", "话题达人");
        StandInServer.User x = TestSupport.newUser("13844400011", "路人");
        SalonsApi.Salon his = salon(him, "达人发起", 7);
        SalonsApi.Salon faved = salon(x, "达人收藏", 7);
        faved.favs.add(him.id);
        SalonsApi.Salon joined = salon(x, "达人参与", 7);
        SalonsApi.tookPart(joined.id, him.id);
        SalonDetailFragment detail = openFromHotFeed(TestSupport.newUser("13844400012", "访客"), his);
        FragmentActivity main = detail.getActivity();
        detail.getView().findViewById(R.id.hiv_header_userdetail_avatar).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof UserProfileFragment);
        Fragment profile = TestSupport.topFragment(main);
        // Parallel arrays: index i pairs a header tab, its page class, the expected salon and the
        // radio for the inline list.
        int[] tabs = {R.id.me_tab_author1, R.id.me_tab_fav1, R.id.me_tab_involve1};
        Class<?>[] pages = {PersonalSalonListFragment.class, SalonListFragment2.class, DraftListFragment3.class};
        SalonsApi.Salon[] expected = {his, faved, joined};
        int[] radios = {R.id.user_tab_author, R.id.user_tab_fav, R.id.user_tab_involve};
        for (int i = 0; i < 3; i++) {
            // An effectively final copy of i for the lambdas.
            int t = i;
            waitFor(() -> profile.getView().findViewById(tabs[t]) != null);
            // The radio switches the inline list under the header, which should then hold only the
            // expected salon.
            profile.getView().findViewById(radios[t]).performClick(); // the tab under the header
            waitFor(() -> salonIds(listOf(profile, R.id.user_detail_list)).equals(Collections.singletonList(expected[t].id)));
            // The header tab opens the full page for the same kind.
            profile.getView().findViewById(tabs[t]).performClick();
            waitFor(() -> pages[t].isInstance(TestSupport.topFragment(main)));
            ListView list = listOf(TestSupport.topFragment(main), R.id.draft_list_view);
            waitFor(() -> salonIds(list).contains(expected[t].id));
            // The full page holds that one salon only.
            assertTrue(salonIds(list).size() == 1);
            // Back through the title bar, until the profile is on top again.
            TestSupport.topFragment(main).getView().findViewById(R.id.titlebar_left_img_btn).performClick();
            waitFor(() -> TestSupport.topFragment(main) == profile);
        }
    }
}
