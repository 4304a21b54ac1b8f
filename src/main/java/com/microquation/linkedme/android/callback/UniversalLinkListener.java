package com.microquation.linkedme.android.callback;

import android.support.annotation.Nullable;

import com.microquation.linkedme.android.indexing.LMUniversalObject;
import com.microquation.linkedme.android.referral.ReferralResult;
import com.microquation.linkedme.android.util.LinkProperties;

/**
 * Callback receiving a link's universal object, its properties and a ReferralResult.
 */
public interface UniversalLinkListener {
    void onLinkReceived(@Nullable LMUniversalObject universalObject, @Nullable LinkProperties linkProperties,
			@Nullable
			ReferralResult error);
}
