/*
 * Covers writing, replying to, deleting and reporting comments on a salon post, and the
 * single-comment view opened the way a notification opens it. Each test puts users, a salon, a
 * post and comments straight into the static PostsApi and SalonsApi tables. It opens the list
 * through SalonPostsTest and acts on rows built from the list's adapter. Checks read both the
 * screen and the server tables. row() waits for a comment to be listed, while shows() looks once
 * without waiting.
 */
package com.veldefen.linglong.fragment;

import static com.veldefen.linglong.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.model.Comment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.PostsApi;
import server.SalonsApi;
import server.StandInServer;

/** The comments of a post (CommentListFragment, CommentAdapter, CommentEditorFragment). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Writes the comment straight into the server table, so it is there before the app loads the
     * list; ids start at 900000 plus the table's current size.
     */
    static PostsApi.Comment comment(PostsApi.Post post, StandInServer.User user, String text) {
        PostsApi.Comment c = new PostsApi.Comment();
        c.id = 900000 + PostsApi.comments.size();
        c.postId = post.id;
        c.createrId = user.id;
        c.content = text;
        PostsApi.comments.put(c.id, c);
        return c;
    }

    static View row(CommentListFragment list, String text) throws Exception {
        ListView view = (ListView) list.getView().findViewById(R.id.comment_list);
        // The array lets the waiting lambda pass the found index out; the row view is then built
        // from the adapter at that position.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                Object item = view.getAdapter().getItem(i);
                // Skips items that are not Comment objects and matches by exact content.
                if (item instanceof Comment && ((Comment) item).getContent().equals(text)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return view.getAdapter().getView(at[0], null, view);
    }

    /**
     * Unlike row(), this looks at the adapter only once, so callers wrap it in waitFor while a
     * change is still in flight.
     */
    static boolean shows(CommentListFragment list, String text) {
        ListView view = (ListView) list.getView().findViewById(R.id.comment_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Comment && ((Comment) item).getContent().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the comments of the post from its row in the salon. */
    static CommentListFragment openComments(StandInServer.User me, SalonsApi.Salon salon, String postText) throws Exception {
        SalonDetailFragment detail = SalonPostsTest.open(me, salon);
        SalonPostsTest.row(detail, postText).findViewById(R.id.post_comment).performClick();
        // Waits until the comment page is on top instead of idling for a fixed time.
        waitFor(() -> TestSupport.topFragment(detail.getActivity()) instanceof CommentListFragment);
        return (CommentListFragment) TestSupport.topFragment(detail.getActivity());
    }

    static void publish(FragmentActivity main, String text) throws Exception {
        // The caller's earlier tap opens the editor; here its text is set and the right title
        // button is tapped to publish.
        waitFor(() -> TestSupport.topFragment(main) instanceof CommentEditorFragment);
        CommentEditorFragment editor = (CommentEditorFragment) TestSupport.topFragment(main);
        ((EditText) editor.getView().findViewById(R.id.comment_content_editor)).setText(text);
        editor.getView().findViewById(R.id.titlebar_right_img_btn).performClick();
    }

    @Test
    public void writeACommentAndSeeItListed() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13850000001", "主人一");
        StandInServer.User me = TestSupport.newUser("13850000002", "评论者二");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "爬山的话题");
        PostsApi.Post post = PostsApi.addPost(salon.id, owner.id, 1, 0, SalonPostsTest.text("香山红叶"));
        comment(post, owner, "十月最好");
        CommentListFragment list = openComments(me, salon, "香山红叶");
        row(list, "十月最好");
        list.getView().findViewById(R.id.btn_add_comment).performClick();
        publish(list.getActivity(), "周末一起去");
        // Publishing returns to the list, and the count of 2 is the seeded comment plus the new
        // one.
        waitFor(() -> TestSupport.topFragment(list.getActivity()) == list);
        waitFor(() -> shows(list, "周末一起去"));
        assertEquals(2, PostsApi.comments.values().stream().filter(c -> c.postId == post.id).count());
    }

    @Test
    public void replyToACommentAndDeleteOwnComment() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13850000011", "主人三");
        StandInServer.User me = TestSupport.newUser("13850000012", "评论者四");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "钓鱼的话题");
        PostsApi.Post post = PostsApi.addPost(salon.id, owner.id, 1, 0, SalonPostsTest.text("鲫鱼难钓"));
        PostsApi.Comment theirs = comment(post, owner, "用蚯蚓");
        CommentListFragment list = openComments(me, salon, "鲫鱼难钓");
        row(list, "用蚯蚓").findViewById(R.id.comment_content_wrapper).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 回复
        publish(list.getActivity(), "试试面饵");
        waitFor(() -> shows(list, "试试面饵"));
        View mine = row(list, "试试面饵");
        // A reply is shown prefixed with the name of the user replied to, and the stored reply
        // keeps the id of that comment in replyId.
        assertEquals("回复 主人三：试试面饵", ((TextView) mine.findViewById(R.id.comment_content)).getText().toString());
        assertEquals(theirs.id, PostsApi.comments.values().stream().filter(c -> c.content.equals("试试面饵"))
                .findFirst().get().replyId);

        waitFor(MainFragmentTest::userInfoLoaded); // "删除" needs Account.isSelf
        mine.findViewById(R.id.comment_content_wrapper).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除
        SalonPostsTest.confirm();
        // Deletion must remove both the row on screen and the entry in the server table.
        waitFor(() -> !shows(list, "试试面饵"));
        assertFalse(PostsApi.comments.values().stream().anyMatch(c -> c.content.equals("试试面饵")));
    }

    @Test
    public void reportAComment() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13850000021", "主人五");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "下棋的话题");
        PostsApi.Post post = PostsApi.addPost(salon.id, owner.id, 1, 0, SalonPostsTest.text("象棋还是围棋"));
        PostsApi.Comment c = comment(post, owner, "都下");
        CommentListFragment list = openComments(TestSupport.newUser("13850000022", "棋手六"), salon, "象棋还是围棋");
        row(list, "都下").findViewById(R.id.comment_content_wrapper).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 举报
        // The first item of the second dialog picks the reason; the stored report is then matched
        // by category "3" and by the comment's id as a string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> SalonsApi.reports.stream().anyMatch(r -> "3".equals(r.get("report_cate"))
                && String.valueOf(c.id).equals(r.get("content_id"))));
    }

    @Test
    public void aSingleCommentFromANotification() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13850000031", "主人七");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "骑车的话题");
        PostsApi.Post post = PostsApi.addPost(salon.id, owner.id, 1, 0, SalonPostsTest.text("环湖一圈"));
        comment(post, owner, "不算远");
        PostsApi.Comment c = comment(post, owner, "风很大");
        TestSupport.signIn(owner);
        FragmentActivity main = TestSupport.start();
        CommentListFragment list = new CommentListFragment(); // as MessageAdapter.openReplyPage opens it
        // The arguments name the post, the comment and the salon; EXTRA_IS_SINGLE_COMMENT limits
        // the list to that one comment, which the absence check at the end confirms.
        Bundle bundle = new Bundle();
        bundle.putInt("extra_post_id", post.id);
        bundle.putInt("EXTRA_COMMENT_ID", c.id);
        bundle.putInt("extra_salon_id", salon.id);
        bundle.putBoolean("EXTRA_IS_SINGLE_COMMENT", true);
        list.setArguments(bundle);
        // Posting a FragmentStartRequest on the default EventBus asks the running activity to show
        // the fragment.
        EventBus.getDefault().post(new FragmentStartRequest(list));
        waitFor(() -> list.getView() != null);
        row(list, "风很大");
        // row() has already waited for the list to fill, so a single shows() check is enough to
        // prove the other comment is left out.
        assertFalse(shows(list, "不算远"));
    }
}
