/*
 * Checks that the splash-data refresh picks the advert whose time window covers now and hands its
 * image to the system DownloadManager. After the completion broadcast, the advert's link and the
 * local file path must be stored under KEY_ADVERT. Robolectric's download shadow only records
 * requests, so the test does the download itself: it copies the requested URI to the destination
 * and broadcasts ACTION_DOWNLOAD_COMPLETE with the request id.
 */
package com.veldefen.linglong.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.MainFragmentTest;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import server.CoreApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LinglongServiceTest {

    @Test
    public void theAdvertRefreshDownloadsTheCurrentAdvertForTheNextStart() throws Exception {
        long now = System.currentTimeMillis();
        TestSupport.server();
        // The served image is four bytes long, which the final target.length() == 4 check relies
        // on.
        CoreApi.files.put("ad-summer.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // This advert ran from two hours ago (now - 7,200,000 ms) to one hour ago (now - 3,600,000
        // ms), so it has expired. The next one began a minute ago and ends in an hour, so it is
        // current.
        CoreApi.adverts.add(StandInServer.map("url", "http://ad.example/old", "img", "ad-old.png", "start_time", now - 7200000, "stop_time", now - 3600000));
        CoreApi.adverts.add(StandInServer.map("url", "http://ad.example/summer", "img", "ad-summer.png", "start_time", now - 60000, "stop_time", now + 3600000));
        try {
            Account.logout();
            TestSupport.start();
            MainFragmentTest.runServices(); // UPDATE_SPLASH_DATA, started by the splash
            Context app = RuntimeEnvironment.getApplication();
            ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
            TestSupport.waitFor(() -> downloads.getRequestCount() == 1);
            long id = 0;
            // Request ids are not known in advance, so ids 0 to 99 are probed and the first one
            // holding a request is used.
            while (id < 100 && downloads.getRequest(id) == null) {
                id++;
            }
            // what the system's download manager does: fetch into the destination, then announce it
            DownloadManager.Request request = downloads.getRequest(id);
            File target = new File(shadowOf(request).getDestination().getPath());
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            TestSupport.waitFor(() -> PrefsStore.getString("KEY_ADVERT", "").contains("http://ad.example/summer"));
            assertTrue(PrefsStore.getString("KEY_ADVERT", "").contains(target.getPath()));
            assertTrue(!PrefsStore.getString("KEY_ADVERT", "").contains("ad.example/old") && target.length() == 4);
        } finally {
            // CoreApi.adverts is static, so it is emptied even when the test fails; this keeps
            // these adverts out of later tests.
            CoreApi.adverts.clear();
        }
    }
}
