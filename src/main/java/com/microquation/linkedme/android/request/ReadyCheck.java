package com.microquation.linkedme.android.request;

public interface ReadyCheck {
    /**
     * Reports whether the implementer is ready to proceed.
     */
    boolean isReady();
}
