// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.banner;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** No instance is ever made: every load ends in onError with "no fill". */
public abstract class PAGBannerAd {
    public static void loadAd(String slotId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onError(20001, "no fill"));
    }

    public abstract View getBannerView();
    public abstract void setAdInteractionListener(PAGBannerAdInteractionListener listener);
    public abstract void destroy();
}
