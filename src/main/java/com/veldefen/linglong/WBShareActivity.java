/*
 * Exposes WBShareCallBackActivity under this app's package without adding behaviour.
 */
package com.veldefen.linglong;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
