/*
 * Checks the picture viewer shown over a salon detail. A PNG is stored in CoreApi.files under a
 * unique key and referenced by the salon's content, and the salon is opened from the hot feed.
 * Tapping its picture view shows the overlay, save writes the picture into
 * ImageViewer.SAVED_IMG_PATH byte for byte, and Back closes only the overlay.
 */
package com.veldefen.linglong.fragment;

import static com.veldefen.linglong.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.utils.ImageViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import server.CoreApi;
import server.SalonsApi;
import server.StandInServer;

/** The image viewer overlay of a salon's pictures, with saving the shown picture. */
@RunWith(RobolectricTestRunner.class)
public class SalonImageViewerTest {

    @Test
    public void tappingASalonPictureShowsItFullAndSaveCopiesItIntoPictures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A tiny 4x3 PNG whose exact bytes are compared after saving.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The nanoTime part keeps the key, and so the saved file name, apart from earlier runs.
        String key = "salon-pic-" + System.nanoTime() + ".png";
        StandInServer.User owner = TestSupport.newUser("13880000001", "图主");
        CoreApi.files.put(key, png.toByteArray());
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "看图的沙龙");
        // The second content block's image names the stored key, so the page loads that picture
        // from CoreApi.files.
        salon.content = "[{\"text\":\"一张图\",\"image\":\"0\"},{\"image\":\"" + key + "\"}]";
        SalonDetailFragment detail = SalonDetailTest.openFromHotFeed(TestSupport.newUser("13880000002", "看客"), salon);
        ViewGroup content = (ViewGroup) detail.getView().findViewById(R.id.salon_detail_content);
        View[] picture = {null};
        // Keeps the last TiledImageVIew child found and waits until at least one exists.
        waitFor(() -> {
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof com.veldefen.linglong.widget.TiledImageVIew) picture[0] = content.getChildAt(i);
            }
            return picture[0] != null;
        });
        picture[0].performClick();
        // The overlay is added into the detail's own view tree.
        View overlay = detail.getView().findViewById(R.id.image_viewer_container);
        assertTrue(overlay != null && overlay.isShown());
        waitFor(() -> overlay.getHeight() > 0); // laid out over the salon's page

        overlay.findViewById(R.id.image_viewer_save_btn).performClick();
        // The saved file takes the key as its name.
        File saved = new File(ImageViewer.SAVED_IMG_PATH, key);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存至"));
        assertTrue(ImageViewer.SAVED_IMG_PATH, ImageViewer.SAVED_IMG_PATH.endsWith("/Pictures/linglong"));
        // Equal bytes show that the file was copied, not re-encoded.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(saved.toPath()));

        detail.getActivity().onBackPressed(); // system Back closes the overlay first
        TestSupport.idle();
        // Once closed, the overlay's container is no longer in the detail's tree.
        assertNull(detail.getView().findViewById(R.id.image_viewer_container));
        assertTrue(detail.isAdded()); // the salon page itself stays
    }
}
