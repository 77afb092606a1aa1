// Stand-in for com.facebook.ads.Ad (Facebook Audience Network 6.x, not served).
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
