package com.microquation.linkedme.android.request;

import com.microquation.linkedme.android.LinkedMe;

public interface SessionInitializer {

    /**
     * Binds this initializer to a LinkedMe instance; isAttached reports whether that has happened.
     */
    void attach(LinkedMe linkedMe);

    boolean isAttached();
}
