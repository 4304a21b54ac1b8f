package com.veldefen.linglong.app;

import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.api.protocal.Request;

/**
 * Base of the two main screens. They set their own content and root fragment in onCreate and send
 * no requests of their own; the base screen behaviour (chat login on resume, shop SDK set-up,
 * keyboard hiding) comes from BaseActivity.
 */
public abstract class BaseMainActivity extends BaseActivity {

    @Override
    public void initView() {
    }

    @Override
    public void onRequestSuccess(Request request) {
    }
}
