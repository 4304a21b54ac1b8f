// Stand-in for the LinkedME deep-link SDK: service address and timeout (links are built locally).
package com.microquation.linkedme.android.util;

import com.microquation.linkedme.android.LinkedMe;

public class ApiConfig {
    public String getApiBaseUrl() {
        return LinkedMe.LINK_BASE;
    }

    public int getTimeout() {
        return 5000;
    }
}
