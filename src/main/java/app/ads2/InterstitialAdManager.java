/*
 * Keeps at most one loaded Pangle interstitial in static state and shows it on request. loadAd
 * starts a load only when none is running and the network flags in BibleApplication allow it. The
 * load result, the error callback and a 20-second timeout race through a per-load handled flag, so
 * only the first of them acts. Failures schedule up to two retries on the main looper, counted
 * within a two-minute window. showAd holds the showing flag while an ad is on screen, and the ad's
 * click or dismiss callbacks release it.
 */
package app.ads2;

import app.ads.AppUtils;
import app.ads.CustomTabLauncher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;

import contemporary.english.bible.BibleApplication;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manager for a single Pangle interstitial ad.
 */
public abstract class InterstitialAdManager {
    /**
     * The loaded ad, set on a successful load and cleared on dismiss, error or timeout.
     */
    private static volatile PAGInterstitialAd ad;
    /**
     * True from the start of a load until its first outcome; while true, loadAd does nothing.
     */
    private static final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Failures counted within the window that starts at lastFailTime; a third failure in the
     * window stops scheduling retries.
     */
    private static int failCount = 0;
    /**
     * Start of the current two-minute failure window, not the time of the latest failure; set back
     * to 0 after a successful load.
     */
    private static long lastFailTime = 0L;
    /**
     * The pending retry and timeout posts; clearPendingCallbacks cancels each pair and sets both
     * references to null.
     */
    private static Handler retryHandler;
    private static Runnable retryRunnable;
    private static Handler timeoutHandler;
    private static Runnable timeoutRunnable;

    /**
     * Set while an ad is being shown, so a second showAd call returns false until the ad is
     * clicked or dismissed.
     */
    private static final AtomicBoolean showing = new AtomicBoolean(false);

    public static PAGInterstitialAd getAd() {
        return ad;
    }

    public static void setAd(PAGInterstitialAd adObject) {
        ad = adObject;
    }

    static Handler getTimeoutHandler() {
        return timeoutHandler;
    }

    static int getFailCount() {
        return failCount;
    }

    static AtomicBoolean getShowingFlag() {
        return showing;
    }

    static Runnable getTimeoutRunnable() {
        return timeoutRunnable;
    }

    static Runnable getRetryRunnable() {
        return retryRunnable;
    }

    static long getLastFailTime() {
        return lastFailTime;
    }

    static Handler getRetryHandler() {
        return retryHandler;
    }

    static AtomicBoolean getLoading() {
        return loading;
    }

    static void setFailCount(int count) {
        failCount = count;
    }

    static void setRetryRunnable(Runnable runnable) {
        retryRunnable = runnable;
    }

    static void setLastFailTime(long time) {
        lastFailTime = time;
    }

    static void setRetryHandler(Handler handler) {
        retryHandler = handler;
    }

