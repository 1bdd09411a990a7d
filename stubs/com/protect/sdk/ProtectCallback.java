// Stand-in for the app-protect SDK's callback, which no registry serves: the two questions
// ApplicationEx answers for the SDK.
package com.protect.sdk;

import android.content.Context;

public interface ProtectCallback {
    boolean isBatteryProtectEnable();

    String getTopActivityWithoutCheckPermission(Context context);
}
