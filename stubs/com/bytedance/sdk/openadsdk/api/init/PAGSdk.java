// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PAGSdk {
    /** Init always completes: success() on the main thread. */
    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::success);
    }

    public interface PAGInitCallback {
        void success();
        void fail(int code, String message);
    }
}
