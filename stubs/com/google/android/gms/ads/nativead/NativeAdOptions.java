// Stand-in for com.google.android.gms.ads.nativead.NativeAdOptions (play-services-ads, not served).
package com.google.android.gms.ads.nativead;

/**
 * Keeps the builder's settings but has no getters, unlike the SDK class, which offers
 * getAdChoicesPlacement().
 */
public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;

    private final boolean requestCustomMuteThisAd;
    private final int adChoicesPlacement;

    private NativeAdOptions(Builder b) {
        this.requestCustomMuteThisAd = b.requestCustomMuteThisAd;
        this.adChoicesPlacement = b.adChoicesPlacement;
    }

    public static final class Builder {
        private boolean requestCustomMuteThisAd;
        private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;

        public Builder setRequestCustomMuteThisAd(boolean value) {
            requestCustomMuteThisAd = value;
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            adChoicesPlacement = placement;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
