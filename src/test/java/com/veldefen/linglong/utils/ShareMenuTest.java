/*
 * Drives the share panel of a goods page. With WeChat marked installed, each of the first five
 * grid positions must share to its platform with the goods URL and toast success, and the sixth
 * position copies the link. Without WeChat, the panel offers four entries and closes from its
 * close button. The installed flag is static on UMShareAPI, so the first test resets it in
 * finally.
 */
package com.veldefen.linglong.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.BrowserFragmentTest;
import com.veldefen.linglong.fragment.CommodityFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {

    /** Taps the page's share button and then the panel's item at the position. */
    static void share(View page, int position) {
        // Opens the panel; idle() then runs the queued UI work so the grid exists before it is
        // looked up.
        page.findViewById(R.id.titlebar_right_img_btn).performClick();
        TestSupport.idle();
        GridView grid = (GridView) CommodityFragmentTest.find(page, R.id.share_btns);
        grid.performItemClick(grid.getChildAt(position), position, position);
        TestSupport.idle();
        // The panel must be gone after the tap, so every call to share starts from a closed panel.
        assertEquals(null, CommodityFragmentTest.find(page, R.id.share_btns));
    }

    @Test
    public void eachTargetOfTheGoodsPageSharesTheGoods() throws Exception {
        // With WeChat installed, the two WeChat targets come first in the panel. The targets array
        // and positions 0 to 4 follow that order.
        UMShareAPI.setTestInstalled(SHARE_MEDIA.WEIXIN, true);
        try {
            View page = BrowserFragmentTest.openGoodsPage("13811100003");
            SHARE_MEDIA[] targets = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE, SHARE_MEDIA.EMAIL};
            for (int i = 0; i < targets.length; i++) {
                share(page, i);
                ShareAction shared = ShareAction.getLastShared();
                assertEquals(targets[i], shared.getPlatform());
                assertTrue(shared.getTargetUrl(), shared.getTargetUrl().startsWith("https://h5.koudaitong.com/v2/goods/1?l=1"));
                assertEquals(targets[i] + " 分享成功啦", ShadowToast.getTextOfLatestToast());
            }
            // Position 5 comes after the five platforms and is the copy-link entry; it puts the
            // goods URL on the clipboard instead of sharing.
            share(page, 5);
            ClipboardManager clipboard = (ClipboardManager) page.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://h5.koudaitong.com/v2/goods/1"));
            assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        } finally {
            UMShareAPI.setTestInstalled(SHARE_MEDIA.WEIXIN, false);
        }
    }

    @Test
    public void withoutWeChatThePanelOffersTheOtherTargets() throws Exception {
        View page = BrowserFragmentTest.openGoodsPage("13811100004");
        page.findViewById(R.id.titlebar_right_img_btn).performClick();
        TestSupport.idle();
        GridView grid = (GridView) CommodityFragmentTest.find(page, R.id.share_btns);
        // Without WeChat the two WeChat entries are left out, so the panel holds four items and
        // copy-link moves to the last place.
        assertEquals("[新浪微博, QQ空间, 邮件, 复制链接]", CommodityFragmentTest.texts(grid).toString());
        CommodityFragmentTest.find(page, R.id.share_view_close_btn).performClick();
        assertEquals(null, CommodityFragmentTest.find(page, R.id.share_btns));
    }
}
