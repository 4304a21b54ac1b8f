package com.microquation.linkedme.android.callback;

import org.json.JSONObject;

import com.microquation.linkedme.android.referral.ReferralResult;

public interface JSONObjectCallback {
    /**
     * Delivers a JSONObject together with a ReferralResult passed as error.
     */
    void onResult(JSONObject data, ReferralResult error);
}
