/*
 * Success screen shown after a salon is published. It reads the salon id from its arguments and
 * fetches the salon detail asynchronously. It offers WeChat, WeChat Moments and Sina Weibo share
 * buttons, plus a title button that opens the salon's detail page. Sharing needs the detail to be
 * loaded; if it is not, the tap starts a new fetch and asks the user to retry. Each share is
 * logged through UserLogManager, and activity results go to the share helper.
 */
package com.veldefen.linglong.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.model.SalonDetail;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;

public class ShareSuccessFragment extends BaseFragment2 implements View.OnClickListener {
    /**
     * The argument is read as a String and parsed through Double, so "12.0" gives 12.
     */
    public static final String KEY_SALON_ID = "KEY_SALON_ID";
    private ShareMenu shareHelper;
    private int salonId;
    /**
     * Null until the detail request succeeds; each share handler checks it before sharing.
     */
    private SalonDetail salonDetail;

    private IResponseCallback<SalonDetail> detailCallback = new IResponseCallback<SalonDetail>() {
        @Override
        public void onSuccess(SalonDetail response) {
            handleDetail(response);
        }

        public void handleDetail(SalonDetail response) {
            salonDetail = response;
        }

        @Override
        public void onError(String message, int code) {
            // salonDetail stays null, so the next share tap requests the detail again.
            ToastUtils.showLong(message);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_send_success;
    }

    @Override
    public void initViews(View rootView) {
        // With no arguments, salonId stays 0 and is still used for the detail request.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String o = (String) bundle.get(KEY_SALON_ID);
            assert o != null;
            // Example: "35.0" parses to 35.0 and casts to 35. A non-numeric string throws
            // NumberFormatException.
            salonId = (int) Double.parseDouble(o);
        }

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_name);
        tvTitle.setText("发布成功");

        setRightText("查看话题");
        setLeftText("关闭");
        setLeftClickListenerIfTitled(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });
        setRightTextColor(Color.parseColor("#F85208"));
        rootView.findViewById(R.id.fl_right_box).setOnClickListener(this);


        // The fetch starts as the view is built so the detail is usually ready by the first share
        // tap.
        SalonApi.getSalonDetail(String.valueOf(salonId), detailCallback);

        shareHelper = new ShareMenu(activity);
        // The two WeChat buttons are shown and wired only when WeChat is installed. The Weibo
        // button is always wired.
        if (shareHelper.isWeixinInstalled()) {
            ImageView view = (ImageView) rootView.findViewById(R.id.iv_wechat_share);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);

            view = (ImageView) rootView.findViewById(R.id.iv_wechat_net_share);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
        }
        rootView.findViewById(R.id.iv_webo_share).setOnClickListener(this);

        setRightBoxClickListener(this);
    }

    @Override
    public void onSuccess(Request request) {

    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.iv_wechat_share:
                // Retry path: fetch again and tell the user to try once more instead of sharing.
                if (salonDetail == null) {
                    SalonApi.getSalonDetail(String.valueOf(salonId), detailCallback);
                    ToastUtils.showLong("网络不好，请重试");
                } else {
                    shareSalonDetail(salonDetail, SHARE_MEDIA.WEIXIN);

                    // Logs which salon was shared, from where, and on which platform, under the
                    // page label passed to recordWithView.
                    HashMap<String, String> shareLog = new HashMap<>();
                    if (salonDetail != null) {
                        shareLog.put("salon_id", String.valueOf(salonDetail.getSalon().getId()));
                    }
                    shareLog.put("share_position", "direct");
                    shareLog.put("share_platform", "微信");
                    UserLogManager.getInstance().recordWithView("salon_share", shareLog, "发起沙龙成功页面");
                }
                break;
            case R.id.iv_wechat_net_share:
                if (salonDetail == null) {
                    SalonApi.getSalonDetail(String.valueOf(salonId), detailCallback);
                    ToastUtils.showLong("网络不好，请重试");
                } else {
                    shareSalonDetail(salonDetail, SHARE_MEDIA.WEIXIN_CIRCLE);

                    HashMap<String, String> shareLog = new HashMap<>();
                    if (salonDetail != null) {
                        shareLog.put("salon_id", String.valueOf(salonDetail.getSalon().getId()));
                    }
                    shareLog.put("share_position", "direct");
                    shareLog.put("share_platform", "微信朋友圈");
                    UserLogManager.getInstance().recordWithView("salon_share", shareLog, "发起沙龙成功页面");
                }
                break;
            case R.id.iv_webo_share:
                if (salonDetail == null) {
                    SalonApi.getSalonDetail(String.valueOf(salonId), detailCallback);
                    ToastUtils.showLong("网络不好，请重试");
                } else {
                    shareSalonDetail(salonDetail, SHARE_MEDIA.SINA);

                    HashMap<String, String> shareLog = new HashMap<>();
                    if (salonDetail != null) {
                        shareLog.put("salon_id", String.valueOf(salonDetail.getSalon().getId()));
                    }
                    shareLog.put("share_position", "direct");
                    shareLog.put("share_platform", "新浪微博");
                    UserLogManager.getInstance().recordWithView("salon_share", shareLog, "发起沙龙成功页面");
                }
                break;
            // Logs the view, then pops this screen before starting the detail fragment, so back
            // does not return here. The id is passed under "extra_salon_id".
            case R.id.fl_right_box:
                HashMap<String, String> viewMap = new HashMap<>();
                viewMap.put("salon_id", String.valueOf(salonId));
                UserLogManager.getInstance().recordWithView("salon_view", viewMap, LinglongApplication.getInstance().getPageName());

                SalonDetailFragment salonFragment = new SalonDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("extra_salon_id", salonId);
                salonFragment.setArguments(bundle);
                pop();
                startFragment(salonFragment);
                break;
        }

    }

    /**
     * If buildSalonShareContent returns null, nothing is shared and the user is not told.
     */
    private void shareSalonDetail(SalonDetail detail, SHARE_MEDIA media) {
        ShareContent content = ShareMenu.buildSalonShareContent(activity, detail, null, null, null);
        if (content != null) {
            shareHelper.share(content, media);
        }
    }

    /**
     * Passes results to the share helper so the share flow can finish. The helper is null before
     * initViews runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
