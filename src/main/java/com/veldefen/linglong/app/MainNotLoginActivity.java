/*
 * Hosts the main screen for users who are not logged in, starting by logging the account out. On a
 * fresh start it loads a MainTabFragment, given the intent extras when there are any, as the root.
 * If the intent names a fragment class under TOP_PAGE, it instantiates that class and pushes it on
 * top. onNewIntent does the same push for later intents, and the resume/pause pair reports
 * sessions to Umeng analytics.
 */
package com.veldefen.linglong.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.R;
import com.veldefen.linglong.fragment.MainTabFragment;
import com.umeng.analytics.MobclickAgent;

import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class MainNotLoginActivity extends BaseMainActivity {
    private View notLoginContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logout runs before AccountManager is initialised with this activity, so every entry into
        // this screen starts from a logged-out account.
        AccountManager.getInstance().logout(false, null);
        setContentView(R.layout.acitivity_ll_main);

        AccountManager.getInstance().init(this);

        // Only on a fresh start; after recreation the fragment manager brings back the previous
        // stack.
        if (savedInstanceState == null) {
            MainTabFragment mainTabFragment = new MainTabFragment();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mainTabFragment.setArguments(extras);
            }
            loadRootFragment(R.id.fl_container, mainTabFragment); // 加载根Fragment
        }

        Bundle bundle = getIntent().getExtras();
        if (savedInstanceState == null && bundle != null) {
            // Reads this class's own TOP_PAGE key "top_page", which is not the same string as
            // MainLLActivity.TOP_PAGE, so callers must use the constant of the activity they
            // launch.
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
        notLoginContainer = findViewById(R.id.fl_container);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Reflective push for intents delivered to the running instance; a failed
            // instantiation or cast is printed and otherwise ignored.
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
    public static final String TOP_PAGE = "top_page";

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
}
