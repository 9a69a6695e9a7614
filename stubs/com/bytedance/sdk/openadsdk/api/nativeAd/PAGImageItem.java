// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.nativeAd;

public abstract class PAGImageItem {
    public abstract String getImageUrl();
}
