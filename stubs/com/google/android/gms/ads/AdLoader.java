// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/** Loads native ads; every load ends in the ad listener's onAdFailedToLoad with "no fill". */
public class AdLoader {
    private final AdListener adListener;

    AdLoader(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        if (adListener != null) new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(LoadAdError.noFill()));
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) { }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) { return this; }
        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }
        public Builder withAdListener(AdListener listener) { adListener = listener; return this; }
        public AdLoader build() { return new AdLoader(adListener); }
    }
}
