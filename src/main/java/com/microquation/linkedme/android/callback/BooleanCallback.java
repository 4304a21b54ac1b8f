package com.microquation.linkedme.android.callback;

import com.microquation.linkedme.android.referral.ReferralResult;

public interface BooleanCallback {
    /**
     * Delivers a boolean value together with a ReferralResult passed as error.
     */
    void onResult(boolean value, ReferralResult error);
}
