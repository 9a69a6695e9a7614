// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Only holds its values: loads in this stub ignore the request, while the real SDK sends it.
 */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    final List<String> keywords;
    final String contentUrl;
    final int httpTimeoutMillis;

    AdRequest(Builder builder) {
        keywords = new ArrayList<>(builder.keywords);
        contentUrl = builder.contentUrl;
        httpTimeoutMillis = builder.httpTimeoutMillis;
    }

    public static class Builder {
        private final List<String> keywords = new ArrayList<>();
        private String contentUrl;
        private int httpTimeoutMillis = 60000;

        public Builder addKeyword(String keyword) { keywords.add(keyword); return this; }
        public Builder setContentUrl(String url) { contentUrl = url; return this; }
        public Builder setHttpTimeoutMillis(int millis) { httpTimeoutMillis = millis; return this; }
        public AdRequest build() { return new AdRequest(this); }
    }
}
