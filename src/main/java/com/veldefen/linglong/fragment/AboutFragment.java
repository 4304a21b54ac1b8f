/*
 * Builds the about screen: a title bar with a back arrow, the installed version name, and three
 * tappable rows. initView wires every view, and onClick dispatches on the tapped view's ID: one
 * row opens an email composer and the other two push a web fragment with a URL and a title.
 * onResume and onPause report the page start and end to analytics in matching pairs, so the same
 * page label must appear in both.
 */
package com.veldefen.linglong.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于页面
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        // Layout inflated by the base fragment; initView then looks up views in it by ID.
        return R.layout.activity_about;
    }

    @Override
    protected void initView(View contentView) {
        // Base setup runs first so that fields such as activity are ready before the lookups
        // below.
        super.initView(contentView);

        // Despite the name, this only sets up the title bar: a back arrow that calls pop() and
        // a fixed title. It finds views through getView(), not the contentView passed to initView.
        setupScrollListener();

        // The fragment itself is the click listener for all three rows; onClick tells them apart
        // by view ID.
        contentView.findViewById(R.id.about_community_code).setOnClickListener(this);
        contentView.findViewById(R.id.about_us).setOnClickListener(this);
        contentView.findViewById(R.id.about_user_agreement).setOnClickListener(this);

        // Starts empty so that a failed lookup leaves the layout's own version text in place.
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The version line is rewritten only when a non-empty name was found; for example, a name
        // of 2.1 is passed as the format argument of about_version_name.
        if (!TextUtils.isEmpty(versionName)) {
            ((TextView) contentView.findViewById(R.id.about_version_code_text))
                    .setText(getString(R.string.about_version_name, versionName));
        }
    }

    /**
     * getView() must already return the inflated view when this runs, or the lookup throws a
     * NullPointerException.
     */
    private void setupScrollListener() {
        ImageView imageView = (ImageView) getView().findViewById(R.id.titlebar_left_img_btn);
        imageView.setImageResource(R.drawable.login_register_title_back);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                pop();
            }
        });

        TextView textView = (TextView) getView().findViewById(R.id.titlebar_title);
        textView.setText("关于玲珑");
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.about_us:
                // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
                Intent data = new Intent(Intent.ACTION_SENDTO);
                data.setData(Uri.parse("mailto:feedback@mail.example"));
                try {
                    startActivity(data);
                } catch (ActivityNotFoundException e) {
                    // Without an email app, startActivity throws ActivityNotFoundException, and a
                    // toast is shown instead of crashing.
                    Toast.makeText(activity, "没有找到邮件应用", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.about_user_agreement:
                CommonWebFragment cmf = new CommonWebFragment();
                Bundle bundle = new Bundle();
                // The URL and title are set as arguments before navigateTo, so the web fragment
                // has them when it is created.
                bundle.putString("KEY_URL", LinglongConstants.URL_AGREEMENT);
                bundle.putString("extra_title", "用户协议");
                cmf.setArguments(bundle);
                navigateTo(cmf);
                break;
            case R.id.about_community_code:
                CommonWebFragment cmFragment = new CommonWebFragment();
                Bundle args = new Bundle();
                // Same flow as the agreement row, but with the rules URL and title.
                args.putString("KEY_URL", LinglongConstants.URL_RULES);
                args.putString("extra_title", "社区守则");
                cmFragment.setArguments(args);
                navigateTo(cmFragment);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page label here must match the one in onPageEnd, or the visit is not paired.
        MobclickAgent.onPageStart("关于");
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the page visit opened in onResume.
        MobclickAgent.onPageEnd("关于");
        MobclickAgent.onPause(activity);
    }
}
