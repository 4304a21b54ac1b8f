/*
 * Checks, under Robolectric, that a signed-in user's first medal shows as a thumbnail on the Me
 * tab and that tapping it opens the medal page with the user's token. The test seeds two medals in
 * ShopApi.MEDALS under the user's id, signs in and starts the main screen. It then waits for
 * MeFragment and for its user info to arrive. Finally it follows the click through the started
 * intent into MedalH5Activity and fetches the URL that activity loads.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.app.MedalH5Activity;
import com.veldefen.linglong.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ShopApi;
import server.StandInServer;

/** The medal on the Me tab: its thumbnail from user/getinfo, and its page. */
@RunWith(RobolectricTestRunner.class)
public class MeMedalTest {

    @Test
    public void myFirstMedalShowsOnTheMeTabAndOpensItsPageWithMyToken() throws Exception {
        StandInServer.User me = TestSupport.newUser("13880000011", "有章的人");
        List<Map<String, Object>> medals = new ArrayList<>();
        medals.add(StandInServer.map("medal_id", 7, "medal_name", "常驻嘉宾", "medal_surl", "medal-7-s.png", "medal_url", "medal-7.png"));
        medals.add(StandInServer.map("medal_id", 8, "medal_name", "新人", "medal_surl", "medal-8-s.png", "medal_url", "medal-8.png"));
        // List order decides which medal is first: id 7 must be shown and linked, and id 8 must
        // not appear on the page.
        ShopApi.MEDALS.put(me.id, medals);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_me).performClick();
        TestSupport.waitFor(() -> SalonDetailTest.find(main.getSupportFragmentManager(), MeFragment.class) != null);
        View page = SalonDetailTest.find(main.getSupportFragmentManager(), MeFragment.class).getView();
        // Per the class doc, the thumbnail also comes from user/getinfo, so the name filled in
        // marks the point where the icon can be checked.
        TestSupport.waitFor(() -> "有章的人".equals(((android.widget.TextView) page.findViewById(R.id.tv_name)).getText().toString().trim())); // user/getinfo came
        View icon = page.findViewById(R.id.iv_medal);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon's tag is read reflectively for its "model" field, the image source it was
        // given. String.valueOf turns a null field into "null", which then fails the contains
        // check.
        String thumbnail = String.valueOf((Object) ReflectionHelpers.getField(icon.getTag(), "model"));
        assertTrue(thumbnail, thumbnail.contains("medal-7-s.png"));

        icon.performClick();
        // getNextStartedActivity pops the intent recorded by the click, so the checks below read
        // the medal page launch.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MedalH5Activity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra(MedalH5Activity.EXTRA_HTML5_URL);
        assertTrue(url, url.startsWith(LinglongConstants.JOIN_ALWAYS_URL + "?") && url.contains("id=7")
                && url.contains("token=" + Account.getAccount().getToken()) && url.contains("p=android"));
        MedalH5Activity medalPage = Robolectric.buildActivity(MedalH5Activity.class, next).setup().get();
        assertEquals(url, shadowOf((WebView) medalPage.findViewById(R.id.wb_html5)).getLastLoadedUrl());
        // The \A delimiter matches only at the input start, so next() returns the whole body as
        // one token.
        String html = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("常驻嘉宾") && !html.contains("新人"));
    }
}
