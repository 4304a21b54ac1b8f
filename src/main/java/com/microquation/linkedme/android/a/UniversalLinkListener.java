package com.microquation.linkedme.android.a;

import android.support.a.z;

import com.microquation.linkedme.android.indexing.LMUniversalObject;
import com.microquation.linkedme.android.referral.ReferralResult;
import com.microquation.linkedme.android.util.LinkProperties;

/**
 * Callback receiving a link's universal object, its properties and a ReferralResult.
 */
public interface UniversalLinkListener {
    void onLinkReceived(@z LMUniversalObject universalObject, @z LinkProperties linkProperties,
			@z
			ReferralResult error);
}
