// Stand-in for the Youzan shop SDK: receives the share data when the browser shares its page.
package com.youzan.sdk.web.event;

import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;

public abstract class ShareDataEvent {
    public abstract void call(IBridgeEnv env, GoodsShareModel data);
}
