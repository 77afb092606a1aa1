// Stand-in for com.facebook.ads.AdOptionsView (Facebook Audience Network 6.x, not served): a plain,
// empty LinearLayout that keeps the icon colour it is given.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    private int iconColor;

    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }

    public void setIconColor(int color) { iconColor = color; }
}
