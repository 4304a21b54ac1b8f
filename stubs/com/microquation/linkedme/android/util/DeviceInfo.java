// Stand-in for the LinkedME deep-link SDK: the device and app a request comes from.
package com.microquation.linkedme.android.util;

import android.content.Context;

public class DeviceInfo {
    private final String packageName;

    public DeviceInfo(Context context) {
        packageName = context.getPackageName();
    }

    public String getPackageName() {
        return packageName;
    }
}
