// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() { }
    public void onAdDismissedFullScreenContent() { }
    public void onAdFailedToShowFullScreenContent(AdError error) { }
    public void onAdShowedFullScreenContent() { }
}
