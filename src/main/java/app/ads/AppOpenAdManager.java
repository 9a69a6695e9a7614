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

import contemporary.english.bible.EveningTogeth;

import e7.b_2;
import e7.g_2;
import e7.l_2;
import e7.m_2;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Singleton holding at most one preloaded app-open ad plus a weak link to the latest activity. It
 * registers for lifecycle callbacks in its constructor, so it stays registered for the life of the
 * application.
 */
public class AppOpenAdManager implements android.app.Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final Context context;
    private final String title;
    /**
     * Weak, so a closed activity can be collected. Every read must handle both a null field and a
     * cleared reference.
     */
    private WeakReference activityRef;
    /**
     * Null means no ad is held. An ad leaves here only by being shown to completion, failing, or
     * releaseAd.
     */
    private final AtomicReference preloadedAd = new AtomicReference(null);
    /**
     * Set while a show is in progress. Dismissal, show failure and releaseAd clear it, so the next
     * showAd can proceed.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Swapped onto an ad that is finished or dropped, replacing the callback that changes this
     * manager's state.
     */
    private static final l_2 emptyCallback = new l_2() { };
    public interface OnFinishedListener { void onFinished(); }

    /**
     * Holder idiom: the instance, and its callback registration, is created on the first
     * getInstance call, and only once.
     */
    private abstract static class Holder {
        private static final AppOpenAdManager instance = new AppOpenAdManager();
        static AppOpenAdManager get() {
            return instance;
        }
    }

    private AppOpenAdManager() {
        application = EveningTogeth.getApplication();
        context = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
        EveningTogeth.appOpenAdManagerCreated = true;
        title = context.getResources().getString(StringResIds.appOpenAdUnitId);
    }

    /**
     * Whichever activity was created, started or resumed most recently becomes the target for
     * showing ads.
     */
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
        // Clear only if the destroyed activity is still the current one; a newer activity may
        // already have replaced it.
        Reference currentActivity = activityRef;
        if (currentActivity != null && currentActivity.get() == activity) activityRef = null;
    }

    private g_2 buildAdRequest() {
        g_2.a_2 builder = new g_2.a_2();
        builder.f(10000);
        android.content.res.Resources resources = context.getResources();
        builder.b(resources.getString(StringResIds.adRequestValue));
        builder.e(resources.getString(StringResIds.siteUrl));
        return builder.l();
    }

    public static AppOpenAdManager getInstance() {
        return Holder.get();
    }

    /**
     * An ad counts as usable only while it is held and isWithinHours(4, timestampO) is true.
     * timestampO is set when a loaded ad is kept and reset to 0 after the ad closes.
     */
    private boolean isAdFresh() {
        return preloadedAd.get() != null && AdConsentStore.INSTANCE.isWithinHours(4, EveningTogeth.timestampO);
    }

    private g7.a_2.a_3 createLoadCallback() {
        return new g7.a_2.a_3() {
            @Override
            public void a(m_2 error) {
                preloadedAd.set(null);
                isLoading.set(false);
                EveningTogeth.stateFlagS = false;
                Analytics.INSTANCE.logAdEvent("openapp", "failed", "admob", error.a(), error.c(), null);
            }

            @Override
            public void b(Object ad) { handleLoaded((g7.a_2) ad); }

            // A loaded ad is kept only when the current activity is a live ShadowProlo. Otherwise
            // it is stored and then released at once, which leaves preloadedAd null and isLoading
            // false.
            public void handleLoaded(final g7.a_2 ad) {
                EveningTogeth.stateFlagS = false;
                final Activity activity = (activityRef != null) ? (Activity) activityRef.get() : null;
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    preloadedAd.set(ad);
                    releaseAd();
                } else if (!activity.getClass().getSimpleName().equals("ShadowProlo")) {
                    preloadedAd.set(ad);
                    releaseAd();
                } else {
                    preloadedAd.set(ad);
                    // Starts the freshness window that isAdFresh checks.
                    EveningTogeth.timestampO = new Date().getTime();
                    EveningTogeth.stateFlagT = true;
                }
            }
        };
    }

    /**
     * A load is skipped when offline, when stateFlagN is false, when a fresh ad is already held
     * (stateFlagT is set instead), or while stateFlagS marks a pending load.
     */
    public void loadAd(Activity activity) {
        if (activity != null) activityRef = new WeakReference(activity);
        if (!AppUtils.INSTANCE.isNetworkAvailable(context) || !EveningTogeth.stateFlagN) return;
        else if (isAdFresh()) { EveningTogeth.stateFlagT = true; return; }
        else if (EveningTogeth.stateFlagS || isAdFresh()) return;
        // Both load callbacks reset this, on success and on failure.
        EveningTogeth.stateFlagS = true;
        g_2 adRequest = buildAdRequest();
        g7.a_2.b(application, title, adRequest, createLoadCallback());
    }

    private void tryShowAd(final OnFinishedListener onFinished) {
        // With stateFlagI0 set, any held ad is discarded and the caller continues without an ad.
        if (EveningTogeth.stateFlagI0) {
            new Handler(Looper.getMainLooper()).post(onFinished::onFinished);
            releaseAd();
            return;
        }
        // Only one show runs at a time. A call that loses the race returns without ever invoking
        // its listener.
        if (!isLoading.compareAndSet(false, true)) return;
        else if (!isAdFresh()) {
            new Handler(Looper.getMainLooper()).post(onFinished::onFinished);
            isLoading.set(false);
            return;
        }
        final g7.a_2 loadedAd = (g7.a_2) preloadedAd.get();
        // Weak, so the ad callback does not keep the caller alive. A listener that has been
        // collected is simply skipped.
        final WeakReference listenerRef = new WeakReference(onFinished);
        loadedAd.c(new l_2() {
            @Override
            public void b() {
                // Detaches this handler from the finished ad before shared state is reset.
                try { loadedAd.c(emptyCallback);
                } catch (Throwable ignored) {}
                preloadedAd.set(null);
                isLoading.set(false);
                EveningTogeth.stateFlagU = true;
                EveningTogeth.stateFlagT = false;
                OnFinishedListener listener = (OnFinishedListener) listenerRef.get();
                if (listener != null) listener.onFinished();
                // Zeroing timestampO keeps isAdFresh false until a new load is kept.
                EveningTogeth.timestampO = 0;
                Analytics.INSTANCE.logAdEvent("openapp", "closed", "admob", 0, "", null);
            }

            @Override
            public void c(b_2 error) {
                try { loadedAd.c(emptyCallback);
                } catch (Throwable ignored) {}
                preloadedAd.set(null);
                isLoading.set(false);
                EveningTogeth.stateFlagT = false;
                OnFinishedListener listener = (OnFinishedListener) listenerRef.get();
                if (listener != null) listener.onFinished();
                Analytics.INSTANCE.logAdEvent("openapp", "failed", "admob", error.a(), error.c(), null);
            }

            @Override
            public void a() {
                Analytics.INSTANCE.logAdEvent("openapp", "clicked", "admob", 0, "", null);
            }

            @Override
            public void e() {
                EveningTogeth.stateFlagU = true;
                EveningTogeth.stateFlagT = false;
            }
        });

        Activity activity = (activityRef != null) ? (Activity) activityRef.get() : null;
        // With no live activity the ad cannot be shown, so the caller continues and the ad is
        // dropped.
        if (activity != null) loadedAd.d(activity);
        else {
            OnFinishedListener listener = (OnFinishedListener) listenerRef.get();
            if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFinished());
            releaseAd();
        }
    }

    public void showAd(OnFinishedListener onFinished) { tryShowAd(onFinished); }

    /**
     * With nothing held, this only clears isLoading.
     */
    public void releaseAd() {
        Object previous = preloadedAd.getAndSet(null);
        if (previous != null)
            try { ((g7.a_2) previous).c(emptyCallback);
            } catch (Throwable ignored) {}
        isLoading.set(false);
    }
}
