// Stand-in for com.google.android.gms.ads.formats.MediaView (play-services-ads 19, not served):
// a plain FrameLayout.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private ImageView.ScaleType scaleType;

    public MediaView(Context context) { super(context); }

    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stored; the SDK's MediaView applies it to the image it shows.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) { this.scaleType = scaleType; }
}
