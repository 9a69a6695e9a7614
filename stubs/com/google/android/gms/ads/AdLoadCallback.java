// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) { }
    public void onAdFailedToLoad(LoadAdError error) { }
}
