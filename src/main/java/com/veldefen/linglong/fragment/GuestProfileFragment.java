/*
 * A profile page for users who are not logged in: it hides the back arrow when the layout has one
 * and offers a logged login action.
 */
package com.veldefen.linglong.fragment;

import android.view.View;

import com.veldefen.linglong.R;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.UserLogManager;

/**
 * 未登录用户的个人页
 */
public class GuestProfileFragment extends BaseFragment2 {

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);

        View viewById = rootView.findViewById(R.id.iv_back);
        if (viewById != null) {
            viewById.setVisibility(View.GONE);
        }
    }


    protected void openLoginFromPerson() {
        // Records the click with a page label, then opens login with the host activity as context.
        UserLogManager.getInstance().recordWithView("login_person_click", null, "未登录个人页");
        AppUtils.openLogin(activity);
    }

}