    private static void clearPendingCallbacks() {
        // Each pair is cancelled only when both handler and runnable are set; the timeout branch
        // also runs from inside the timeout runnable, where removing the already running runnable
        // has no effect.
        if (retryHandler != null && retryRunnable != null) {
            retryHandler.removeCallbacks(retryRunnable);
            retryHandler = null;
            retryRunnable = null;
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    static void reset() {
        clearPendingCallbacks();
    }

    public static boolean showAd(Context context, AppCompatActivity activity) {
        if (context == null) return false;
        // prevent concurrent shows
        if (!showing.compareAndSet(false, true)) return false;
        boolean shown = false;
        try {
            if (AppUtils.INSTANCE.isExitingApp(context)) {
                CustomTabLauncher.INSTANCE.openCustomTab(context, "");
                shown = true;
                // No ad callback follows the custom tab, so the flag is released here.
                showing.set(false);
            } else if (getAd() != null && BibleApplication.pangleInterstitialLoaded) {
                // shown is set before show so the finally block leaves the showing flag set; the
                // ad's interaction listener clears it on click or dismiss.
                shown = true;
                getAd().show(activity);
            }
        } finally {
            if (!shown) {
                showing.set(false);
            }
        }
        return shown;
    }

    public static void loadAd(final String adUnitId) {
        // A call made while a load is running, while offline or on a slow connection is dropped
        // without scheduling a later attempt.
        if (!loading.get() && BibleApplication.networkAvailable && BibleApplication.connectionFast) {
            loading.set(true);

            // Avoid duplicate callbacks
            final AtomicBoolean handled = new AtomicBoolean(false);

            // The three outcome handlers below share the handled flag of this load; whichever wins
            // compareAndSet runs, and the others return at once.
            PAGInterstitialAd.loadAd(adUnitId, new PAGInterstitialRequest(), new PAGInterstitialAdLoadListener() {
                @Override
                public void onAdLoaded(PAGInterstitialAd ad) {
                    if (!handled.compareAndSet(false, true)) {
                        return;
                    }

                    // cancel timeout
                    if (getTimeoutHandler() != null && getTimeoutRunnable() != null) {
                        getTimeoutHandler().removeCallbacks(getTimeoutRunnable());
                    }

                    BibleApplication.pangleInterstitialLoaded = true;
                    getLoading().set(false);
                    setAd(ad);
                    // reset cancels the timeout and any retry left from an earlier failure and
                    // clears their references, so no retry fires after this success.
                    reset();
                    setFailCount(0);
                    setLastFailTime(0L);

                    // Set interaction listener
                    ad.setAdInteractionListener(new PAGInterstitialAdInteractionListener() {
                        @Override
                        public void onAdShowed() {
                            // Ad displayed
                            BibleApplication.interstitialPending = false;
                        }

                        @Override
                        public void onAdClicked() {
                            // Ad clicked
                            Analytics.INSTANCE.logEvent("Pangle", "Interstitial", "Clicked");
                            // The loaded and showing flags are cleared on click, but the ad object
                            // is kept; only dismissal sets it to null.
                            BibleApplication.pangleInterstitialLoaded = false;
                            getLoading().set(false);
                            getShowingFlag().set(false);
                        }

                        @Override
                        public void onAdDismissed() {
                            // Ad closed
                            setAd(null);
                            BibleApplication.pangleInterstitialLoaded = false;
                            getLoading().set(false);
                            getShowingFlag().set(false);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (!handled.compareAndSet(false, true)) {
                        return;
                    }

                    // Cancel timeout if pending
                    if (getTimeoutHandler() != null && getTimeoutRunnable() != null) {
                        getTimeoutHandler().removeCallbacks(getTimeoutRunnable());
                    }

                    setAd(null);
                    BibleApplication.pangleInterstitialLoaded = false;

                    // Backoff: reset failCount once the 2-minute window has passed
                    long now = System.currentTimeMillis();
                    // lastFailTime starts at 0, so the first failure opens a new window: the count
                    // becomes 1 and a retry runs after 10 s. A second failure within 120 s of the
                    // window start makes it 2 with a 15 s retry; a third makes it 3 and loading
                    // stops until loadAd is called again.
                    if (now - getLastFailTime() > 120000L) {
                        setFailCount(0);
                        setLastFailTime(now);
                    }

                    setFailCount(getFailCount() + 1);
                    if (getFailCount() <= 2) {
                        // loading is cleared before posting so the retried loadAd passes its
                        // guard.
                        getLoading().set(false);
                        reset();

                        // Schedule exactly one retry based on attempt count
                        long delayMs = (getFailCount() == 1) ? 10_000L : 15_000L;
                        setRetryHandler(new Handler(Looper.getMainLooper()));
                        setRetryRunnable(() -> loadAd(adUnitId));
                        getRetryHandler().postDelayed(getRetryRunnable(), delayMs);
                    } else {
                        // Stop after 2 failures
                        getLoading().set(false);
                    }

                    Analytics.INSTANCE.logEvent("Pangle", "Interstitial", "Failed: " + errorMsg);
                }
            });

            // Schedule a 20s timeout to fallback and avoid sticky loading=true
            if (timeoutHandler != null && timeoutRunnable != null) {
                // A timeout left from an earlier load is cancelled before the new one is posted,
                // so only this load's timeout can fire.
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }

            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // if not handled yet, force fail path
                    if (handled.compareAndSet(false, true)) {
                        // Reached only if neither load callback arrived within 20 s; claiming
                        // handled here makes a later onAdLoaded or onError for this load return
                        // without acting, so a late ad is dropped.
                        getLoading().set(false);
                        Analytics.INSTANCE.logAdEvent("interstitial", "timeout", "pangle", 0, "Timeout 20s", null);
                        setAd(null);
                        BibleApplication.pangleInterstitialLoaded = false;

                        // Same backoff logic as onError
                        long now = System.currentTimeMillis();
                        if (now - getLastFailTime() > 120000L) { setFailCount(0); setLastFailTime(now);}
                        setFailCount(getFailCount() + 1);

                        if (getFailCount() <= 2) {
                            reset();
                            // The timeout path waits longer than onError: 15 s after the first
                            // failure and 20 s after the second; on a third failure in the window
                            // it only leaves loading cleared.
                            long delayMs = (getFailCount() == 1) ? 15_000L : 20_000L;

                            setRetryHandler(new Handler(Looper.getMainLooper()));
                            setRetryRunnable(() -> loadAd(adUnitId));
                            getRetryHandler().postDelayed(getRetryRunnable(), delayMs);
                        }
                    }
                }
            };

            // Posted after the SDK load call, so if a callback arrives first, this timeout still
            // posts and later does nothing, because handled is already set.
            timeoutHandler.postDelayed(timeoutRunnable, 20_000L);
        }
    }
}
