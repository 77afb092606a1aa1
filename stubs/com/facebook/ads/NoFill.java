// Stand-in for the Facebook Audience Network SDK (6.x, not served): shared helper of the no-fill
// stand-ins. Every load request ends on the main looper with a "No Fill" error.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    private NoFill() {}

    static AdError error() {
        return new AdError(AdError.NO_FILL_ERROR_CODE, "No Fill");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
