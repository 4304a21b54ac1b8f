// Stand-in for the LinkedME deep-link SDK: its settings; logging is off.
package com.microquation.linkedme.android.referral;

import android.content.Context;

public class ReferralConfig {
    private static ReferralConfig instance;

    private ReferralConfig() {
    }

    public static synchronized ReferralConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ReferralConfig();
        }
        return instance;
    }

    public boolean isLoggingEnabled() {
        return false;
    }
}
