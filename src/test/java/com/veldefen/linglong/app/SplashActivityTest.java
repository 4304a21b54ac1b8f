/*
 * Checks jobs started from SplashActivity: a cached advert, the copy of H5 assets on the first
 * start, the portal lookup of server addresses, the invitation-code setting and the salon labels.
 * The advert test builds the splash by hand and resets the account and the EventBus default
 * instance itself. The other tests go through TestSupport.start() and then wait on PrefsStore or
 * LinglongApplication state left by the replies.
 */
package com.veldefen.linglong.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.CommonWebFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.utils.AppConstants;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.PrefsStore;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import server.CoreApi;

/** The jobs of the start that hang off the splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void aCachedAdvertShowsForThreeSecondsAndItsTapOpensTheAdvertPage() throws Exception {
        long now = System.currentTimeMillis();
        // Two adverts are cached: one ran from two hours ago until one hour ago and has ended, and
        // the other runs from a minute ago to an hour ahead, so only the second is current.
        String ad = "{\"url\":\"http://ad.example/spring\",\"img\":\"spring.png\",\"nativePath\":\"/sdcard/spring.png\",\"start_time\":%d,\"stop_time\":%d}";
        PrefsStore.putString("KEY_ADVERT", "[" + String.format(ad, now - 7200000, now - 3600000) + "," + String.format(ad, now - 60000, now + 3600000) + "]");
        // Marks this start as not the first and logs out, so the handoff checked below goes to
        // MainNotLoginActivity.
        PrefsStore.putBoolean(PrefsStore.FIRST_ENTRY, false);
        Account.logout();
        TestSupport.server();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only half of the three seconds has passed, so the splash has not yet handed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull("still showing the advert", shadowOf(splash).getNextStartedActivity());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_entry).getVisibility());
        // split yields one more piece than there are matches, so length - 1 counts the stored
        // entries: 2 before the drop, 1 after.
        assertEquals(1, PrefsStore.getString("KEY_ADVERT", "").split("ad.example").length - 1); // the expired one is dropped

        splash.findViewById(R.id.iv_advert).performClick();
        TestSupport.idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainNotLoginActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity main = Robolectric.buildActivity(MainNotLoginActivity.class, next).setup().get();
        TestSupport.idle();
        CommonWebFragment page = (CommonWebFragment) TestSupport.topFragment(main);
        // The tap passes the advert's url on to the guest screen, which opens it in a
        // CommonWebFragment under KEY_URL.
        assertEquals("http://ad.example/spring", page.getArguments().getString(CommonWebFragment.KEY_URL));
    }

    @Test
    public void theFirstStartCopiesTheH5Assets() throws Exception {
        TestSupport.start();
        // The directory checks run only after FIRST_ENTRY has turned false.
        TestSupport.waitFor(() -> !PrefsStore.getBoolean(PrefsStore.FIRST_ENTRY, true));
        assertTrue(new File(AppConstants.H5_RES_PATH).isDirectory());
        assertTrue(new File(AppConstants.H5_RES_PATH_VENDOR).isDirectory());
    }

    @Test
    public void theStartAsksThePortalForItsServers() throws Exception {
        // Setting pictureUrl to the portal first means the image base url can only match the
        // server's address if the portal reply replaced it.
        AppUtils.pictureUrl = "http://" + LinglongConstants.PORTAL + "/";
        TestSupport.start();
        TestSupport.waitFor(() -> "127.0.0.1".equals(PrefsStore.getString("KEY_CLIENT_IP", "")));
        assertEquals("http://" + TestSupport.server().address() + "/files/", AppUtils.getImageBaseUrl());
        assertEquals("http://" + TestSupport.server().address() + "/linglong/api/", AppUtils.getBaseUrl());
        // The server time is stored as a string of digits only.
        assertTrue(PrefsStore.getString("KEY_SERVE_TIME", "").matches("\\d+"));
    }

    @Test
    public void theInvitationFlagFromTheServerShowsTheOrderEntry() throws Exception {
        // CoreApi.settings is static server state that all tests share, so finally removes the
        // flag whether or not the test passes.
        CoreApi.settings.put("invitationCode", "1");
        try {
            TestSupport.signIn(TestSupport.newUser("13900000301", "林八"));
            FragmentActivity main = TestSupport.start();
            TestSupport.waitFor(() -> PrefsStore.getInt("pref_settings_invitation_code", 0) == 1); // util/setting answered
            assertEquals(1, PrefsStore.getInt("pref_settings_invitation_code", 0));
            main.findViewById(R.id.tab_me).performClick();
            TestSupport.idle();
            // the Me page, made at the start, shows the entry on the setting or on the account-changed broadcast
            TestSupport.waitFor(() -> main.findViewById(R.id.me_order).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, main.findViewById(R.id.me_order).getVisibility());
        } finally {
            CoreApi.settings.remove("invitationCode");
        }
    }

    @Test
    public void theSalonLabelsComeFromTheServer() throws Exception {
        TestSupport.start();
        // Compares the number of labels and the id at index 1, which needs at least two labels;
        // both ids are compared as strings because the server map and the label model may hold
        // different number types.
        TestSupport.waitFor(() -> LinglongApplication.getInstance().getLabels().size() == CoreApi.labels.size()
                && String.valueOf(CoreApi.labels.get(1).get("id")).equals(String.valueOf(LinglongApplication.getInstance().getLabels().get(1).getId())));
    }
}
