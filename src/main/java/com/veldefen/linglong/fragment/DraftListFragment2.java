package com.veldefen.linglong.fragment;

import android.os.Bundle;

import com.veldefen.linglong.model.Account;

/**
 * "我参与的": the salons the current user takes part in. It is the type-3 personal salon list of
 * DraftListFragment3, given the current user's id and its own title.
 */
public class DraftListFragment2 extends DraftListFragment3 {

    public DraftListFragment2() {
        Bundle args = new Bundle();
        args.putInt(EXTRA_USER_ID, Account.getAccount().getUserid());
        args.putString("me_tab_author1", "我参与的");
        setArguments(args);
    }
}
