/*
 * Request, posted on an event bus, for a listener to open a fragment. It carries the fragment, an
 * optional request code for a result, and a launch mode. The shorter constructors default to
 * NOT_REQUEST (no result) and START.
 */
package com.veldefen.linglong.event;

import me.yokeyword.fragmentation.SupportFragment;

public class FragmentStartRequest {

    public static final int NOT_REQUEST = -1000;
    public static final int START = 1;
    public static final int START_WITH_POP = 2;

    public SupportFragment fragment;
    public int requestCode = NOT_REQUEST;
    public int launchMode;

    public FragmentStartRequest(SupportFragment fragment) {
        this(fragment, NOT_REQUEST, START);
    }

    public FragmentStartRequest(SupportFragment fragment, int requestCode) {
        this(fragment, requestCode, START);
    }

    public FragmentStartRequest(SupportFragment fragment, int requestCode, int launchMode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.launchMode = launchMode;
    }
}
