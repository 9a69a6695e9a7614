// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain empty view: every load ends in onAdFailedToLoad with "no fill". */
public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /** The answer is posted, so a listener set right after this call still gets it. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public void pause() { }
    public void resume() { }
    public void destroy() { adListener = null; }
}
