// Stand-in for the LinkedME deep-link SDK: its main class; links are built locally (see request/BaseRequest).
package com.microquation.linkedme.android;

import android.content.Context;

public class LinkedMe {
    public static final String TAG = "LinkedME";
    /** Prefix of the links built here; the app strips it from the link it receives. */
    public static final String LINK_BASE = "https://lkme.cc/LhC/";

    private static LinkedMe instance;
    private volatile boolean linkHandled;

    private LinkedMe() {
    }

    public static synchronized LinkedMe getInstance(Context context) {
        return getInstance();
    }

    public static synchronized LinkedMe getInstance() {
        if (instance == null) {
            instance = new LinkedMe();
        }
        return instance;
    }

    public boolean isLinkHandled() {
        return linkHandled;
    }

    public void setLinkHandled(boolean handled) {
        linkHandled = handled;
    }
}
