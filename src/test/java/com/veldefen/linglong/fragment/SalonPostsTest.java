/*
 * Exercises the salon page's post list under Robolectric: each test seeds users, a salon and posts
 * through SalonsApi and PostsApi, then opens SalonDetailFragment as a chosen user with open. Each
 * test then acts on post rows and checks both the screen and the server-side objects. row,
 * listShows, confirm and menu are the shared steps: finding a post by its text, pressing the
 * latest dialog's positive button, or picking a row's popup item. takePart and the reply/edit
 * flows push PostEditorFragment and rely on the page returning to the detail fragment, which they
 * wait for before checking the list.
 */
package com.veldefen.linglong.fragment;

import static com.veldefen.linglong.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.PostsApi;
import server.SalonsApi;
import server.StandInServer;

/** A salon's posts (PostListAdapter in SalonDetailFragment): list, like, follow, take part, reply, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class SalonPostsTest {

    /**
     * Wraps plain text in the JSON block array that addPost stores as content, e.g. text("同意")
     * gives [{"text":"同意"}]. The text is concatenated as is, so callers pass strings without
     * quotes or backslashes.
     */
    static String text(String t) {
        return "[{\"text\":\"" + t + "\"}]";
    }

    /** Signs in, starts the app and opens the salon as a salon row does (ContactsFragment.gotoSalon). */
    static SalonDetailFragment open(StandInServer.User user, SalonsApi.Salon salon) throws Exception {
        TestSupport.signIn(user);
        android.support.v4.app.FragmentActivity main = TestSupport.start();
        SalonDetailFragment detail = new SalonDetailFragment();
        android.os.Bundle args = new android.os.Bundle();
        // SalonDetailFragment reads the salon to load from this key; SearchFragmentTest checks the
        // same key on a fragment opened from search.
        args.putInt("extra_salon_id", salon.id);
        detail.setArguments(args);
        // Navigation goes through the default EventBus as the app's own salon rows do. The push
        // does not finish at once, so open waits until detail is the top fragment and has a view;
        // getView would be null before that.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.veldefen.linglong.event.FragmentStartRequest(detail));
        waitFor(() -> TestSupport.topFragment(main) == detail && detail.getView() != null);
        return detail;
    }

    static ListView list(SalonDetailFragment detail) {
        return (ListView) detail.getView().findViewById(R.id.salon_detail_post_list);
    }

    /** The row view of the post with the text, once the list shows it. */
    static View row(SalonDetailFragment detail, String content) throws Exception {
        ListView list = list(detail);
        // A one-element array lets the polling lambda hand back the found index, since captured
        // locals must be effectively final.
        int[] at = {-1};
        // Polls until the server's posts have loaded into the adapter. Non-Post items in the
        // adapter are skipped, and the match is a substring test on the stored JSON content, so a
        // short text can also match a longer post.
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Post && ((Post) item).getContent().contains(content)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // A fresh row is built with a null convertView instead of reading a laid-out child, so it
        // exists even if the list has not been laid out. measure(0, 0) passes UNSPECIFIED specs.
        // The row is detached, but its buttons still run the adapter's click listeners. Each call
        // builds a new view from current data, which is why several tests call row again inside
        // waitFor.
        View v = list.getAdapter().getView(at[0], null, list);
        v.measure(0, 0);
        return v;
    }

    /**
     * Same match as row but a single pass without waiting, so it serves as a waitFor condition or
     * an immediate check.
     */
    static boolean listShows(SalonDetailFragment detail, String content) {
        ListView list = list(detail);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Post && ((Post) item).getContent().contains(content)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on the most recently created AlertDialog, so it must follow the click that shows the
     * dialog; otherwise it hits an older dialog or finds none.
     */
    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void postListShowsAuthorsAndCounts() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13840000001", "主人甲");
        StandInServer.User writer = TestSupport.newUser("13840000002", "参与者乙");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "喝茶的话题");
        // The second post is given the first post's id as its fourth argument; the test checks
        // that it still appears in the list.
        PostsApi.Post post = PostsApi.addPost(salon.id, writer.id, 1, 0, text("龙井最好"));
        PostsApi.addPost(salon.id, owner.id, 2, post.id, text("同意"));
        // The viewer is a third user, neither owner nor writer, so the row shows another user's
        // post.
        SalonDetailFragment detail = open(TestSupport.newUser("13840000003", "看客"), salon);
        View row = row(detail, "龙井最好");
        assertEquals("参与者乙", ((TextView) row.findViewById(R.id.post_creater_name)).getText().toString());
        assertTrue(listShows(detail, "同意"));
    }

    @Test
    public void likeCountsOnTheServerAndTheRow() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13840000011", "主人丙");
        StandInServer.User writer = TestSupport.newUser("13840000012", "参与者丁");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "跑步的话题");
        PostsApi.Post post = PostsApi.addPost(salon.id, writer.id, 1, 0, text("每天五公里"));
        SalonDetailFragment detail = open(TestSupport.newUser("13840000013", "读者"), salon);
        View row = row(detail, "每天五公里");
        // The like goes to the server first, so the test waits for the row's count label before
        // checking post.upCount on the server object.
        row.findViewById(R.id.post_like).performClick();
        TextView count = (TextView) row.findViewById(R.id.tv_post_like);
        waitFor(() -> count.getText().toString().contains("1"));
        assertEquals(1, post.upCount());
        row.findViewById(R.id.post_hehe).performClick(); // hehe replaces the like
        // After the second click the server counts move from up 1 and down 0 to up 0 and down 1.
        waitFor(() -> post.upCount() == 0);
        assertEquals(1, post.downCount());
    }

    @Test
    public void followTheAuthorOfAPost() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13840000021", "主人戊");
        StandInServer.User writer = TestSupport.newUser("13840000022", "作者己");
        StandInServer.User me = TestSupport.newUser("13840000023", "读者庚");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "摄影的话题");
        PostsApi.addPost(salon.id, writer.id, 1, 0, text("胶片不死"));
        PostsApi.addPost(salon.id, me.id, 1, 0, text("数码也好"));
        SalonDetailFragment detail = open(me, salon);
        View mine = row(detail, "数码也好"); // my own post has no follow button
        assertEquals(View.GONE, mine.findViewById(R.id.btn_attention).getVisibility());
        ListView list = list(detail);
        for (int i = 0; i < list.getAdapter().getCount(); i++) { // the writer's post bound on my post's recycled row
            if (list.getAdapter().getItem(i) instanceof Post && ((Post) list.getAdapter().getItem(i)).getContent().contains("胶片不死")) {
                // Passing mine as convertView checks that the adapter sets the follow button back
                // to VISIBLE when it reuses a row where it was GONE.
                assertEquals(View.VISIBLE, list.getAdapter().getView(i, mine, list).findViewById(R.id.btn_attention).getVisibility());
            }
        }
        View row = row(detail, "胶片不死");
        row.findViewById(R.id.btn_attention).performClick();
        // The toast marks the follow request's answer, after which the server's following list for
        // me must hold the writer.
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.DiscoverApi.following(me.id).contains(writer.id));
    }

    @Test
    public void takePartWritesAPostThatTheSalonThenLists() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13840000031", "主人辛");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "做饭的话题");
        SalonDetailFragment detail = open(TestSupport.newUser("13840000032", "厨子"), salon);
        // Waits for the salon title so the take-part click acts on a page whose salon has loaded.
        waitFor(() -> ((TextView) detail.getView().findViewById(R.id.tv_salon_title)).getText().length() > 0);
        takePart(detail, "红烧肉要炖两小时");
        // takePart has already waited for the new post in the list, so the server-side involve
        // count can be checked directly.
        assertEquals(1, salon.involve);
    }

    @Test
    public void afterTakingPartTheLatestOrderShowsTheNewPostFirst() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13840000081", "主人巳");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "养猫的话题");
        PostsApi.Post liked = PostsApi.addPost(salon.id, owner.id, 1, 0, text("猫要多喝水"));
        SalonDetailFragment detail = open(TestSupport.newUser("13840000082", "猫奴"), salon);
        // Liking makes this post lead the hot order, so the final check shows that the new post
        // comes first regardless.
        row(detail, "猫要多喝水").findViewById(R.id.post_like).performClick(); // the liked post leads the hot order
        waitFor(() -> liked.upCount() == 1);
        detail.getView().findViewById(R.id.latest).performClick(); // a look at the latest order, then back to the hot one
        // ReflectionHelpers reads the fragment's private latestPostList. A non-null value means
        // the latest order has loaded before the test switches back to the hot order.
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(detail, "latestPostList") != null);
        detail.getView().findViewById(R.id.hotest).performClick();
        takePart(detail, "猫粮换季要慢慢来");
        ListView list = list(detail);
        Object first = null;
        // The loop stops at the first Post, skipping non-Post items. takePart has already waited
        // for the new post, so at least one Post exists and the cast below has a value.
        for (int i = 0; i < list.getAdapter().getCount() && first == null; i++) {
            if (list.getAdapter().getItem(i) instanceof Post) first = list.getAdapter().getItem(i);
        }
        assertTrue(((Post) first).getContent().contains("猫粮换季要慢慢来"));
    }

    /** 参与 from the salon page: the editor's first block, published; back on the page, which lists the post. */
    private static void takePart(SalonDetailFragment detail, String words) throws Exception {
        // Takes the whole path: the bottom take-part bar opens the editor, the first block gets
        // the words, and the title bar's right button publishes. Both waits are needed, because
        // the list can only refresh once the detail page is back on top.
        detail.getView().findViewById(R.id.ll_takepart_bottom).performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) instanceof PostEditorFragment);
        PostEditorFragment editor = (PostEditorFragment) TestSupport.topFragment(detail.getActivity());
        ((EditText) editor.getView().findViewById(R.id.et_first)).setText(words);
        editor.getView().findViewById(R.id.titlebar_right_text_btn).performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) == detail);
        waitFor(() -> listShows(detail, words));
    }

    @Test
    public void ownerRepliesEditsAndDeletesTheReply() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13840000041", "主人壬");
        StandInServer.User writer = TestSupport.newUser("13840000042", "参与者癸");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "养猫的话题");
        PostsApi.addPost(salon.id, writer.id, 1, 0, text("猫要吃鱼"));
        SalonDetailFragment detail = open(owner, salon);
        // Polls with a freshly built row each time until the owner's reply button is visible for
        // another user's post.
        waitFor(() -> row(detail, "猫要吃鱼").findViewById(R.id.btn_reply).getVisibility() == View.VISIBLE);
        row(detail, "猫要吃鱼").findViewById(R.id.btn_reply).performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) instanceof PostEditorFragment);
        PostEditorFragment editor = (PostEditorFragment) TestSupport.topFragment(detail.getActivity());
        ((EditText) editor.getView().findViewById(R.id.et_first)).setText("猫也吃肉");
        editor.getView().findViewById(R.id.titlebar_right_text_btn).performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) == detail);
        waitFor(() -> listShows(detail, "猫也吃肉"));

        // The edit editor fills post_content_editor from the existing post. Waiting for the first
        // block to hold the old reply ensures the new text is set after that fill.
        row(detail, "猫也吃肉").findViewById(R.id.post_op_edit).performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) instanceof PostEditorFragment);
        PostEditorFragment edit = (PostEditorFragment) TestSupport.topFragment(detail.getActivity());
        android.view.ViewGroup blocks = (android.view.ViewGroup) edit.getView().findViewById(R.id.post_content_editor);
        waitFor(() -> blocks.getChildCount() > 0);
        EditText first = (EditText) blocks.getChildAt(0);
        waitFor(() -> first.getText().toString().equals("猫也吃肉"));
        first.setText("猫什么都吃");
        edit.getView().findViewById(R.id.titlebar_right_text_btn).performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) == detail);
        // Checks the server copy in PostsApi.posts, not just the screen, before looking for the
        // edited text in the list.
        waitFor(() -> PostsApi.posts.values().stream().anyMatch(p -> p.content.contains("猫什么都吃")));

        waitFor(() -> listShows(detail, "猫什么都吃"));
        // Deletion asks for confirmation first; both the list and the server map must lose the
        // post.
        row(detail, "猫什么都吃").findViewById(R.id.post_op_delete).performClick();
        confirm();
        waitFor(() -> !listShows(detail, "猫什么都吃"));
        assertFalse(PostsApi.posts.values().stream().anyMatch(p -> p.content.contains("猫什么都吃")));
    }

    /**
     * Opens the row's overflow popup, asserts the item is visible to the signed-in user, then
     * fires the popup's click listener through its shadow instead of clicking a menu view.
     */
    static void menu(View row, int item) {
        row.findViewById(R.id.btn_op_more).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(item).isVisible());
        org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void ownerFoldsAPostAndUnfoldsItFromTheFoldedList() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13840000051", "主人子");
        StandInServer.User writer = TestSupport.newUser("13840000052", "参与者丑");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "种花的话题");
        PostsApi.Post post = PostsApi.addPost(salon.id, writer.id, 1, 0, text("月季好养"));
        SalonDetailFragment detail = open(owner, salon);
        // The owner's reply button showing is the sign that owner controls are bound before the
        // fold menu is used.
        waitFor(() -> row(detail, "月季好养").findViewById(R.id.btn_reply).getVisibility() == View.VISIBLE);
        menu(row(detail, "月季好养"), R.id.post_popup_item_fold);
        confirm();
        waitFor(() -> !listShows(detail, "月季好养"));
        assertTrue(post.folded);

        // Once a post is folded, the footer's fold message shows and leads to FoldedSalonFragment.
        View foldMsg = detail.getView().findViewById(R.id.salon_detail_footer_fold_msg);
        assertEquals(View.VISIBLE, foldMsg.getVisibility());
        foldMsg.performClick();
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) instanceof FoldedSalonFragment);
        FoldedSalonFragment folded = (FoldedSalonFragment) TestSupport.topFragment(detail.getActivity());
        ListView list = (ListView) folded.getView().findViewById(R.id.lv_fold);
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof Post) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Unfolding acts on the first Post row of the folded list and needs no confirm, unlike
        // folding. The wait below requires both that no Post remains there and that the server
        // flag is cleared.
        menu(list.getAdapter().getView(at[0], null, list), R.id.post_popup_item_unfold);
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof Post) {
                    return false;
                }
            }
            return !post.folded; // the row has left the folded list
        });
        // Back returns to the detail page, which must list the unfolded post again.
        folded.getView().findViewById(R.id.iv_back).performClick();
        waitFor(() -> listShows(detail, "月季好养"));
    }

    @Test
    public void reportAPost() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13840000061", "主人寅");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "旅行的话题");
        PostsApi.Post post = PostsApi.addPost(salon.id, owner.id, 1, 0, text("去大理"));
        SalonDetailFragment detail = open(TestSupport.newUser("13840000062", "路人卯"), salon);
        menu(row(detail, "去大理"), R.id.post_popup_item_report);
        // Picks the entry at index 1 of the report dialog. The server report must carry
        // report_cate "1" and the post's id as content_id.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SalonsApi.reports.stream().anyMatch(r -> "1".equals(r.get("report_cate"))
                && String.valueOf(post.id).equals(r.get("content_id"))));
    }

    @Test
    public void theDailyLimitOpensTheMedalPageWhichClosesByItsBackButton() throws Exception {
        StandInServer.User me = TestSupport.newUser("13840000071", "常客辰");
        SalonsApi.Salon salon = SalonsApi.newSalon(TestSupport.newUser("13840000072", "主人巳").id, "写字的话题");
        // Three earlier take-parts by me on the server put the user at the daily limit the test
        // name refers to, so the take-part click shows a dialog instead of the editor.
        for (int i = 0; i < 3; i++) {
            SalonsApi.tookPart(salon.id, me.id);
        }
        SalonDetailFragment detail = open(me, salon);
        waitFor(() -> ((TextView) detail.getView().findViewById(R.id.tv_salon_title)).getText().length() > 0);
        detail.getView().findViewById(R.id.ll_takepart_bottom).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 了解更多
        // idle lets the started-activity intent be recorded before it is read from the
        // application's shadow.
        TestSupport.idle();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.veldefen.linglong.app.MedalH5Activity.class.getName(), next.getComponent().getClassName());
        // The medal page is built from that same intent. Its WebView must have loaded
        // JOIN_ALWAYS_URL with a query carrying the signed-in account's token, and its back button
        // must finish it.
        com.veldefen.linglong.app.MedalH5Activity page = org.robolectric.Robolectric
                .buildActivity(com.veldefen.linglong.app.MedalH5Activity.class, next).setup().get();
        String url = org.robolectric.Shadows.shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_html5)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(com.veldefen.linglong.LinglongConstants.JOIN_ALWAYS_URL + "?")
                && url.contains("token=" + com.veldefen.linglong.model.Account.getAccount().getToken()));
        page.findViewById(R.id.fl_back).performClick();
        assertTrue(page.isFinishing());
    }
}
