// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

import java.util.List;

/** No instance is ever made: native loads of this stand-in always fail. */
public abstract class NativeAd {
    public abstract void destroy();
    public abstract String getAdvertiser();
    public abstract String getBody();
    public abstract String getCallToAction();
    public abstract String getHeadline();
    public abstract Image getIcon();
    public abstract List<Image> getImages();
    public abstract MediaContent getMediaContent();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
