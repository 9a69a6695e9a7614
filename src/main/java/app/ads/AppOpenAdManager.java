/*
 * Loads, holds and shows a single AdMob app-open ad for the process, and tracks the current
 * activity through lifecycle callbacks so that load results and show calls reach a live activity.
 * loadAd starts one request at a time, guarded by BibleApplication.appOpenAdLoading. The load
 * callback keeps the ad only for a live ShadowProlo activity, then signals the splash through
 * BibleApplication flags. showAd shows a fresh held ad and runs the listener when it closes or
 * fails. preloadedAd and isShowing are the shared state; releaseAd and the ad's own callbacks
 * reset both.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.StringResIds;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;

import contemporary.english.bible.BibleApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AppOpenAdManager implements android.app.Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final Context context;
    private final String adUnitId;
    /**
     * The last activity that was created, started or resumed. It is held weakly so a destroyed
     * activity can still be collected.
     */
    private WeakReference activityRef;
    /**
     * Holds at most one AppOpenAd. The raw type means each read casts back to AppOpenAd.
     */
    private final AtomicReference preloadedAd = new AtomicReference(null);
    /**
     * Claimed with compareAndSet in tryShowAd, so two overlapping show calls cannot both present
     * the same ad.
     */
    private final AtomicBoolean isShowing = new AtomicBoolean(false);
    /**
     * Swapped onto an ad that is dropped, so the earlier callback (which captures the caller's
     * listener) no longer fires for it.
     */
    private static final FullScreenContentCallback emptyCallback = new FullScreenContentCallback() { };
    public interface OnFinishedListener { void onFinished(); }

    private abstract static class Holder {
        /**
         * The instance is built on the first getInstance call. BibleApplication.getApplication
         * must already return the application by then, or the constructor fails.
         */
        private static final AppOpenAdManager instance = new AppOpenAdManager();
        static AppOpenAdManager get() {
            return instance;
        }
    }

    private AppOpenAdManager() {
        application = BibleApplication.getApplication();
        context = application.getApplicationContext();
        // Registering here means activityRef starts tracking activities only from the first
        // getInstance call onward.
        application.registerActivityLifecycleCallbacks(this);
        BibleApplication.appOpenAdManagerCreated = true;
        adUnitId = context.getResources().getString(StringResIds.appOpenAdUnitId);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The field is read once into a local. It is cleared only when the destroyed activity is
        // the tracked one, so a newer activity that has already taken its place stays tracked.
        Reference currentActivity = activityRef;
        if (currentActivity != null && currentActivity.get() == activity) activityRef = null;
    }

    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.setHttpTimeoutMillis(10000);
        android.content.res.Resources resources = context.getResources();
        builder.addKeyword(resources.getString(StringResIds.adRequestValue));
        builder.setContentUrl(resources.getString(StringResIds.siteUrl));
        return builder.build();
    }

    public static AppOpenAdManager getInstance() {
        return Holder.get();
    }

    /**
     * An ad counts as usable only while it is held and isWithinHours(4, admobAppOpenLoadTime) is true.
     * admobAppOpenLoadTime is set when a loaded ad is kept and reset to 0 after the ad closes.
     */
    private boolean isAdFresh() {
        return preloadedAd.get() != null && AdConsentStore.INSTANCE.isWithinHours(4, BibleApplication.admobAppOpenLoadTime);
    }

    private AppOpenAd.AppOpenAdLoadCallback createLoadCallback() {
        return new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                preloadedAd.set(null);
                isShowing.set(false);
                BibleApplication.appOpenAdLoading = false;
                Analytics.INSTANCE.logAdEvent("openapp", "failed", "admob", error.getCode(), error.getMessage(), null);
            }

            @Override
            public void onAdLoaded(AppOpenAd ad) { handleLoaded(ad); }

            // A loaded ad is kept only when the current activity is a live ShadowProlo. Otherwise
            // it is stored and then released at once, which leaves preloadedAd null and isShowing
            // false.
            public void handleLoaded(final AppOpenAd ad) {
                BibleApplication.appOpenAdLoading = false;
                // The activity is read when the load completes, not when it started, so a user who
                // has left the splash by then gets the ad dropped.
                final Activity activity = (activityRef != null) ? (Activity) activityRef.get() : null;
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    preloadedAd.set(ad);
                    releaseAd();
                } else if (!activity.getClass().getSimpleName().equals("ShadowProlo")) {
                    preloadedAd.set(ad);
                    releaseAd();
                } else {
                    preloadedAd.set(ad);
                    BibleApplication.admobAppOpenLoadTime = new Date().getTime();
                    // The splash shows an app-open ad only once one is kept here.
                    BibleApplication.appOpenAdLoaded = true;
                    BibleApplication.splashMayProceed = true;
                }
            }
        };
    }

    /**
     * A load is skipped when offline, when networkAvailable is false, when a fresh ad is already held
     * (splashMayProceed is set instead), or while appOpenAdLoading marks a pending load.
     */
    public void loadAd(Activity activity) {
        if (activity != null) activityRef = new WeakReference(activity);
        // Both the device check and the app-wide networkAvailable flag must pass before a request
        // is made.
        if (!AppUtils.INSTANCE.isNetworkAvailable(context) || !BibleApplication.networkAvailable) return;
        else if (isAdFresh()) { BibleApplication.splashMayProceed = true; return; }
        else if (BibleApplication.appOpenAdLoading || isAdFresh()) return;
        // Set before the request and cleared in both load callbacks, so calls made while a load is
        // pending return early.
        BibleApplication.appOpenAdLoading = true;
        AdRequest adRequest = buildAdRequest();
        AppOpenAd.load(application, adUnitId, adRequest, createLoadCallback());
    }

    private void tryShowAd(final OnFinishedListener onFinished) {
        // With launchedWithoutAds set, any held ad is discarded and the caller continues without an ad.
        if (BibleApplication.launchedWithoutAds) {
            new Handler(Looper.getMainLooper()).post(onFinished::onFinished);
            releaseAd();
            return;
        }
        // When another show already holds isShowing, this returns without calling the listener at
        // all.
        if (!isShowing.compareAndSet(false, true)) return;
        else if (!isAdFresh()) {
            // With no fresh ad, the listener is posted to the main thread instead of called
            // inline. isShowing is handed back at once.
            new Handler(Looper.getMainLooper()).post(onFinished::onFinished);
            isShowing.set(false);
            return;
        }
        final AppOpenAd loadedAd = (AppOpenAd) preloadedAd.get();
        // Held until the ad closes or fails to show, so the listener runs even when the caller
        // keeps no other reference to it.
        final AtomicReference listenerRef = new AtomicReference(onFinished);
        // The callback is attached before show() so that dismiss or failure events from this show
        // are always caught.
        loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Detaching first keeps further SDK events for this finished ad from reaching the
                // listener again.
                try { loadedAd.setFullScreenContentCallback(emptyCallback);
                } catch (Throwable ignored) {}
                preloadedAd.set(null);
                isShowing.set(false);
                BibleApplication.stateFlagU = true;
                BibleApplication.splashMayProceed = false;
                OnFinishedListener listener = (OnFinishedListener) listenerRef.get();
                if (listener != null) listener.onFinished();
                // Zeroing admobAppOpenLoadTime keeps isAdFresh false until a new load is kept.
                BibleApplication.admobAppOpenLoadTime = 0;
                Analytics.INSTANCE.logAdEvent("openapp", "closed", "admob", 0, "", null);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                try { loadedAd.setFullScreenContentCallback(emptyCallback);
                } catch (Throwable ignored) {}
                preloadedAd.set(null);
                isShowing.set(false);
                // Unlike dismissal, a failed show leaves admobAppOpenLoadTime as it was. isAdFresh
                // still turns false because preloadedAd is now null.
                BibleApplication.splashMayProceed = false;
                OnFinishedListener listener = (OnFinishedListener) listenerRef.get();
                if (listener != null) listener.onFinished();
                Analytics.INSTANCE.logAdEvent("openapp", "failed", "admob", error.getCode(), error.getMessage(), null);
            }

            @Override
            public void onAdClicked() {
                Analytics.INSTANCE.logAdEvent("openapp", "clicked", "admob", 0, "", null);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                BibleApplication.stateFlagU = true;
                BibleApplication.splashMayProceed = false;
            }
        });

        // The activity may have been destroyed between loading and showing. In that case the
        // listener still runs, and the unused ad is released.
        Activity activity = (activityRef != null) ? (Activity) activityRef.get() : null;
        if (activity != null) loadedAd.show(activity);
        else {
            OnFinishedListener listener = (OnFinishedListener) listenerRef.get();
            if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFinished());
            releaseAd();
        }
    }

    public void showAd(OnFinishedListener onFinished) { tryShowAd(onFinished); }

    /**
     * With nothing held, this only clears isShowing.
     */
    public void releaseAd() {
        // getAndSet takes the ad out in one step, so two overlapping releases cannot both detach
        // the same ad.
        Object previous = preloadedAd.getAndSet(null);
        if (previous != null)
            try { ((AppOpenAd) previous).setFullScreenContentCallback(emptyCallback);
            } catch (Throwable ignored) {}
        isShowing.set(false);
    }
}
