// Stand-in for com.google.android.gms.ads.MobileAds (play-services-ads, not served): initialization
// completes at once, reported to the listener on the main looper as the SDK does.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) return;
        NoFill.post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
