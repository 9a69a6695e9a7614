// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

/** A plain FrameLayout that keeps what it is given. */
public class MediaView extends FrameLayout {
    private MediaContent mediaContent;
    private ImageView.ScaleType imageScaleType;

    public MediaView(Context context) { super(context); }
    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setMediaContent(MediaContent mediaContent) { this.mediaContent = mediaContent; }
    public void setImageScaleType(ImageView.ScaleType scaleType) { this.imageScaleType = scaleType; }
}
