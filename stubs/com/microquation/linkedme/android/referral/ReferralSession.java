// Stand-in for the LinkedME deep-link SDK: a referral session, identified by its id.
package com.microquation.linkedme.android.referral;

public class ReferralSession {
    private final String sessionId;

    public ReferralSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
