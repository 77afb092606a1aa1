// Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): shared helper of the
// no-fill stand-ins. Every load request ends on the main looper with a "no fill" failure.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    static final int ERROR_CODE_NO_FILL = 3;
    static final String DOMAIN = "com.google.android.gms.ads";

    private NoFill() {}

    static LoadAdError error() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", DOMAIN);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
