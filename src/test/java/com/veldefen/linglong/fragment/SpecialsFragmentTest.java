/*
 * Tests the Discover tab's specials: the all-specials list opening a special's page, and sharing
 * from that page to WeChat. Both tests seed a special with DiscoverApi.addSpecial and sign in a
 * new user before starting. For sharing, the served HTML is fetched, its shareInfo object is
 * pulled out with a regex and passed to onJsAlert. That makes the title bar's share button appear.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.DiscoverApi;

@RunWith(RobolectricTestRunner.class)
public class SpecialsFragmentTest {

    @Test
    public void allSpecialsListOpensASpecialsPage() throws Exception {
        // addSpecial returns the created record, and its id is what the opened page URL must end
        // with.
        Map<String, Object> special = DiscoverApi.addSpecial("全部专题之一", 2, 5);
        TestSupport.signIn(TestSupport.newUser("13800050091", "专题读者"));
        FragmentActivity main = TestSupport.start();
        DiscoverFragmentTest.openDiscover(main).getView().findViewById(R.id.show_specials_view).performClick();
        TestSupport.idle();
        SpecialsFragment specials = (SpecialsFragment) TestSupport.topFragment(main);
        final ListView list = (ListView) specials.getView().findViewById(R.id.list_view);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("全部专题之一", ((TextView) row.findViewById(R.id.special_title)).getText().toString());
        row.findViewById(R.id.wrapper).performClick();
        TestSupport.idle();
        WebView web = (WebView) TestSupport.topFragment(main).getView().findViewById(R.id.web_content);
        // Only the ending is compared, so the base address may vary but specialid must match.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("special.html?specialid=" + special.get("id")));
    }

    @Test
    public void specialPageSharesWhatThePageAnswersToWeChat() throws Exception {
        // Marks WeChat as installed in the Umeng test layer before the page is opened.
        UMShareAPI.setTestInstalled(SHARE_MEDIA.WEIXIN, true);
        Map<String, Object> special = DiscoverApi.addSpecial("可分享的专题", 1, 3);
        TestSupport.signIn(TestSupport.newUser("13800050092", "分享者"));
        FragmentActivity main = TestSupport.start();
        DiscoverFragment discover = DiscoverFragmentTest.openDiscover(main);
        final ViewPager topics = (ViewPager) discover.getView().findViewById(R.id.vp_topics);
        TestSupport.waitFor(() -> topics.getChildCount() > 0);
        topics.getChildAt(0).findViewById(R.id.wrapper).performClick();
        TestSupport.idle();
        TopicDetailFragment page = (TopicDetailFragment) TestSupport.topFragment(main);
        WebView web = (WebView) page.getView().findViewById(R.id.web_content);
        String url = shadowOf(web).getLastLoadedUrl();
        // The seeded special is on the topic pager's first page, so the URL is
        // SPECIAL_TOPIC_DETAIL plus specialid and its id.
        assertEquals(LinglongConstants.SPECIAL_TOPIC_DETAIL + "specialid=" + special.get("id"), url);
        // The stand-in serves the special's page; Robolectric runs no JavaScript, so the answer of the page's
        // share() (its shareInfo, JSON.stringify'd) is read from the page and given as the alert would give it.
        String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("<h1>可分享的专题</h1>") && html.contains("function share()"));
        // The non-greedy {.*?} stops at the first } followed by ;, so this only captures shareInfo
        // whole when it is a flat object on one line.
        Matcher share = Pattern.compile("var shareInfo = (\\{.*?\\});").matcher(html);
        assertTrue(share.find());
        // The page is reported finished first, and then the alert delivers the share JSON as
        // message text.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, share.group(1), new JsResult(result -> { }));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.titlebar_right_img_btn).getVisibility());
        page.getView().findViewById(R.id.titlebar_right_img_btn_4).performClick();
        TestSupport.idle();
        ShareAction shared = ShareAction.getLastShared();
        assertEquals(SHARE_MEDIA.WEIXIN, shared.getPlatform());
        assertTrue(shared.getTitle().startsWith("可分享的专题"));
        // The share text is the special's topic count, 3 from the addSpecial call, followed by
        // 个话题.
        assertEquals("3个话题", shared.getText());
        // startsWith lets the shared link carry extra parameters after the page URL.
        assertTrue(shared.getTargetUrl().startsWith(url));
    }
}
