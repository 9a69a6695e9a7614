// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, pag-sdk), which cannot be had here. It serves no ads.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {
    final String appId;

    PAGConfig(String appId) { this.appId = appId; }

    public static final class Builder {
        private String appId;

        public Builder appId(String appId) { this.appId = appId; return this; }
        public Builder appIcon(int iconRes) { return this; }
        public Builder setPackageName(String packageName) { return this; }
        public Builder setGDPRConsent(int consent) { return this; }
        public Builder debugLog(boolean debug) { return this; }
        public PAGConfig build() { return new PAGConfig(appId); }
    }
}
