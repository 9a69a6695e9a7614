package app.ads2;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holder for a single AdMob interstitial ad: loadAd loads one, showAd shows it once.
 */
public abstract class AdPolicy {
    /**
     * All state is static, so the process holds one ad and one load at a time.
     */
    private static volatile InterstitialAd cachedAd;
    private static final AtomicBoolean loading = new AtomicBoolean(false);

    public static InterstitialAd getCachedAd() {
        return cachedAd;
    }

    /**
     * Loads an interstitial for the unit id, unless one is held or a load is in progress.
     */
    public static void loadAd(Context context, String adUnitId) {
        if (context == null || adUnitId == null || adUnitId.isEmpty()) return;
        if (cachedAd != null || !loading.compareAndSet(false, true)) return;

        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                cachedAd = ad;
                loading.set(false);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loading.set(false);
                Analytics.INSTANCE.logEvent("Admob", "Interstitial", "Failed: " + error.getMessage());
            }
        });
    }

    /**
     * Shows the held ad and drops it; returns false when none is held.
     */
    public static boolean showAd(Context context, AppCompatActivity activity) {
        InterstitialAd ad = cachedAd;
        if (context == null || activity == null || ad == null) return false;
        cachedAd = null;
        ad.show(activity);
        return true;
    }
}
