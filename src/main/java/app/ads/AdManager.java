/*
 * Keeps one process-wide instance that starts the ad SDKs and decides when interstitials show. It
 * holds the banner container, the native ad view and the banner WebView through weak references.
 * initAds picks start-up delays from device and database state, then schedules AdMob,
 * PangleAdLoader and Facebook SDK set-up on single-use executors. showInterstitial and the config
 * getters read counts from the consent preferences and drive shared counters on BibleApplication.
 * Activities call pauseAds, resumeAds and destroyAds across their lifecycle, and destroyAds drops
 * the banner, native view, container and WebView references it holds.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads2.AdConsentStore;
import app.ads2.AdPolicy;

import contemporary.english.bible.BibleApplication;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.StringResIds;

public class AdManager {

    /**
     * Delay in ms passed to schedulePangleInit. It is static, so a value set by one initAds call
     * carries into later initAds and showInterstitial calls. It starts at 5000, and only initAds
     * changes it, to 60000 or 40000.
     */
    private static int initDelay = 5000;

    /**
     * The weak references are read back with casts to WebView, FrameLayout or NativeAdView, so a
     * referent that has been collected reads as null and must be treated as a released view.
     */
    private WeakReference webViewRef;
    private WeakReference bannerContainer;
    /**
     * pauseAds and destroyAds remove this runnable from the banner container's message queue;
     * destroyAds also drops it.
     */
    private Runnable hideRunnable;
    private WeakReference nativeAdViewRef;

    private int nativeAdLayout;

    /**
     * Strong reference set by setBannerAd; destroyAds destroys it and leaves it null on both of
     * its branches.
     */
    private AdView bannerAd;

    /**
     * Wall-clock time of the previous showInterstitial call, accepted or not. It is 0 before the
     * first call, so that call always passes the 3-second gate.
     */
    private long lastShowTime = 0L;

    private AdManager() {}

    /**
     * Returns the single instance that SingletonHolder creates on first use.
     */
    public static AdManager getInstance() {
        return SingletonHolder.get();
    }

    /**
     * Auto-init is enabled before fullyInitialize, and the event-logging and advertiser-ID flags
     * are set after it. If the SDK already reports itself initialized, none of these settings are
     * applied.
     */
    private void configureFacebookSdk() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        }
    }

    /**
     * configureFacebookSdk is posted to the main looper. The executor is shut down after its only
     * task has fired.
     */
    private void configureFacebookSdkThenShutdown(java.util.concurrent.ScheduledExecutorService executor) {
        new Handler(Looper.getMainLooper()).post(this::configureFacebookSdk);
        executor.shutdown();
    }

    /**
     * Schedules PangleAdLoader.initSdk once, after delay ms, on a new single-thread executor that
     * shuts itself down after the task. It is skipped when offline, when the init has already
     * started or finished, or on a low-RAM device with hasTitleFlag set. This method only reads
     * pangleInitStarted and pangleInitialized.
     */
    public void schedulePangleInit(Context context, int delay) {
        if (context == null) return;

        if ((!BibleApplication.lowRamDevice || !BibleApplication.hasTitleFlag) && !BibleApplication.pangleInitStarted && !BibleApplication.pangleInitialized && AppUtils.INSTANCE.isNetworkAvailable(context)) {
            try {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> {
                    // The application context is passed so the delayed task holds no activity.
                    PangleAdLoader.getInstance().initSdk(context.getApplicationContext());
                    executor.shutdown();
                }, delay, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Failures creating the executor or scheduling the task are only reported to
                // Crashlytics; nothing retries.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * The WebView is paused only while the network is available, which matches the check in
     * resumeAds. The AdMob banner is paused regardless.
     */
    public void pauseAds() {
        if (AppUtils.INSTANCE.isNetworkAvailable(BibleApplication.getAppContext())) {
            final WebView webView = webViewRef != null ? (WebView) webViewRef.get() : null;
            if (webView != null) webView.onPause();
        }

        // Cancels any pending run of hideRunnable on the container while paused.
        if (bannerContainer != null && bannerContainer.get() != null && hideRunnable != null) {
            ((FrameLayout) bannerContainer.get()).removeCallbacks(hideRunnable);
        }

        if (bannerAd != null) bannerAd.pause();
    }

    /**
     * Computes the anchored adaptive banner size from the window width in dp. Example: 1080 px at
     * density 2.75 gives 392.7, which is truncated to 392 dp. Returns null when either argument is
     * null.
     */
    public AdSize getAdSize(final Context context, final Activity activity) {
        if (context == null || activity == null) return null;

        final Display display = activity.getWindowManager().getDefaultDisplay();

        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        final float widthPixels = outMetrics.widthPixels;
        final float density = outMetrics.density;
        final float adWidth = widthPixels / density;

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) adWidth);
    }

    public void setNativeAdView(NativeAdView nativeAdView) {
        nativeAdViewRef = new WeakReference<>(nativeAdView);
    }

    /**
     * Records the container weakly even when offline. Its children are cleared only when the
     * device is offline, clearOnShow is set, and the activity is neither finishing nor destroyed.
     */
    public void attachBanner(final Context context, final Activity activity, final boolean clearOnShow, final FrameLayout bannerContainerLayout) {
        if (context == null) return;
        bannerContainer = new WeakReference<>(bannerContainerLayout);
        if (!AppUtils.INSTANCE.isNetworkAvailable(context) && clearOnShow && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (bannerContainer != null) {
                ((FrameLayout) bannerContainer.get()).removeAllViews();
            }
        }
    }

    /**
     * Unlike schedulePangleInit, this runs only when hasTitleFlag is set. It is skipped once
     * AdMobAdLoader.adsInitialized is true, and the executor shuts down after initAds runs.
     */
    public void scheduleAdMobInit(Context context, int delay) {
        if (context == null) return;
        if (!BibleApplication.hasTitleFlag || AdMobAdLoader.adsInitialized.get()) {
            return;
        }
        if (AppUtils.INSTANCE.isNetworkAvailable(context)) {
            try {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> {
                    AdMobAdLoader.getInstance().initAds(context.getApplicationContext());
                    executor.shutdown();
                }, delay, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Reads the first-show count from the consent preferences under "first_inter". If the key is
     * absent, the firstInterConfigKey string resource goes through parseIntOrDefault with fallback
     * 3. Without preferences it returns 3; a null context gives 0.
     */
    public int getFirstInterstitialCount(final Context context) {
        if (context == null) return 0;

        final AdConsentStore consentStore = AdConsentStore.INSTANCE;
        final SharedPreferences prefs = consentStore.getPreferences(context);
        final String firstInterKey = "first_inter";
        final String rbFirstInter = context.getString(StringResIds.firstInterConfigKey);

        return prefs != null
                ? prefs.getInt(firstInterKey, consentStore.parseIntOrDefault(rbFirstInter, 3))
                : 3;
    }

    /**
     * Same lookup as getFirstInterstitialCount, under "inters" with fallback 2. showInterstitial
     * treats 0 as off, 1 as the PangleAdLoader preload path and 2 as the AdMobAdLoader path.
     */
    public int getInterstitialType(final Context context) {
        if (context == null) return 0;

        final AdConsentStore consentStore = AdConsentStore.INSTANCE;
        final SharedPreferences prefs = consentStore.getPreferences(context);
        final String interKey = "inters";
        final String rbInterKey = context.getString(StringResIds.intersConfigKey);

        return prefs != null
                ? prefs.getInt(interKey, consentStore.parseIntOrDefault(rbInterKey, 2))
                : 2;
    }

    /**
     * Same lookup pattern, under "natives" with fallback 2; nothing in this class reads the
     * result.
     */
    public int getNativeAdType(final Context context) {
        if (context == null) return 0;

        final AdConsentStore consentStore = AdConsentStore.INSTANCE;
        final SharedPreferences prefs = consentStore.getPreferences(context);
        final String nativeKey = "natives";
        final String rbNativeKey = context.getString(StringResIds.nativesConfigKey);

        return prefs != null
                ? prefs.getInt(nativeKey, consentStore.parseIntOrDefault(rbNativeKey, 2))
                : 2;
    }

    public int getNativeAdLayout() {
        return nativeAdLayout;
    }

    /**
     * Resumes the banner before the WebView. The WebView resumes only when online, so one paused
     * while offline stays paused until a later call finds the network.
     */
    public void resumeAds(Context context) {
        if (context == null) return;
        if (bannerAd != null) bannerAd.resume();

        if (AppUtils.INSTANCE.isNetworkAvailable(context)) {
            final WebView webView = webViewRef != null ? (WebView) webViewRef.get() : null;
            if (webView != null) webView.onResume();
        }
    }

    /**
     * Same lookup pattern, under "nat" with fallback 1.
     */
    public int getNativeStartType(final Context context) {
        if (context == null) return 0;

        final AdConsentStore consentStore = AdConsentStore.INSTANCE;
        final SharedPreferences prefs = consentStore.getPreferences(context);
        final String natKey = "nat";
        final String rbNatKey = context.getString(StringResIds.natConfigKey);

        return prefs != null
                ? prefs.getInt(natKey, consentStore.parseIntOrDefault(rbNatKey, 1))
                : 1;
    }

    /**
     * Returns null both when no container was set and when the weak referent is gone.
     */
    public FrameLayout getBannerLayout() {
        if (bannerContainer != null) return (FrameLayout) bannerContainer.get();
        return null;
    }

    /**
     * When the preferences flag noBanner or ishephiFails, hides the stored banner container and
     * zeroes padding on the layout matching localClassName: linearLayout for "AmazemeGenerat",
     * relativeLayout for "BurdensJudge". Other names change no padding, and the layout that is not
     * used may be null.
     */
    public void applyBannerPadding(Context context,LinearLayout linearLayout,RelativeLayout relativeLayout, String localClassName){
        if (context == null) return;

        final SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        boolean noBanner = false;
        boolean isHephi = false;

        if (prefs != null) {
            noBanner = prefs.getBoolean("noBanner", false);
            isHephi = prefs.getBoolean("ishephiFails", false);
        }

        if (noBanner || isHephi) {
            if (bannerContainer != null) {
                FrameLayout containerLayout = (FrameLayout) bannerContainer.get();
                containerLayout.setVisibility(View.GONE);
            }
            if (localClassName.equals("AmazemeGenerat")) {
                linearLayout.setPadding(0, 0, 0, 0);
            } else if (localClassName.equals("BurdensJudge")) {
                relativeLayout.setPadding(0, 0, 0, 0);
            }
        }
    }

    public void setNativeAdLayout(int layoutId) {
        nativeAdLayout = layoutId;
    }

    /**
     * Tears down every ad surface for an activity. The two loader arguments must be non-null
     * because they are called first. Views are detached from their parents only while the activity
     * is alive. For a finishing activity, the views stay in its hierarchy, and only the banner and
     * WebView are destroyed.
     */
    public void destroyAds(Activity activity, AdMobAdLoader adMobAdLoader, PangleAdLoader pangleAdLoader, AdManager adManager) {
        adMobAdLoader.destroyAds(adManager, activity);
        pangleAdLoader.release();
        if (pangleAdLoader.getBannerAd() != null) {
            // A failure destroying the PangleAdLoader banner is swallowed so the rest of the
            // teardown still runs.
            try {
                pangleAdLoader.getBannerAd().destroy();
            } catch (Throwable t) {
            }
            pangleAdLoader.setBannerAd(null);
        }
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (bannerAd != null) {
                // An empty listener replaces the old one, so the old listener gets no further
                // callbacks.
                bannerAd.setAdListener(new AdListener() {
                });
                ViewParent parent = bannerAd.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(bannerAd);
                }
                // The banner is detached before destroy and emptied after it. The field is then
                // nulled, so the finishing-activity branch below skips it.
                bannerAd.destroy();
                bannerAd.removeAllViews();
                bannerAd = null;
            }
        }
        if (bannerAd != null) {
            // A finishing activity's banner stays in its views, but is destroyed and dropped all
            // the same, so this singleton keeps neither it nor its activity.
            bannerAd.setAdListener(new AdListener() {
            });
            bannerAd.destroy();
            bannerAd = null;
        }
        // The native ad view is only detached and emptied, not destroyed; its reference is cleared
        // in every case.
        NativeAdView nativeAdView = nativeAdViewRef != null ? (NativeAdView) nativeAdViewRef.get() : null;
        if (nativeAdView != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            ViewParent p = nativeAdView.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(nativeAdView);
            }
            nativeAdView.removeAllViews();
        }

        if (nativeAdViewRef != null) {
            nativeAdViewRef.clear();
        }
        nativeAdViewRef = null;

        // hideRunnable is dropped only when a container reference exists; with no container it is
        // kept.
        if (bannerContainer != null && hideRunnable != null) {
            final FrameLayout containerLayout = (FrameLayout) bannerContainer.get();
            if (containerLayout != null) {
                containerLayout.removeCallbacks(hideRunnable);
            }
            hideRunnable = null;
        }
        // Children are removed only for a live activity, but the weak reference is cleared either
        // way.
        if (bannerContainer != null) {
            final FrameLayout containerLayout = (FrameLayout) bannerContainer.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && containerLayout != null) {
                containerLayout.removeAllViews();
            }
            bannerContainer.clear();
            bannerContainer = null;
        }
        final WebView webView = webViewRef != null ? (WebView) webViewRef.get() : null;
        if (webView != null) {
            try {
                // Loading about:blank first replaces the current banner page. Errors from this are
                // ignored so destroy still runs.
                webView.loadUrl("about:blank");
            } catch (Throwable t) {
            }
            ViewParent parent = webView.getParent();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.removeAllViews();
            }
            webView.destroy();
        }
        if (webViewRef != null) {
            webViewRef.clear();
            webViewRef = null;
        }
    }

    /**
     * Example: with lowRamDevice set and the database not usable, AdMob starts in 10000 ms,
     * PangleAdLoader after 60000 ms and Facebook set-up after 15 s. With neither lowRamDevice nor
     * a version below 91, AdMob starts in 50 ms, PangleAdLoader uses the current initDelay and
     * Facebook is set up at once. Each scheduler still applies its own conditions.
     */
    public void initAds(Context context) {
        if (context == null) return;
        // The ads are started (consent given, no subscriber): the interstitial router may now show.
        BibleApplication.initAdsCalled = true;

        final int versionCode = AppUtils.INSTANCE.getVersionCode(context);
        final boolean shouldInit = versionCode < 91;

        final SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context.getApplicationContext());
        boolean sdkEnabled = false;

        if (prefs != null) {
            // When the database check has started, its stored result is used; otherwise
            // isDatabaseUsable is asked with the consent preferences. With no preferences
            // sdkEnabled stays false, which takes the delayed path whenever lowRamDevice or
            // shouldInit holds.
            sdkEnabled = BibleApplication.databaseCheckStarted
                    ? BibleApplication.databaseReady
                    : AdConsentStore.INSTANCE.isDatabaseUsable(context, prefs, false);
        }

        // Startup work is deferred unless the flag is set or neither delay condition holds
        int deferred = (BibleApplication.lowRamDevice || shouldInit) && !sdkEnabled ? 1 : 0;

        if (deferred != 0) {
            scheduleAdMobInit(context, 10000);
        } else {
            scheduleAdMobInit(context, 50);
        }

        // Same condition as deferred gives 60000 ms. When neither lowRamDevice nor shouldInit
        // holds, initDelay keeps its current value. Otherwise (one holds but sdkEnabled is true),
        // it is 40000 ms.
        if ((BibleApplication.lowRamDevice || shouldInit) && !sdkEnabled) {
            initDelay = 60000;
        } else if (!BibleApplication.lowRamDevice && !shouldInit) {
        } else {
            initDelay = 40000;
        }

        schedulePangleInit(context, initDelay);

        // In the delayed case, configureFacebookSdk runs 15 s later on the main thread; otherwise it
        // runs right away on the caller's thread.
        if (deferred != 0) {
            try {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> {
                    configureFacebookSdkThenShutdown(executor);
                }, 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            configureFacebookSdk();
        }
    }

    public int getOtherInterstitialCount(final Context context) {
        if (context == null) return 0;

        final AdConsentStore consentStore = AdConsentStore.INSTANCE;
        final SharedPreferences prefs = consentStore.getPreferences(context);
        final String otherInterKey = "other_inter";
        final String rbOtherInter = context.getString(StringResIds.otherInterConfigKey);

        return prefs != null
                ? prefs.getInt(otherInterKey, consentStore.parseIntOrDefault(rbOtherInter, 3))
                : 3;
    }

    /**
     * Stores the runnable and returns it, so a caller can store and post it in one expression.
     */
    public Runnable setHideRunnable(Runnable hideRunnable) {
        this.hideRunnable = hideRunnable;
        return hideRunnable;
    }

    public AdView getBannerAd() {
        return bannerAd;
    }

    public NativeAdView getNativeAdView() {
        if (nativeAdViewRef != null) return (NativeAdView) nativeAdViewRef.get();
        return null;
    }

    public void setBannerLayout(FrameLayout bannerLayout) {
        bannerContainer = new WeakReference<>(bannerLayout);
    }

    /**
     * Counts accepted calls and shows an interstitial on a schedule set by the preference counts.
     * When shouldShowInterstitial is true, only the throttle and the counter run; init retries,
     * preloading and showing are all skipped.
     */
    public void showInterstitial(
            final Context context,
            final AppCompatActivity activity,
            final boolean shouldShowInterstitial,
            final InterstitialAdManager interstitialAdManager,
            final AdMobAdLoader adMobAdLoader,
            final PangleAdLoader pangleAdLoader) {

        if (context == null) return;

        // SDK init is retried here, and each scheduler returns early once its SDK reports itself
        // initialized. PangleAdLoader is skipped on low-RAM devices.
        if (!shouldShowInterstitial && BibleApplication.adConsentGiven) {
            scheduleAdMobInit(context, 50);
            if (!BibleApplication.lowRamDevice) schedulePangleInit(context, initDelay);
        }

        final long currentTime = System.currentTimeMillis();
        final long timeSinceLast = currentTime - lastShowTime;
        // lastShowTime is updated before the check, so each ignored call restarts the window:
        // calls 2 s apart are all dropped after the first. A zero or negative gap is not ignored.
        lastShowTime = currentTime;

        // Ignore calls that follow the previous one within 3 seconds
        if (timeSinceLast < 3000 && timeSinceLast > 0) return;

        // interstitialCallCount grows on every accepted call, before any mode or count check.
        BibleApplication.interstitialCallCount = BibleApplication.interstitialCallCount + 1;

        final String mode = context.getString(StringResIds.interstitialMode);
        final int interstitialType = getInterstitialType(context);
        final int firstInterCount = getFirstInterstitialCount(context);
        final int otherInterCount = getOtherInterstitialCount(context);

        // Preloading needs all three network checks; the showing code below does not check the
        // network again.
        if (AppUtils.INSTANCE.isNetworkAvailable(context) &&
                BibleApplication.networkAvailable &&
                BibleApplication.connectionFast) {

            // Example with first_inter 3 and other_inter 3: interstitialCallCount minus 2 is divisible by 3 at
            // 2, 5, 8 and so on.
            if (!shouldShowInterstitial &&
                    ((BibleApplication.interstitialCallCount - (firstInterCount - 1)) % otherInterCount) == 0) {

                // Type 1 preloads through PangleAdLoader, and type 2 through AdMobAdLoader with
                // the interstitialAdUnitId resource; other types preload nothing. The offset of
                // firstInterCount - 1 puts each preload one accepted call before a show.
                if (interstitialType == 1) {
                    PangleAdLoader.preloadInterstitial(context);
                } else if (interstitialType == 2) {
                    final String interstitialAdUnitId = context.getResources().getString(StringResIds.interstitialAdUnitId);
                    adMobAdLoader.loadInterstitial(context, interstitialAdUnitId, pangleAdLoader);
                }
            }
        }

        // An interstitialType of 0 disables everything below.
        if (interstitialType == 0) return;
        if (shouldShowInterstitial) return;

        // Mode "1" always returns here. singleInterstitialShown is set before showing, so at most one
        // interstitial comes from this branch. Without stateFlagQ, it shows only when interstitialCallCount is
        // 1.
        if (mode.equals("1") && !BibleApplication.singleInterstitialShown) {
            if (AdPolicy.getCachedAd() != null) {
                if (BibleApplication.stateFlagQ) {
                    BibleApplication.singleInterstitialShown = true;
                    interstitialAdManager.showInterstitial(shouldShowInterstitial, 2, context, activity);
                } else if (BibleApplication.interstitialCallCount == 1) {
                    BibleApplication.singleInterstitialShown = true;
                    interstitialAdManager.showInterstitial(shouldShowInterstitial, 4, context, activity);
                }
            }
            return;
        }
        // The first time this is reached, interstitialCallCount is reset to firstInterCount. The check below
        // then matches on this same call.
        if (!BibleApplication.counterInitialized) {
            BibleApplication.interstitialCallCount = getFirstInterstitialCount(context);
            BibleApplication.counterInitialized = true;
        }
        // With interstitialPending set, every call reaching here shows, bypassing the counts.
        if (BibleApplication.interstitialPending) {
            interstitialAdManager.showInterstitial(shouldShowInterstitial, interstitialType, context, activity);
            BibleApplication.lowRamLaunch = false;
            return;
        }

        // Example with first_inter 3 and other_inter 3: after the reset the counter is 3 and an ad
        // shows. Later accepted calls raise it to 4 and 5 with no show. At 6, (6 - 3) % 3 == 0
        // shows, then 9, and so on.
        if (BibleApplication.interstitialCallCount == firstInterCount) {
            interstitialAdManager.showInterstitial(shouldShowInterstitial, interstitialType, context, activity);
        } else if (((BibleApplication.interstitialCallCount - firstInterCount) % otherInterCount) == 0) {
            interstitialAdManager.showInterstitial(shouldShowInterstitial, interstitialType, context, activity);
        }
    }

    /**
     * Example: MainActivity gives ".banner.html?f=m", while an unlisted name is sent unchanged
     * after "f=". A null activity gives an empty string.
     */
    public String getBannerPath(final Activity activity) {
        if (activity == null) return "";
        final String pageCode;
        String activityName = activity.getLocalClassName();

        // Known activities are sent to the banner page as a short code
        switch (activityName) {
            case "MainActivity":
                pageCode = "m";
                break;
            case "playedsajzf.AmazemeGenerat":
                pageCode = "v";
                break;
            case "playedsajzf.BurdensJudge":
                pageCode = "d";
                break;
            default:
                pageCode = activityName;
                break;
        }
        return ".banner.html?f=" + pageCode;
    }

    /**
     * Same detach as the native-view step in destroyAds, usable on its own. The weak reference is
     * cleared even when the activity is finishing.
     */
    public void releaseNativeAdView(Activity activity) {
        NativeAdView nativeAdView = getNativeAdView();
        if (nativeAdView != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            ViewParent p = nativeAdView.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(nativeAdView);
            }
            nativeAdView.removeAllViews();
        }
        if (nativeAdViewRef != null) {
            nativeAdViewRef.clear();
            nativeAdViewRef = null;
        }
    }

    public void setBannerAd(AdView adView) {
        bannerAd = adView;
    }

    /**
     * INSTANCE is built when get() is first called. JVM class initialization makes that happen
     * once, even across threads.
     */
    private static abstract class SingletonHolder {
        private static final AdManager INSTANCE = new AdManager();

        static AdManager get() {
            return INSTANCE;
        }
    }
}
