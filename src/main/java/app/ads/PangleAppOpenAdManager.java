/*
 * Keeps at most one Pangle app-open ad in a lazily created singleton, loading it on request and
 * showing it over an activity. loadAd checks the network and an in-flight flag, then asks the SDK
 * for an ad. The load listener keeps the ad only while a live ShadowProlo activity is registered
 * through setActivityRef, and otherwise releases it at once. showAd displays the held ad only
 * while it is still inside its time window, and the interaction listener clears that state on
 * dismissal. The BibleApplication flags appOpenAdLoading, splashMayProceed and
 * pangleAppOpenLoadTime carry load and display state to the rest of the app.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest;

import contemporary.english.bible.BibleApplication;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.StringResIds;

import app.ads2.AdConsentStore;
import app.ads2.Analytics;

public class PangleAppOpenAdManager {
    /**
     * Held weakly so this manager does not keep a finished activity alive. onAdLoaded reads it to
     * decide whether to keep the ad.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Guards showAd against overlapping shows. It is set by compareAndSet and cleared on
     * dismissal, load failure, release, or when no valid ad is held.
     */
    private final AtomicBoolean isShowing  = new AtomicBoolean(false);
    private final AtomicReference<PAGAppOpenAd> loadedAd  = new AtomicReference<>(null);

    /**
     * An ad counts as usable only while one is held and AdConsentStore still reports pangleAppOpenLoadTime as
     * within window 4. A held ad outside that window is treated as absent.
     */
    private boolean hasValidAd() {
        return loadedAd.get() != null && AdConsentStore.INSTANCE.isWithinHours(4, BibleApplication.pangleAppOpenLoadTime);
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that creation thread-safe.
     */
    private static abstract class InstanceHolder {
        private static final PangleAppOpenAdManager INSTANCE = new PangleAppOpenAdManager();
        static PangleAppOpenAdManager getInstance() {
            return INSTANCE;
        }
    }

    public static PangleAppOpenAdManager getInstance() {
        return PangleAppOpenAdManager.InstanceHolder.getInstance();
    }

    private PangleAppOpenAdManager() {}

    public void showAd(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // While launchedWithoutAds is set, any held ad is released instead of shown.
        if (BibleApplication.launchedWithoutAds) {
            release();
            return;
        }
        // Only the caller that flips the flag from false to true goes on. Any other call made
        // while a show is pending returns here.
        if (!isShowing.compareAndSet(false, true))
            return;
        PAGAppOpenAd pagAppOpenAd = loadedAd.get();
        // The flag is reset so a later call can try again. An expired ad stays in loadedAd until
        // release or dismissal clears it.
        if (pagAppOpenAd == null || !hasValidAd()) {
            isShowing.set(false);
            return;
        }
        // isShowing stays true until the ad is dismissed or released, so repeated showAd calls do
        // nothing while it is up.
        pagAppOpenAd.show(activity);
    }

    public void release() {
        // getAndSet empties the reference and returns the old ad, whose interaction listener set
        // in onAdLoaded is then detached.
        PAGAppOpenAd pagAppOpenAd = loadedAd.getAndSet(null);
        if (pagAppOpenAd != null) pagAppOpenAd.setAdInteractionListener(null);
        isShowing.set(false);
        // After this, a later load is dropped unless setActivityRef is called again first.
        activityRef = null;
    }

    public void setActivityRef(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void loadAd(Context context) {
        // A null context falls back to the application context.
        Context appContext = (context != null) ? context : BibleApplication.getAppContext();
        if (appContext == null
                || !AppUtils.INSTANCE.isNetworkAvailable(appContext)
                || !BibleApplication.networkAvailable
                || BibleApplication.appOpenAdLoading) return;

        // A still-valid ad lets the splash go on without a new request.
        if (hasValidAd()) {
            BibleApplication.splashMayProceed = true;
            return;
        }
        // appOpenAdLoading marks a load in flight, and loadAd returns early while it is set. Both
        // listener callbacks clear it, so overlapping requests are skipped.
        BibleApplication.appOpenAdLoading = true;

        final PAGAppOpenRequest request = new PAGAppOpenRequest();
        request.setTimeout(10000);

        PAGAppOpenAd.loadAd(
                appContext.getResources().getString(StringResIds.appOpenUnitId),
                request,
                new PAGAppOpenAdLoadListener() {
                    @Override
                    public void onAdLoaded(PAGAppOpenAd ad) {
                        BibleApplication.appOpenAdLoading = false;
                        // The ad is kept only if the registered activity is alive and its simple
                        // class name is ShadowProlo.
                        Activity activity = (activityRef != null) ? activityRef.get() : null;
                        if (activity == null
                                || activity.isFinishing()
                                || activity.isDestroyed()
                                || !activity.getClass().getSimpleName().equals("ShadowProlo")) {
                            // Stored and then released at once, which drops the ad and clears
                            // isShowing and activityRef. splashMayProceed is not set on this path.
                            loadedAd.set(ad);
                            release();
                            return;
                        }

                        loadedAd.set(ad);
                        // pangleAppOpenLoadTime is set only on a usable load. It starts the window checked in
                        // hasValidAd and is reset to 0 on dismissal.
                        BibleApplication.pangleAppOpenLoadTime = new Date().getTime();
                        BibleApplication.splashMayProceed = true;

                        ad.setAdInteractionListener(new PAGAppOpenAdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                Analytics.INSTANCE.logAdEvent("openapp", "clicked", "pangle", 0, "", null);
                            }
                            @Override
                            public void onAdShowed() {
                                BibleApplication.stateFlagU = true;
                                BibleApplication.splashMayProceed = false;
                                // Showing this ad also calls releaseAd on AppOpenAdManager.
                                AppOpenAdManager.getInstance().releaseAd();
                            }
                            @Override
                            public void onAdDismissed() {
                                // Dismissal clears the ad, frees the show guard and zeroes the
                                // load time, so hasValidAd stays false until the next usable load.
                                loadedAd.set(null);
                                isShowing.set(false);
                                BibleApplication.stateFlagU = true;
                                BibleApplication.splashMayProceed = false;
                                BibleApplication.pangleAppOpenLoadTime = 0;
                                Analytics.INSTANCE.logAdEvent("openapp", "closed", "pangle", 0, "", null);
                            }
                        });
                    }

                    @Override
                    public void onError(int reason, String message) {
                        loadedAd.set(null);
                        isShowing.set(false);
                        BibleApplication.appOpenAdLoading = false;
                        // A failed load also sets splashMayProceed, as a usable load does.
                        BibleApplication.splashMayProceed = true;
                        Analytics.INSTANCE.logAdEvent("openapp", "failed", "pangle", reason, message, null);
                    }
                });
    }

}
