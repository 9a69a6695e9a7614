// Stand-in for Google Mobile Ads (AdMob, play-services-ads), which cannot be had here. It serves no ads unless a test hands one in.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** Every load ends in onAdFailedToLoad with "no fill", unless a test's own call hands in the ad for the next load. */
public abstract class AppOpenAd {
    public static AppOpenAd nextFill;

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        AppOpenAd fill = nextFill;
        nextFill = null;
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> {
            if (fill != null) callback.onAdLoaded(fill);
            else callback.onAdFailedToLoad(
                new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
    public abstract void show(Activity activity);

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
