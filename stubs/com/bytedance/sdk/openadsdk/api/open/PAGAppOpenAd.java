// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** No instance is ever made: every load ends in onError with "no fill". */
public abstract class PAGAppOpenAd {
    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onError(20001, "no fill"));
    }

    public abstract void setAdInteractionListener(PAGAppOpenAdInteractionListener listener);
    public abstract void show(Activity activity);
}
