package com.microquation.linkedme.android.request;

import com.microquation.linkedme.android.referral.ReferralSession;

/**
 * Holds the current referral session and its id.
 */
public interface SessionStore {

    ReferralSession getSession();

    void setSessionId(String sessionId);

    String getSessionId();

    void clear();

    boolean isActive();
}
