/*
 * Sends a gallery picture in a one-to-one chat, taps its bubble, and runs PreviewImage through its
 * opening and closing animations. ChatTest.startAs and openChat set up the chat between the two
 * users. The pick result is fed back as a PNG written to the cache directory, and ChatTest.await
 * waits until the message is both sent and listed. The preview is built from the started intent,
 * and the main looper is advanced by one second for each animation before the activity's state is
 * checked.
 */
package com.veldefen.linglong.app;

import static com.veldefen.linglong.EM.ui.ChatTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.veldefen.linglong.EM.ui.ChatFragment2;
import com.veldefen.linglong.EM.ui.ChatTest;
import com.veldefen.linglong.EM.widget.EaseChatMessageList;
import com.veldefen.linglong.EM.widget.photoview.PhotoView;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.image.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import server.StandInServer;

/** The animated full-screen preview of a chat image. */
@RunWith(RobolectricTestRunner.class)
public class PreviewImageTest {

    @Test
    public void tappingAChatImageOpensItFullScreenAndBackClosesIt() throws Exception {
        StandInServer.User ann = TestSupport.newUser("13876000001", "安");
        StandInServer.User bo = TestSupport.newUser("13876000002", "博");
        FragmentActivity main = ChatTest.startAs(ann);
        ChatFragment2 chat = ChatTest.openChat(main, bo);

        // A picture from the gallery is sent.
        chat.getView().findViewById(R.id.btn_gallery).performClick();
        // The gallery tap may start more than one activity for result; the loop skips ahead to the
        // ACTION_PICK one and throws a NullPointerException if the queue runs out.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_PICK.equals(pick.getAction())) {
            pick = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        File photo = new File(main.getCacheDir(), "preview.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 bitmap is saved as a PNG, giving the app a real image file it can decode
            // and send.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The conversation id is linglong_ followed by the peer's id; the wait needs both one
        // message and SUCCESS status, because the status can trail the count.
        EMConversation sent = EMChatManager.getInstance().getConversation("linglong_" + bo.id);
        await(() -> sent.getMsgCount() == 1 && sent.getMessage(0).status == EMMessage.Status.SUCCESS);
        ListView rows = ((EaseChatMessageList) chat.getView().findViewById(R.id.message_list)).getListView();
        await(() -> rows.getAdapter().getCount() == 1);

        // The row is built from the adapter instead of read from the list, so the click does not
        // depend on layout.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.bubble).performClick();
        Intent next;
        // Skips any other activities started before the preview; next becomes null once none are
        // left.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !PreviewImage.class.getName().equals(next.getComponent().getClassName()));
        assertTrue("the preview started", next != null);
        ArrayList<ImageInfo> data = (ArrayList<ImageInfo>) next.getSerializableExtra("data");
        assertEquals("file://" + photo.getAbsolutePath(), data.get(0).url);

        PreviewImage preview = Robolectric.buildActivity(PreviewImage.class, next).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.bi_viewpager);
        // The pager holds a single PhotoView, and a non-null drawable means its image has loaded.
        await(() -> pager.getChildCount() == 1 && ((PhotoView) pager.getChildAt(0)).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the opening animation
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, preview.animImageView.getVisibility()); // the opening ran to its end
        assertFalse(preview.isFinishing());

        // Back goes straight to onKeyDown; the finish is checked only after the looper has run the
        // closing animation.
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the closing animation
        assertTrue(preview.isFinishing());
    }
}
