/*
 * Checks the profile editor end to end under Robolectric. A user is created on the server classes,
 * signed in and the main activity started; the 我 tab's edit button then opens
 * EditAccountInfoFragment, where a new name, an intro and a gallery avatar are entered.
 * pickGalleryPicture supplies the avatar by answering the app's ACTION_GET_CONTENT request with a
 * PNG served from a registered content URI. After the save is confirmed, the test reads the user
 * record and CoreApi.files directly instead of the screen.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import server.CoreApi;
import server.StandInServer;

/** Edit profile, opened from the "我" tab's edit button, with an avatar picked from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Taps the avatar, picks "相册" and returns a picture as the gallery would. */
    static void pickGalleryPicture(FragmentActivity activity, Fragment screen, int avatarView) {
        // Tapping the avatar shows the source dialog; item 0 of the latest dialog is the gallery
        // entry, and idle() lets the fragment issue its pick request before the request is read
        // back.
        SignUpTest.click(screen, avatarView);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        TestSupport.idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Also drains this launch from the plain started-activity queue, so a later read of
        // started activities in the same test does not return the picker.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // Opaque alpha over the low 24 bits of the clock: for example, 0x123456 gives 0xFF123456,
        // so pictures from separate calls differ in their pixels.
        picture.eraseColor(0xFF000000 | (int) (System.nanoTime() & 0xFFFFFF)); // a new picture each time
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        CoreApi.files.clear(); // the host's pictures all encode alike: no upload of an earlier test may hold its key
        // A new content URI on each call; the shadow resolver serves the PNG bytes for exactly
        // this URI.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the result to the waiting fragment as the gallery would, with the picked URI as
        // the intent's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestSupport.idle();
    }

    @Test
    public void editProfileSavesNameIntroAndUploadedAvatar() throws Exception {
        StandInServer.User user = TestSupport.newUser("13900000601", "旧名");
        TestSupport.signIn(user);
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_me).performClick();
        TestSupport.idle();
        // the editor closes at once while the account holds no user info yet
        TestSupport.waitFor(MainFragmentTest::userInfoLoaded);
        main.findViewById(R.id.me_edit_btn).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof EditAccountInfoFragment);
        Fragment edit = TestSupport.topFragment(main);
        SignUpTest.type(edit, R.id.account_name_editor, "新名");
        SignUpTest.type(edit, R.id.account_intro_editor, "爱旅行");
        pickGalleryPicture(main, edit, R.id.account_editor_head_img);
        SignUpTest.click(edit, R.id.titlebar_right_text_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新名", user.name);
        assertEquals("爱旅行", user.description);
        // The saved headImg must name a file that the upload stored; the key doubles as the
        // failure message.
        assertTrue(user.headImg, CoreApi.files.containsKey(user.headImg));
    }
}
