/*
 * Checks that a logged-out tab click reaches the behaviour log and that firing the scheduled alarm
 * uploads that log. The alarm is read through Robolectric's alarm shadow, and its PendingIntent is
 * sent by hand. The test then scans the server's received files for an android_*.zip whose
 * unzipped text holds both the event name and the tab label.
 */
package com.veldefen.linglong.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.MainFragmentTest;
import com.veldefen.linglong.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipInputStream;

import server.CoreApi;

@RunWith(RobolectricTestRunner.class)
public class UploadLogReceiverTest {

    @Test
    public void theAlarmUploadsTheUserBehaviourLog() throws Exception {
        // Starting logged out makes the me tab log the not-logged-in label that the upload is
        // searched for.
        Account.logout();
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_me).performClick();
        TestSupport.waitFor(() -> MainFragmentTest.log().contains("未登录tabbar"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must lie more than 29 minutes ahead, which is 29 * 60 * 1000 = 1,740,000 ms
        // past the current time.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 29 * 60 * 1000L);
        alarm.operation.send();
        // A 30-second deadline leaves a margin of three times that wait before the test gives up.
        long end = System.currentTimeMillis() + 30_000; // the receiver first waits up to 10 s for the base log
        String uploaded = null;
        while (uploaded == null && System.currentTimeMillis() < end) {
            // Each pass runs queued looper work and sleeps 20 ms so the receiver's background
            // upload can land in CoreApi.files.
            TestSupport.idle();
            Thread.sleep(20);
            for (Map.Entry<String, byte[]> file : CoreApi.files.entrySet()) {
                String log = file.getKey().startsWith("android_") && file.getKey().endsWith(".zip") ? unzip(file.getValue()) : "";
                // A file that does not match leaves uploaded unchanged, so an earlier match is not
                // reset by later entries.
                uploaded = log.contains("tab_click") && log.contains("未登录tabbar") ? log : uploaded;
            }
        }
        assertTrue("the log went up", uploaded != null);
    }

    /**
     * Concatenates the bytes of every entry in the archive and decodes the result as UTF-8. An
     * archive with no entries gives an empty string.
     */
    private static String unzip(byte[] zip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the current entry, which ends this loop;
                // getNextEntry then moves on to the next entry.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
