/*
 * Tests the in-app web page. openPage starts it through AppUtils.openUrl and waits until its
 * WebView has loaded the URL. tapLink hands a link to the page's WebViewClient, as a tap on a link
 * would. The tests check three things: plain links load in the same page, an app-scheme link
 * naming a goods page opens the browser page, and a shared link carries a deep link that reopens
 * the page it came from.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonWebFragmentTest {

    /** Opens the page in the in-app web view as a banner tap does; returns its web view once loaded. */
    static WebView openPage(FragmentActivity main, String url) throws Exception {
        AppUtils.openUrl(main, url);
        // started is queried again on every poll, because the web page may not be on top yet when
        // the wait begins.
        TestSupport.waitFor(() -> url.equals(shadowOf((WebView) CommodityFragmentTest.started(main, CommonWebFragment.class)
                .getView().findViewById(R.id.web_content)).getLastLoadedUrl()));
        return (WebView) CommodityFragmentTest.started(main, CommonWebFragment.class).getView().findViewById(R.id.web_content);
    }

    /** The user taps a link in the page. */
    static void tapLink(WebView web, String link) {
        // shouldOverrideUrlLoading is called directly because Robolectric's WebView does not
        // follow links. Its return value is ignored, and the callers check what the page or the
        // app did afterwards.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        TestSupport.idle();
    }

    @Test
    public void pageLinksOpenInThePageOrOnTheAppPageTheyName() throws Exception {
        TestSupport.signIn(TestSupport.newUser("13811100005", "小页"));
        FragmentActivity main = TestSupport.start();
        WebView web = openPage(main, "http://127.0.0.1:9/topic");
        tapLink(web, "http://127.0.0.1:9/next");
        // A plain http link must load in the same WebView.
        assertEquals("http://127.0.0.1:9/next", shadowOf(web).getLastLoadedUrl());
        String goods = "https://h5.koudaitong.com/v2/goods/7";
        // the goods page loads only after registering the signed-in user's info with the shop
        TestSupport.waitFor(MainFragmentTest::userInfoLoaded);
        // The goods URL is passed encoded as the goodUrl query parameter, and the browser page
        // must load it decoded.
        tapLink(web, "linglongsalon://showgooddetail?goodUrl=" + Uri.encode(goods));
        View browser = CommodityFragmentTest.started(main, BrowserFragment.class).getView();
        TestSupport.waitFor(() -> goods.equals(shadowOf((WebView) browser.findViewById(R.id.web_content)).getLastLoadedUrl()));
    }

    @Test
    public void sharedLinkCarriesADeepLinkThatOpensThePage() throws Exception {
        FragmentActivity main = CommodityFragmentTest.startAsGuest();
        String url = "http://127.0.0.1:9/special?id=3";
        openPage(main, url);
        View page = CommodityFragmentTest.started(main, CommonWebFragment.class).getView();
        // The title bar's right button opens the share grid. Its first item must lead to a share
        // on SINA whose target URL begins with the page URL.
        page.findViewById(R.id.titlebar_right_img_btn).performClick();
        TestSupport.idle();
        GridView grid = (GridView) CommodityFragmentTest.find(page, R.id.share_btns);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestSupport.waitFor(() -> ShareAction.getLastShared() != null && ShareAction.getLastShared().getPlatform() == SHARE_MEDIA.SINA
                && ShareAction.getLastShared().getTargetUrl().startsWith(url));
        String shared = ShareAction.getLastShared().getTargetUrl();
        assertTrue(shared, shared.contains("&lm="));
        // The lm parameter holds a query string of its own. Putting a scheme in front of it lets
        // Uri parse it, so that linglongLinked can be read out as the link to tap.
        String link = Uri.parse("linkedme://link?" + Uri.parse(shared).getQueryParameter("lm")).getQueryParameter("linglongLinked");
        WebView other = openPage(main, "http://127.0.0.1:9/other");
        tapLink(other, link);
        // Tapping that link inside a different page must load the original URL again, including
        // its id query.
        assertEquals(url, shadowOf(other).getLastLoadedUrl());
    }
}
