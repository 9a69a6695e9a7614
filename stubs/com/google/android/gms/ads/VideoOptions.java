// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads;

public final class VideoOptions {
    final boolean startMuted;

    VideoOptions(boolean startMuted) { this.startMuted = startMuted; }

    public static final class Builder {
        private boolean startMuted = true;

        public Builder setStartMuted(boolean startMuted) { this.startMuted = startMuted; return this; }
        public VideoOptions build() { return new VideoOptions(startMuted); }
    }
}
