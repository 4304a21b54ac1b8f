// Stand-in for the LinkedME deep-link SDK: an error report handed to callbacks (null when all went well).
package com.microquation.linkedme.android.referral;

public class ReferralResult {
    private final String message;
    private final int errorCode;

    public ReferralResult(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
