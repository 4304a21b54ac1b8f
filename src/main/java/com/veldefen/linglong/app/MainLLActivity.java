/*
 * Hosts the logged-in main screen as a fragment stack. On a fresh start it loads MainFragment,
 * given the intent extras, as the root. If the launching intent also carries a fragment class
 * under TOP_PAGE, it builds that fragment by reflection and pushes it above the root. onNewIntent
 * repeats that push for intents delivered to the running instance, and the resume/pause pair
 * reports sessions to Umeng analytics.
 */
package com.veldefen.linglong.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.R;
import com.veldefen.linglong.fragment.MainFragment;
import com.umeng.analytics.MobclickAgent;

import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * 首页
 */
public class MainLLActivity extends BaseMainActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_ll_main);

        // Skipped on recreation, because the fragment manager restores the existing stack and
        // loading again would duplicate the root.
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, MainFragment.newInstance(getIntent().getExtras())); // 加载根Fragment
        }

        AccountManager.getInstance().init(this);

        Bundle bundle = getIntent().getExtras();
        if (savedInstanceState == null && bundle != null) {
            // The extra must be a Class with a public no-arg constructor that produces a
            // SupportFragment; otherwise newInstance or the cast throws, the exception is only
            // printed, and the root stays on top. The whole bundle, TOP_PAGE included, becomes the
            // new fragment's arguments.
            Class aClass = (Class) bundle.get(TOP_PAGE);
            if (aClass != null) {
                try {
                    Object o = aClass.newInstance();
                    ((SupportFragment) o).setArguments(bundle);
                    start((SupportFragment) o);//打开二级fragment
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Same reflective push as in onCreate, but for intents that reach the already running
            // activity, and started with launch mode 1 rather than the default start.
            Class aClass = (Class) bundle.get(TOP_PAGE);
            if (aClass != null) {
                try {
                    Object o = aClass.newInstance();
                    ((SupportFragment) o).setArguments(bundle);
                    start((SupportFragment) o, 1);//打开二级fragment
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    /**
     * 启动二级fragment的 key
     */
    public static final String TOP_PAGE = "extra_top_page";
    public static final String TOP_PAGE_PARAMS = "TOP_PAGE_PARAMS";
    public static final String ADVER_URL = "ADVER_URL";
}
