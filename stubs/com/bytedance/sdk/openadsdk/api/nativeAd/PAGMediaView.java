// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.content.Context;
import android.widget.FrameLayout;

public class PAGMediaView extends FrameLayout {
    public PAGMediaView(Context context) { super(context); }
}
