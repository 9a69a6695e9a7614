// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads.
package com.google.android.gms.ads;

/** The media of a native ad; this stand-in never has one. */
public interface MediaContent {
}
