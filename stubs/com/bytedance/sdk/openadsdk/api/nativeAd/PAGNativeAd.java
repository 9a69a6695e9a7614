// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** No instance is ever made: every load ends in onError with "no fill". */
public abstract class PAGNativeAd {
    public static void loadAd(String slotId, PAGNativeRequest request, PAGNativeAdLoadListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onError(20001, "no fill"));
    }

    public abstract PAGNativeAdData getNativeAdData();
    public abstract void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                                    View dislikeView, PAGNativeAdInteractionListener listener);
}
