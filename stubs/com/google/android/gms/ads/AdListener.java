// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() { }
    public void onAdClosed() { }
    public void onAdFailedToLoad(LoadAdError error) { }
    public void onAdImpression() { }
    public void onAdLoaded() { }
    public void onAdOpened() { }
}
