package com.microquation.linkedme.android.callback;

import android.support.annotation.Nullable;

import com.microquation.linkedme.android.LinkedMe;
import com.microquation.linkedme.android.indexing.LMUniversalObject;
import com.microquation.linkedme.android.referral.ReferralResult;
import com.microquation.linkedme.android.util.LinkProperties;

/**
 * Listener that forwards a received link to handleLink once until the link is marked unhandled or
 * reset is called.
 */
public abstract class SingleUseLinkListener implements UniversalLinkListener {
    private boolean received = false;

    public SingleUseLinkListener() {
    }

    @Override
    public void onLinkReceived(@Nullable LMUniversalObject universalObject, @Nullable LinkProperties linkProperties,
			@Nullable
			ReferralResult error) {
        // Runs on first delivery, or again whenever LinkedMe reports the link unhandled;
        // afterwards the link is marked handled globally.
        if (!this.received || !LinkedMe.getInstance().isLinkHandled()) {
            this.handleLink(universalObject, linkProperties, error);
            LinkedMe.getInstance().setLinkHandled(true);
            this.received = true;
        }

    }

    /**
     * Clears only this listener's flag; LinkedMe's handled flag stays set.
     */
    public void reset() {
        this.received = false;
    }

    public abstract void handleLink(@Nullable LMUniversalObject universalObject, @Nullable LinkProperties linkProperties,
            @Nullable ReferralResult error);
}
