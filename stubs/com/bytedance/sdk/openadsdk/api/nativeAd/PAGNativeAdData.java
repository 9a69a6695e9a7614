// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.nativeAd;

public interface PAGNativeAdData {
    String getTitle();
    String getDescription();
    String getButtonText();
    PAGImageItem getIcon();
    PAGMediaView getMediaView();
}
