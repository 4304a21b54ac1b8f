package com.microquation.linkedme.android.callback;

import com.microquation.linkedme.android.referral.ReferralResult;

/**
 * Delivers a string value together with a ReferralResult passed as error.
 */
public interface StringCallback {
    void onResult(String value, ReferralResult error);
}
