/*
 * Publishes a salon with SalonCreateTest's helpers and follows it to the share page that comes
 * next. It checks that the Weibo button shares a link carrying the new salon's id.
 */
package com.veldefen.linglong.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareSuccessFragmentTest {

    @Test
    public void afterPublishingTheSalonIsSharedToWeibo() throws Exception {
        TestSupport.signIn(TestSupport.newUser("13800050161", "发布者"));
        FragmentActivity main = TestSupport.start();
        SalonCreateFragment create = SalonCreateTest.openCreate(main);
        SalonCreateTest.fill(create, "刚发布的话题", "欢迎来聊", 1);
        create.getView().findViewById(R.id.tv_submit).performClick();
        TestSupport.waitFor(() -> TestSupport.topFragment(main) instanceof ShareSuccessFragment);
        ShareSuccessFragment share = (ShareSuccessFragment) TestSupport.topFragment(main);
        // The click sits inside the polled condition, so the Weibo tap is repeated until
        // ShareAction records a SINA share, and a tap before the page can share is simply tried
        // again.
        TestSupport.waitFor(() -> {
            share.getView().findViewById(R.id.iv_webo_share).performClick();
            TestSupport.idle();
            ShareAction last = ShareAction.getLastShared();
            return last != null && last.getPlatform() == SHARE_MEDIA.SINA;
        });
        int salonId = SalonCreateTest.salonsTitled("刚发布的话题").get(0).id;
        // The trailing & bounds the id, so salonid=12 cannot match a link for salon 123.
        assertTrue(ShareAction.getLastShared().getTargetUrl().contains("salonid=" + salonId + "&"));
    }
}
