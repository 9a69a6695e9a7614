// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.banner;

public interface PAGBannerAdLoadListener {
    void onAdLoaded(PAGBannerAd ad);
    void onError(int code, String message);
}
