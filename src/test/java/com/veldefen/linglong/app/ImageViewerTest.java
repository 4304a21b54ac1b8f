/*
 * Signs in a user whose headImg is set, then taps the avatar on the Me tab until the tap starts an
 * activity. ImageViewerActivity is built from that intent. The test checks that the request stored
 * in the image view's tag targets the head image under AppUtils.getImageBaseUrl(), and that
 * tapping the image finishes the viewer.
 */
package com.veldefen.linglong.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** The full-screen head image, opened from the Me tab's avatar. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @Test
    public void theHeadImageOpensFullScreenFromThePictureHostAndATapCloses() throws Exception {
        StandInServer.User me = TestSupport.newUser("13870000001", "头像主人");
        me.headImg = "head-13870000001";
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_me).performClick();
        // A one-element array lets the lambda pass the started intent out, because a lambda can
        // only capture effectively final locals.
        Intent[] next = {null};
        TestSupport.waitFor(() -> {
            main.findViewById(R.id.me_head_img).performClick(); // does nothing until the user info has loaded
            next[0] = shadowOf(main).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals("head-13870000001", next[0].getStringExtra("extra_url"));
        // the portal's answer sets the picture host the viewer builds on
        TestSupport.waitFor(() -> !com.veldefen.linglong.utils.PrefsStore.getString("KEY_CLIENT_IP", "").isEmpty());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, next[0]).setup().get();
        ViewGroup content = (ViewGroup) viewer.findViewById(android.R.id.content);
        // The image is taken to be the last child of the window's content frame.
        View image = content.getChildAt(content.getChildCount() - 1);
        Object request = image.getTag();
        // The request's private model field is read by reflection; startsWith allows the url to
        // continue after the image name.
        Object model = ReflectionHelpers.getField(request, "model");
        String url = String.valueOf(model);
        assertTrue(url, url.startsWith(AppUtils.getImageBaseUrl() + "head-13870000001"));
        image.performClick();
        assertTrue(viewer.isFinishing());
    }
}
