package com.microquation.linkedme.android.d;

public interface ReadyCheck {
    /**
     * Reports whether the implementer is ready to proceed.
     */
    boolean isReady();
}
