/*
 * Checks that liking a post that already has one like shows GoodAttentionDialog, and that its
 * follow button makes the signed-in user follow the post's writer on the server. The test creates
 * an owner, a writer and a salon with one post, then adds a first like from a fourth user over
 * HTTP. It then opens SalonDetailFragment through the event bus and clicks the like control of a
 * Post row in the list.
 */
package com.veldefen.linglong.widget;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.model.Post;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.DiscoverApi;
import server.PostsApi;
import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GoodAttentionDialogTest {

    /** Another user likes the post on the server, as their app would. */
    static void likeAs(StandInServer.User user, int postId) throws Exception {
        // Posts the form straight to the server's actWithSalon endpoint, using the token that
        // signIn issues for the given user.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + TestSupport.server().address()
                + "/linglong/api/salon/actWithSalon").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("token=" + TestSupport.server().signIn(user) + "&action=3&target_id=" + postId).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response makes the request go out and finish before the test continues; the
        // stream is only closed, not read.
        c.getInputStream().close();
    }

    @Test
    public void secondLikeOffersToFollowTheAuthor() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13800050151", "话题主人");
        StandInServer.User writer = TestSupport.newUser("13800050152", "被赞作者");
        StandInServer.User me = TestSupport.newUser("13800050153", "第二个点赞的人");
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "点赞的话题");
        PostsApi.Post post = PostsApi.addPost(salon.id, writer.id, 1, 0, "[{\"text\":\"值得一赞\"}]");
        // This like from a fourth user makes the click below the second like on the post.
        likeAs(TestSupport.newUser("13800050154", "第一个点赞的人"), post.id);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        // A salon row opens the salon (as ContactsFragment.gotoSalon does).
        SalonDetailFragment detail = new SalonDetailFragment();
        Bundle args = new Bundle();
        args.putInt("extra_salon_id", salon.id);
        detail.setArguments(args);
        EventBus.getDefault().post(new FragmentStartRequest(detail));
        // The fragment appears through the event bus asynchronously, so the test waits until it is
        // on top and has a view.
        TestSupport.waitFor(() -> TestSupport.topFragment(main) == detail && detail.getView() != null);
        final ListView list = (ListView) detail.getView().findViewById(R.id.salon_detail_post_list);
        // A one-element array lets the lambda record an index. The loop keeps the last Post found,
        // and waiting goes on until the adapter has loaded at least one.
        final int[] at = {-1};
        TestSupport.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                at[0] = list.getAdapter().getItem(i) instanceof Post ? i : at[0];
            }
            return at[0] >= 0;
        });
        // Builds a view for that position straight from the adapter, and its like control is
        // clicked directly.
        View row = list.getAdapter().getView(at[0], null, list);
        row.findViewById(R.id.post_like).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GoodAttentionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_attention).performClick();
        // The follow request completes asynchronously, so the test waits on the server's following
        // list and then checks the writer's followers as well.
        TestSupport.waitFor(() -> DiscoverApi.following(me.id).contains(writer.id));
        assertTrue(DiscoverApi.followers(writer.id).contains(me.id));
    }
}
