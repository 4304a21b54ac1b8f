// Stand-in for the Umeng update SDK: the update check is a no-op.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private UmengUpdateAgent() {
    }

    public static void update(Context context) {
    }
}
