/*
 * Drives SalonDetailFragment as a user who reaches it from the home tab's hot feed.
 * openFromHotFeed signs in, or stays a guest, starts the activity, scrolls HotSalonFragment's list
 * to the salon's card, taps it and waits for the title. Each test seeds the salon, goods, posts,
 * follows or take-part counts on the server classes first, then acts through the detail's views
 * and alert dialogs. The tests check both what the page shows and what the server records, such as
 * favourites, reports, deletion and follows. find, showsText, click and chooseItem are also used
 * by SalonCreateTest and SalonListsTest.
 */
package com.veldefen.linglong.fragment;

import static com.veldefen.linglong.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.PostsApi;
import server.SalonsApi;
import server.ShopApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SalonDetailTest {

    /** The first added fragment of the type, searched through the child fragments too. */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // The support FragmentManager can return null before any fragment has been added, which
        // counts as not found.
        if (fm.getFragments() == null) return null;
        for (Fragment f : fm.getFragments()) {
            // Null slots and fragments that are not added are skipped together with their
            // children.
            if (f == null || !f.isAdded()) continue;
            // A fragment is tested before its children, so an outer match wins over a nested one.
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Scrolls the home tab's hot feed to the salon's card, as the user does, and returns the card. */
    static View hotFeedCard(FragmentActivity main, SalonsApi.Salon salon) throws Exception {
        waitFor(() -> find(main.getSupportFragmentManager(), HotSalonFragment.class) != null);
        HotSalonFragment hot = find(main.getSupportFragmentManager(), HotSalonFragment.class);
        ListView list = (ListView) hot.getView().findViewById(R.id.main_page_hot_list_view);
        // A one-element array lets the lambda store the row index it finds.
        int[] row = {-1};
        // Waits until the feed's adapter holds a card with this salon's id; items of other types
        // are passed over.
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof com.veldefen.linglong.model.SalonCard
                        && ((com.veldefen.linglong.model.SalonCard) item).getSalon_id() == salon.id) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        // setSelection brings the card's row into the visible part of the list.
        list.setSelection(row[0]); // the user scrolls to the card
        // setSelection takes effect only after layout, so wait until the row lies in the visible
        // range and its child view exists.
        waitFor(() -> list.getFirstVisiblePosition() <= row[0] && row[0] <= list.getLastVisiblePosition()
                && list.getChildAt(row[0] - list.getFirstVisiblePosition()) != null);
        // Children are numbered from the first visible row: row 7 with first visible row 5 is
        // child 2.
        return list.getChildAt(row[0] - list.getFirstVisiblePosition());
    }

    /** Starts signed in (or as a guest when user is null) and opens the salon from the hot feed. */
    static SalonDetailFragment openFromHotFeed(StandInServer.User user, SalonsApi.Salon salon) throws Exception {
        // With a null user there is no sign-in, which is the guest path.
        if (user != null) TestSupport.signIn(user);
        FragmentActivity main = TestSupport.start();
        hotFeedCard(main, salon).findViewById(R.id.item_root).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof SalonDetailFragment);
        SalonDetailFragment detail = (SalonDetailFragment) TestSupport.topFragment(main);
        // The title appearing shows that the detail has loaded this salon.
        waitFor(() -> ((TextView) detail.getView().findViewById(R.id.tv_salon_title)).getText().toString().equals(salon.title));
        return detail;
    }

    /**
     * Substring match on the text of any TextView in the tree, searched depth-first; a tree with
     * no TextView gives false.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void detailShowsTheSalonFromTheHotFeed() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13811100001", "阿青");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "周末读书会");
        salon.labelId = 2;
        // rules is a JSON array of strings, each shown in the rules area.
        salon.rules = "[\"只谈书\"]";
        // Three content blocks: a text, a picture, and a block carrying audio, which should render
        // as TiledImageVIew and MusicPlayerView children.
        salon.content = "[{\"text\":\"每周六下午见\",\"image\":\"0\"},{\"image\":\"cover.png\"},"
                + "{\"image\":\"0\",\"audio\":{\"filename\":\"talk.mp3\"}}]";
        // Good's five-argument constructor is not accessible from this package, so it is called by
        // reflection.
        java.lang.reflect.Constructor<ShopApi.Good> good = ShopApi.Good.class.getDeclaredConstructor(
                int.class, String.class, String.class, int.class, int.class);
        good.setAccessible(true);
        // The id is offset by 9000 from the salon id to keep it apart from other goods; the last
        // argument ties the good to this salon.
        ShopApi.GOODS.add(good.newInstance(9000 + salon.id, "读书灯", "99.00", 1, salon.id));
        // One folded post, which the list footer should report.
        PostsApi.addPost(salon.id, owner.id, 1, 0, "[]").folded = true;
        // The salon is viewed by a separate signed-in user, not by its owner.
        SalonDetailFragment detail = openFromHotFeed(TestSupport.newUser("13811100002", "小白"), salon);
        View root = detail.getView();
        waitFor(() -> ((TextView) root.findViewById(R.id.tv_salon_title)).getText().toString().equals("周末读书会"));
        waitFor(() -> showsText(root.findViewById(R.id.ll_rules_contents), "只谈书"));
        ViewGroup content = (ViewGroup) root.findViewById(R.id.salon_detail_content);
        assertTrue(showsText(content, "每周六下午见"));
        boolean image = false, audio = false;
        for (int i = 0; i < content.getChildCount(); i++) {
            image |= content.getChildAt(i) instanceof com.veldefen.linglong.widget.TiledImageVIew;
            audio |= content.getChildAt(i) instanceof com.veldefen.linglong.widget.MusicPlayerView;
        }
        assertTrue(image && audio);
        waitFor(() -> showsText(root.findViewById(R.id.ll_salon_detail_commodity_list), "读书灯"));
        // The footer tells of the folded post and opens the folded list.
        ListView posts = (ListView) root.findViewById(R.id.salon_detail_post_list);
        // The footer is the last adapter position; getView builds it so its fold message can be
        // read.
        View footer = posts.getAdapter().getView(posts.getAdapter().getCount() - 1, null, posts);
        TextView fold = (TextView) footer.findViewById(R.id.salon_detail_footer_fold_msg);
        // "已折叠1条回复" reports one folded reply.
        waitFor(() -> fold.getVisibility() == View.VISIBLE && fold.getText().toString().equals("已折叠1条回复"));
        fold.performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) instanceof FoldedSalonFragment);
        ListView folded = (ListView) TestSupport.topFragment(detail.getActivity()).getView().findViewById(R.id.lv_fold);
        // Data rows exclude header and footer views, so exactly one folded post is listed.
        waitFor(() -> folded.getAdapter() != null && folded.getAdapter().getCount() - folded.getHeaderViewsCount() - folded.getFooterViewsCount() == 1);
    }

    static void click(SalonDetailFragment detail, int id) throws Exception {
        // Views can be inflated late, so wait for the id to exist before clicking it.
        waitFor(() -> detail.getView().findViewById(id) != null);
        detail.getView().findViewById(id).performClick();
    }

    /** Picks the item of the latest alert dialog (the top-right menu, the report reasons). */
    static void chooseItem(String label) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared by their string form, and only the first match is clicked.
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // A missing label fails the test and names that label.
        throw new AssertionError("no item " + label);
    }

    static SalonsApi.Salon newSalon(StandInServer.User owner, String title) {
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, title);
        // Every salon made by this helper has label 3.
        salon.labelId = 3;
        return salon;
    }

    @Test
    public void favouriteThenUnfavourite() throws Exception {
        StandInServer.User me = TestSupport.newUser("13811100003", "小蓝");
        SalonsApi.Salon salon = newSalon(TestSupport.newUser("13811100004", "阿紫"), "城市骑行");
        SalonDetailFragment detail = openFromHotFeed(me, salon);
        TextView count = (TextView) detail.getView().findViewById(R.id.tv_collection_bottom_count);
        // The count text starts with the number, 0 before any favourite.
        waitFor(() -> count.getText().toString().startsWith("0"));
        click(detail, R.id.ll_collection_bottom);
        // Both the server's favs set and the shown count must follow the tap; the second tap below
        // reverses both.
        waitFor(() -> salon.favs.contains(me.id) && count.getText().toString().startsWith("1"));
        click(detail, R.id.ll_collection_bottom);
        waitFor(() -> !salon.favs.contains(me.id) && count.getText().toString().startsWith("0"));
    }

    @Test
    public void reportFromTheMenu() throws Exception {
        StandInServer.User me = TestSupport.newUser("13811100005", "小灰");
        SalonsApi.Salon salon = newSalon(TestSupport.newUser("13811100006", "阿黄"), "深夜食堂");
        SalonDetailFragment detail = openFromHotFeed(me, salon);
        waitFor(() -> detail.getView().findViewById(R.id.iv_top_more).isShown());
        click(detail, R.id.iv_top_more);
        chooseItem("举报");
        // Picks the first reason in the constants' list.
        chooseItem(com.veldefen.linglong.LinglongConstants.reportReasons.valueAt(0));
        // The server keeps the report's values as strings, so the ids are compared as strings;
        // report_cate must be "2".
        waitFor(() -> SalonsApi.reports.stream().anyMatch(r -> String.valueOf(salon.id).equals(r.get("content_id"))
                && String.valueOf(me.id).equals(r.get("user")) && "2".equals(r.get("report_cate"))));
        // The toast "举报成功！" confirms the report.
        waitFor(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ownerDeletesTheSalon() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13811100007", "阿绿");
        SalonsApi.Salon salon = newSalon(owner, "旧物交换");
        SalonDetailFragment detail = openFromHotFeed(owner, salon);
        // the owner's menu needs the user's info (Account.isSelf)
        waitFor(() -> detail.getView().findViewById(R.id.iv_top_more).isShown()
                && MainFragmentTest.userInfoLoaded());
        click(detail, R.id.iv_top_more);
        // "删除话题" is the owner's delete entry, and it opens a confirm dialog.
        chooseItem("删除话题");
        // Waits until the confirm dialog has its positive button.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The salon is gone from the server and the detail fragment has been removed from its
        // activity.
        waitFor(() -> SalonsApi.salon(salon.id) == null && !detail.isAdded());
    }

    @Test
    public void onlyTheCreatorMayDelete() throws Exception {
        StandInServer.User other = TestSupport.newUser("13811100008", "小紫");
        SalonsApi.Salon salon = newSalon(TestSupport.newUser("13811100009", "阿橙"), "手作皮具");
        SalonDetailFragment detail = openFromHotFeed(other, salon);
        waitFor(() -> detail.getView().findViewById(R.id.iv_top_more).isShown());
        click(detail, R.id.iv_top_more);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // A non-creator's menu must hold no delete entry.
            assertTrue(!"删除话题".equals(menu.getListView().getAdapter().getItem(i)));
        }
        // Nor does the server let anyone else delete it.
        com.veldefen.linglong.api.SalonApi.deleteSalon(String.valueOf(salon.id), null);
        // Gives the request time to reach the server before the check.
        Thread.sleep(300);
        TestSupport.idle();
        assertTrue(SalonsApi.salon(salon.id) != null);
    }

    @Test
    public void takePartOpensTheEditorUntilTheDailyLimit() throws Exception {
        StandInServer.User me = TestSupport.newUser("13811100010", "小粉");
        SalonsApi.Salon salon = newSalon(TestSupport.newUser("13811100011", "阿蓝"), "晨跑打卡");
        SalonDetailFragment detail = openFromHotFeed(me, salon);
        waitFor(() -> detail.getView().findViewById(R.id.ll_takepart_bottom).isShown());
        click(detail, R.id.ll_takepart_bottom);
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) instanceof PostEditorFragment);
        // The editor receives the salon's id under "extra_salon_id".
        assertEquals(salon.id, TestSupport.topFragment(detail.getActivity()).getArguments().getInt("extra_salon_id"));
    }

    @Test
    public void followAndUnfollowTheCreator() throws Exception {
        StandInServer.User me = TestSupport.newUser("13811100012", "小青");
        StandInServer.User owner = TestSupport.newUser("13811100013", "阿白");
        SalonDetailFragment detail = openFromHotFeed(me, newSalon(owner, "胶片摄影"));
        click(detail, R.id.iv_userdetail_relation_btn);
        // "设置成功" after the first tap means the follow was set.
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.DiscoverApi.following(me.id).contains(owner.id));
        // Clears the last toast so the next wait cannot pass on the first one.
        ShadowToast.reset();
        click(detail, R.id.iv_userdetail_relation_btn);
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!server.DiscoverApi.following(me.id).contains(owner.id));
    }

    @Test
    public void afterThreeTakePartsTodayTheLimitDialogShows() throws Exception {
        StandInServer.User me = TestSupport.newUser("13811100014", "小橙");
        SalonsApi.Salon salon = newSalon(TestSupport.newUser("13811100015", "阿灰"), "每日一画");
        // Records three take-parts by this user before the page opens.
        for (int i = 0; i < 3; i++) SalonsApi.tookPart(salon.id, me.id);
        SalonDetailFragment detail = openFromHotFeed(me, salon);
        click(detail, R.id.ll_takepart_bottom);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("一天只能参与"));
        // No editor was pushed; the detail stays on top.
        assertTrue(TestSupport.topFragment(detail.getActivity()) == detail);
    }
}
