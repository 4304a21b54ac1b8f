// Stand-in for the Youzan shop SDK: the page-bridge environment handed to events.
package com.youzan.sdk.web.bridge;

public interface IBridgeEnv {
}
