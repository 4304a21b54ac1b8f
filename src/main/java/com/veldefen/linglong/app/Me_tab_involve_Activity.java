/*
 * Shows the draft list. onCreate adds a DraftListFragment2 to the shared fl_container layout
 * through a plain fragment transaction. Every onPause sends a local ACTION_UPDATE_DRAFT_COUNT
 * broadcast, so in-process receivers can refresh the draft count after the user leaves or covers
 * this screen.
 */
package com.veldefen.linglong.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.fragment.DraftListFragment2;
import com.umeng.analytics.MobclickAgent;

public class Me_tab_involve_Activity extends BaseActivity {
    private static final String TAG = Me_tab_involve_Activity.class.getSimpleName();

    @Override
    public void initView() {

    }

    @Override
    public void onRequestSuccess(Request request) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_ll_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DraftListFragment2 fragment = new DraftListFragment2();
        transaction.add(R.id.fl_container, fragment);
        transaction.commit();
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Sent through LocalBroadcastManager, so only receivers registered in this app process for
        // this action get it; it carries no extras, so receivers must work out the count
        // themselves.
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_DRAFT_COUNT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 更新草稿个数action
     */
    public static final String ACTION_UPDATE_DRAFT_COUNT = "ACTION_UPDATE_DRAFT_COUNT";
    public static final int REQUEST_CODE_DRAFT_LIST = 10001;
}
