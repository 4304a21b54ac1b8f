// Stand-in for the TalkingData analytics SDK: every call is a no-op.
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {
    private TCAgent() {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
