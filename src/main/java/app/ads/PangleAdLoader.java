/*
 * Loads Pangle native and banner ads into a FrameLayout handed in by an AdManager, falling back
 * from native to banner and from banner to the web banner of BannerWebLoader. One shared instance
 * holds the current banner, two loading flags that stop overlapping loads of each kind,
 * main-thread timeout tasks, and per-kind failure counters with their last failure times. initSdk
 * must have set BibleApplication.pangleInitStarted before loadNative or loadBanner will request
 * anything; otherwise they go straight to a fallback. For each request, the first of load success,
 * load error or timeout wins through a per-call AtomicBoolean, and the later ones are ignored.
 * release cancels pending timeouts and destroys the banner.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGImageItem;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGMediaView;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.R;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;
import app.ads2.InterstitialAdManager;

import contemporary.english.bible.BibleApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PangleAdLoader {

    /**
     * The banner currently held for the layout. It is set only when a banner load succeeds. Each
     * new native or banner request, and release, destroys it and clears it first.
     */
    private PAGBannerAd bannerAd;
    /**
     * True from the start of a native request until its first outcome (success, error or timeout)
     * or release. While it is true, a loadNative call that reaches the request step returns
     * without doing anything.
     */
    private final AtomicBoolean nativeLoading = new AtomicBoolean(false);
    /**
     * Same role for banner loads. loadBanner and loadBannerAd clear it on every path that ends
     * without a request callback, including each early return and the branch for unknown
     * activities.
     */
    private final AtomicBoolean bannerLoading = new AtomicBoolean(false);
    /**
     * Handler on the main looper that runs nativeTimeoutTask. Each native request first removes
     * the previous task and then replaces both fields, so at most one native timeout is pending.
     */
    private Handler nativeHandler;
    private Runnable nativeTimeoutTask;
    /**
     * Banner counterpart of the native handler and task, using a 10 second timeout instead of 15
     * seconds.
     */
    private Handler bannerHandler;
    private Runnable bannerTimeoutTask;

    // Consecutive failure counts, so failing loads are not retried without end
    private int nativeFailCount = 0;
    /**
     * The checks use count > 3, so the fallback starts only after the fourth failure in a row.
     * With the count at 3, the next call still tries Pangle. At 4, calls show the web banner until
     * RETRY_DELAY_MS has passed since the last failure.
     */
    private static final int MAX_FAIL_COUNT = 3;
    private int bannerFailCount = 0;
    /**
     * Wall-clock time in milliseconds of the latest native failure, or 0 after a success or reset.
     * It is compared with RETRY_DELAY_MS only once the counter passes MAX_FAIL_COUNT.
     */
    private long nativeLastFailTime = 0;
    private long bannerLastFailTime = 0;
    private static final long RETRY_DELAY_MS = 60000; // retry again after 1 minute

    /**
     * Class initialization runs once, when getInstance first touches the holder, so only one
     * PangleAdLoader is ever built. Being abstract, the holder itself cannot be instantiated.
     */
    private abstract static class SingletonHolder {
        private static final PangleAdLoader INSTANCE = new PangleAdLoader();
    }

    public static PangleAdLoader getInstance() {
        return PangleAdLoader.SingletonHolder.INSTANCE;
    }

    /**
     * Starts the Pangle SDK at most once at a time. A null context is replaced by the application
     * context. With no network or an empty pang_app id, the call does nothing and leaves both
     * flags unset, so a later call can try again.
     */
    public void initSdk(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) return;

        // While init runs or after it succeeded, this method returns at once. A failed init clears
        // pangleInitStarted as well, so a later call starts it again.
        if (BibleApplication.pangleInitStarted || BibleApplication.pangleInitialized) return;
        if (!AppUtils.INSTANCE.isNetworkAvailable(context)) return;
        if (context.getResources().getString(R.string.pang_app).isEmpty()) return;

        // The started flag is set before PAGSdk.init. A second call made while init is in flight
        // then returns at the guard above instead of starting a second init.
        BibleApplication.pangleInitStarted = true;
        PAGSdk.init(context, buildPangleConfig(context), new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
                BibleApplication.pangleInitialized = true;
            }

            @Override
            public void fail(int code, String msg) {
                // With both flags cleared, the next initSdk call retries. Until then, loadNative
                // and loadBanner take their fallback paths. Only the error code is sent to
                // Crashlytics.
                BibleApplication.pangleInitialized = false;
                BibleApplication.pangleInitStarted = false;
                FirebaseCrashlytics.getInstance().recordException(new Exception("Pangle init fail: " + code));
            }
        });
    }

    /**
     * Builds the SDK config from resources. GDPR consent is 1 when BibleApplication.adConsentGiven
     * is true and 0 otherwise, read when the config is built. It returns null only when no context
     * can be found, which initSdk never reaches because it has already resolved its context.
     */
    private static PAGConfig buildPangleConfig(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) return null;

        int gdprConsent = BibleApplication.adConsentGiven ? 1 : 0;
        return new PAGConfig.Builder()
                .appId(context.getResources().getString(R.string.pang_app))
                .appIcon(R.drawable.app_icon)
                .setPackageName(context.getPackageName())
                .setGDPRConsent(gdprConsent)
                .debugLog(true)
                .build();
    }

    /**
     * Asks InterstitialAdManager to load the pang_inter unit only when init has both started and
     * succeeded and interstitials are not blocked. Unlike the native and banner loaders, an init
     * that has only started is not enough.
     */
    public static void preloadInterstitial(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) return;

        if (!BibleApplication.pangleInitStarted || !BibleApplication.pangleInitialized || BibleApplication.interstitialBlocked) return;
        if (context.getResources().getString(R.string.pang_inter).isEmpty()) return;

        InterstitialAdManager.loadAd(context.getResources().getString(R.string.pang_inter));
    }

    /**
     * Tries a Pangle native ad for layout and on any failure moves to loadBanner, which can itself
     * end at the web banner. The fail-count gate and the SDK and id check run before nativeLoading
     * is taken, so those paths never leave the flag set.
     */
    public void loadNative(Context context, Activity activity, FrameLayout layout, AdManager adContainer) {
        if (context == null || activity == null) return;

        // Per-call latch shared by the timeout task and both load callbacks. A late SDK callback
        // after the 15 second timeout, or a timeout after success, finds it already set and does
        // nothing.
        final AtomicBoolean nativeLoaded = new AtomicBoolean(false);

        // Check the failure count, so failing loads are not retried without end
        if (nativeFailCount > MAX_FAIL_COUNT) {
            // After repeated failures, check whether a retry is allowed yet
            if (System.currentTimeMillis() - nativeLastFailTime > RETRY_DELAY_MS) {
                // The reset only lets the next call try Pangle again; this call still shows the
                // web banner and returns. Example: last failure at t, a call at t+61 s resets the
                // counter, and the call after that requests a native ad.
                nativeFailCount = 0;
                nativeLastFailTime = 0;
            }
            // Fallback: the web banner instead of the native ad
            BannerWebLoader.INSTANCE.showBanner(context, activity, layout);
            return;
        }

        // With no started SDK or an empty nat_id, a native failure is counted before moving to the
        // banner path. Repeated calls here therefore also reach the web-banner gate once the count
        // exceeds MAX_FAIL_COUNT.
        if (!BibleApplication.pangleInitStarted || context.getResources().getString(R.string.nat_id).isEmpty()) {
            // Count a failure and load a banner instead of the native ad
            nativeFailCount++;
            nativeLastFailTime = System.currentTimeMillis();
            // Exceptions from the banner path are recorded in Crashlytics instead of reaching the
            // caller.
            try { loadBanner(context, activity, layout, adContainer); } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
            return;
        }

        // Skip if a native load is already running
        if (!nativeLoading.compareAndSet(false, true)) return;

        // Destroy the banner ad, if any
        if (getBannerAd() != null) {
            // A native load replaces any banner in the same layout, so the held banner is
            // destroyed before the request, not when the native ad arrives.
            getBannerAd().destroy();
            setBannerAd(null);
        }

        // Clear the old handler, if any
        if (nativeHandler != null && nativeTimeoutTask != null) {
            nativeHandler.removeCallbacks(nativeTimeoutTask);
        }

        // The timeout task runs on the main thread, so its banner fallback changes views from the
        // UI thread.
        nativeHandler = new Handler(Looper.getMainLooper());
        nativeTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (nativeLoaded.compareAndSet(false, true)) {
                    nativeLoading.set(false);
                    Analytics.INSTANCE.logAdEvent("native", "timeout", "pangle", 0, "Timeout 15s", null);
                    nativeFailCount++;
                    nativeLastFailTime = System.currentTimeMillis();
                    loadBanner(context, activity, layout, adContainer);
                }
            }
        };
        // If neither load callback has arrived within 15 seconds, the task claims the latch, logs,
        // counts a failure and loads a banner.
        nativeHandler.postDelayed(nativeTimeoutTask, 15_000);

        // The media view is attached everywhere except playedsajzf.AmazemeGenerat, and except
        // MainActivity while homeDisplayMode is 2.
        boolean mediaEnabled = !activity.getLocalClassName().equals("playedsajzf.AmazemeGenerat") && !(activity.getLocalClassName().equals("MainActivity") && BibleApplication.homeDisplayMode == 2);
        PAGNativeRequest adRequest = new PAGNativeRequest();

        PAGNativeAd.loadAd(
                context.getResources().getString(R.string.nat_id),
                adRequest,
                new PAGNativeAdLoadListener() {
                    @Override
                    public void onError(int code, String msg) {
                        // Ensure only one callback (failure) can proceed
                        if (!nativeLoaded.compareAndSet(false, true)) return;
                        
                        // Cancel timeout task immediately
                        if (nativeHandler != null && nativeTimeoutTask != null) {
                            nativeHandler.removeCallbacks(nativeTimeoutTask);
                        }
                        
                        // Reset loading flag
                        nativeLoading.set(false);
                        
                        // Clean up any partial UI that might have been added
                        adContainer.setBannerLayout(layout);
                        // getNativeAdView holds the view attached by an earlier successful load.
                        // It is taken out of the layout only while the activity still accepts view
                        // changes.
                        if (!activity.isFinishing() && !activity.isDestroyed() && adContainer.getNativeAdView() != null) {
                            adContainer.getBannerLayout().removeView(adContainer.getNativeAdView());
                        }
                        
                        Analytics.INSTANCE.logAdEvent("native", "failed", "pangle", 0, msg, null);
                        // Counted before falling back, so four errors in a row switch later calls
                        // to the web banner.
                        nativeFailCount++;
                        nativeLastFailTime = System.currentTimeMillis();
                        loadBanner(context, activity, layout, adContainer);
                    }

                    @Override
                    public void onAdLoaded(PAGNativeAd pagNativeAd) {
                        // Ensure only one callback (success) can proceed
                        if (!nativeLoaded.compareAndSet(false, true)) return;
                        
                        // Cancel timeout task immediately
                        if (nativeHandler != null && nativeTimeoutTask != null) {
                            nativeHandler.removeCallbacks(nativeTimeoutTask);
                        }
                        
                        // Reset loading flag
                        nativeLoading.set(false);

                        BibleApplication.adPending = false;
                        PAGNativeAdData pagNativeAdData = pagNativeAd.getNativeAdData();
                        // With no ad data, the method stops here. No view is shown, no failure is
                        // counted and no banner is loaded, although the loading flag is already
                        // released.
                        if (pagNativeAdData == null) return;

                        // The AdManager's native layout must have a NativeAdView as its root and
                        // must contain tvTitle, tvDescription, imgIcon and btnCall. The root is
                        // cast to ViewGroup for registration and to NativeAdView when attached.
                        // With no parent given here, its size comes from adParams below.
                        View nativeAdView = activity.getLayoutInflater().inflate(adContainer.getNativeAdLayout(), null);
                        TextView tvTitle = nativeAdView.findViewById(R.id.tvTitle);
                        TextView tvDesc = nativeAdView.findViewById(R.id.tvDescription);
                        ImageView imgIcon = nativeAdView.findViewById(R.id.imgIcon);
                        Button btnCall = nativeAdView.findViewById(R.id.btnCall);

                        if (pagNativeAdData.getTitle() != null) {
                            tvTitle.setText(pagNativeAdData.getTitle());
                        }
                        if (pagNativeAdData.getDescription() != null) {
                            tvDesc.setText(pagNativeAdData.getDescription());
                        }

                        PAGImageItem icon = pagNativeAdData.getIcon();
                        if (icon != null && icon.getImageUrl() != null) {
                            // Glide loads the icon asynchronously into imgIcon. With no icon or
                            // URL, the view keeps what the layout gives it.
                            Glide.with(context).load(icon.getImageUrl()).into(imgIcon);
                        }

                        // Uses the SDK's button text, or the app's call string when that text is
                        // null or empty.
                        btnCall.setText(TextUtils.isEmpty(pagNativeAdData.getButtonText()) ? context.getString(R.string.call) : pagNativeAdData.getButtonText());

                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(tvTitle);
                        clickableViews.add(tvDesc);
                        clickableViews.add(imgIcon);
                        clickableViews.add(btnCall);

                        // The same four views are passed both as the clickable views and as the
                        // creative views.
                        // The container is the ad's own root view.
                        pagNativeAd.registerViewForInteraction((ViewGroup) nativeAdView, clickableViews, clickableViews, null, new PAGNativeAdInteractionListener() {
                            @Override
                            public void onAdShowed() {
                            }

                            // onAdShowed does nothing; clicks and dismissals are logged as native
                            // events for the pangle source.
                            @Override
                            public void onAdClicked() {
                                Analytics.INSTANCE.logAdEvent("native", "clicked", "pangle", 0, "", null);
                            }

                            @Override
                            public void onAdDismissed() {
                                Analytics.INSTANCE.logAdEvent("native", "closed", "pangle", 0, "", null);
                            }
                        });

                        // The SDK media view goes into adMedia only when both exist and the
                        // activity is alive. removeAllViews first keeps a single child there.
                        if (mediaEnabled) {
                            MediaView adMedia = nativeAdView.findViewById(R.id.adMedia);
                            PAGMediaView pagMediaView = pagNativeAdData.getMediaView();
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                if (adMedia != null && pagMediaView != null) {
                                    adMedia.removeAllViews();
                                    adMedia.addView(pagMediaView);
                                }
                            }
                        }


                        // The ad fills the layout and is centered; loadBannerAd builds the same
                        // params for banners.
                        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                        );

                        try {
                            // A finishing or destroyed activity gets no view, yet the load still
                            // counts as a success and resets the counter.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                adContainer.setBannerLayout(layout);
                                // The layout holds only this ad, which is kept for its removal.
                                adContainer.getBannerLayout().removeAllViews();
                                // Kept so that the error path of a later native load can remove
                                // this view.
                                adContainer.setNativeAdView((NativeAdView) nativeAdView);
                                adContainer.getBannerLayout().addView(nativeAdView, adParams);
                            }
                            
                            // Reset the fail count after a successful load
                            nativeFailCount = 0;
                            nativeLastFailTime = 0;
                        } catch (Exception ignored) {
                            // Any exception while attaching, including a failed NativeAdView cast,
                            // counts as a native failure and falls back to a banner. A second
                            // exception from that fallback is only recorded in Crashlytics.
                            nativeFailCount++;
                            nativeLastFailTime = System.currentTimeMillis();
                            try {
                                loadBanner(context, activity, layout, adContainer);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Chooses a banner size and unit id for the current activity and orientation, then hands off
     * to loadBannerAd. Only playedsajzf.BurdensJudge, MainActivity and playedsajzf.AmazemeGenerat
     * get a request. Unlike loadNative, a missing id or an unstarted SDK here shows the web banner
     * without counting a failure.
     */
    public void loadBanner(Context context, Activity activity, FrameLayout layout, AdManager adContainer) {
        if (context == null) return;

        // Check the failure count, so failing loads are not retried without end
        if (bannerFailCount > MAX_FAIL_COUNT) {
            // After repeated failures, check whether a retry is allowed yet
            if (System.currentTimeMillis() - bannerLastFailTime > RETRY_DELAY_MS) {
                // As with native loads, the reset affects only the next call.
                bannerFailCount = 0;
                bannerLastFailTime = 0;
            }
            // Fallback: the web banner instead of an ad
            bannerLoading.set(false);
            BannerWebLoader.INSTANCE.showBanner(context, activity, layout);
            return;
        }

        // Both banner unit ids must be present, even though each branch below uses only one of
        // them.
        if (!BibleApplication.pangleInitStarted || context.getResources().getString(R.string.pan_ban).isEmpty() || context.getResources().getString(R.string.ban_id).isEmpty()) {
            bannerLoading.set(false);
            BannerWebLoader.INSTANCE.showBanner(context, activity, layout);
            return;
        }

        // Skip if a banner load is already running
        if (!bannerLoading.compareAndSet(false, true)) return;

        // Destroy the banner ad, if any
        if (getBannerAd() != null) {
            getBannerAd().destroy();
            setBannerAd(null);
        }

        // Existing views in the layout, such as a native ad or web banner, are cleared when the
        // request starts, not when the banner arrives. This happens only while the activity is
        // alive.
        adContainer.setBannerLayout(layout);
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (adContainer.getBannerLayout() != null) {
                adContainer.getBannerLayout().removeAllViews();
            }
        }

        // Read now and captured by the posted Runnable, so a later orientation change does not
        // alter the size chosen for this request.
        int orientation = context.getResources().getConfiguration().orientation;
        if (activity != null && activity.getLocalClassName().equals("playedsajzf.BurdensJudge")) {
            if (adContainer.getBannerLayout() != null) {
                // For this activity, the size depends on the layout's measured size. The Runnable
                // returned by setHideRunnable is posted to the layout's queue instead of running
                // at once. bannerLoading stays true until loadBannerAd's outcome.
                adContainer.getBannerLayout().post(adContainer.setHideRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Available size (dp) of the layout, to choose the banner size
                        int heightDp = adContainer.getBannerLayout() != null ? AdConsentStore.INSTANCE.pxToDp(context, adContainer.getBannerLayout().getHeight()) : 200;
                        int widthDp = adContainer.getBannerLayout() != null ? AdConsentStore.INSTANCE.pxToDp(context, adContainer.getBannerLayout().getWidth()) : 300;
                        int barHeightDp = AdConsentStore.INSTANCE.pxToDp(context, AdConsentStore.INSTANCE.getStatusBarHeight(context));
                        int availableHeightDp = heightDp - barHeightDp;

                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            availableHeightDp = heightDp - 70;
                            widthDp -= (barHeightDp + 30);
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            availableHeightDp -= 10;
                            widthDp -= 70;
                        }


                        // Any positive room chooses 300x250; only a non-positive width or height
                        // after the subtractions chooses 728x90. Portrait example: a 360x640 dp
                        // layout and a 24 dp status bar give height 640-24-10=606 and width
                        // 360-70=290, so 300x250. A 0x0 layout gives -34 and -70, so 728x90.
                        PAGBannerSize bannerSize = widthDp > 0 && availableHeightDp > 0 ? PAGBannerSize.BANNER_W_300_H_250 : PAGBannerSize.BANNER_W_728_H_90;
                        loadBannerAd(context, activity, bannerSize, layout, context.getResources().getString(R.string.ban_id), adContainer);
                    }
                }));
            } else {
                bannerLoading.set(false);
            }
        } else if (activity != null && activity.getLocalClassName().equals("MainActivity")) {
            // Portrait gets 300x250; landscape and any other orientation value get 728x90. Both
            // use the ban_id unit.
            PAGBannerSize bannerSize = orientation == Configuration.ORIENTATION_PORTRAIT ? PAGBannerSize.BANNER_W_300_H_250 : orientation == Configuration.ORIENTATION_LANDSCAPE ? PAGBannerSize.BANNER_W_728_H_90 : PAGBannerSize.BANNER_W_728_H_90;
            loadBannerAd(context, activity, bannerSize, layout, context.getResources().getString(R.string.ban_id), adContainer);
        } else if (activity != null && activity.getLocalClassName().equals("playedsajzf.AmazemeGenerat")) {
            PAGBannerSize bannerSize;
            String adUnitId;
            // Only portrait uses the pan_ban unit, at 320x50; other orientations use ban_id at
            // 728x90.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                bannerSize = PAGBannerSize.BANNER_W_320_H_50;
                adUnitId = context.getResources().getString(R.string.pan_ban);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bannerSize = PAGBannerSize.BANNER_W_728_H_90;
                adUnitId = context.getResources().getString(R.string.ban_id);
            } else {
                bannerSize = PAGBannerSize.BANNER_W_728_H_90;
                adUnitId = context.getResources().getString(R.string.ban_id);
            }
            loadBannerAd(context, activity, bannerSize, layout, adUnitId, adContainer);
        } else {
            // No banner is requested for other activities or a null activity. The flag taken above
            // is released, and the layout is left as it is.
            bannerLoading.set(false);
        }
    }

    /**
     * Requests one banner of the given size and unit and attaches it to layout on success. An
     * error and a 10 second timeout both count a banner failure and show the web banner.
     */
    private void loadBannerAd(Context context, Activity activity, PAGBannerSize bannerSize, FrameLayout layout, String adUnitId, AdManager adContainer) {
        if (context == null) return;

        // Check the SDK and both ad unit ids before building a request
        if (!BibleApplication.pangleInitStarted || context.getResources().getString(R.string.pan_ban).isEmpty() || context.getResources().getString(R.string.ban_id).isEmpty()) {
            // Fallback: the web banner
            bannerLoading.set(false);
            try { BannerWebLoader.INSTANCE.showBanner(context, activity, layout); } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
            return;
        }

        // Per-call latch: the first of success, error or timeout proceeds, and the others return
        // at once.
        final AtomicBoolean bannerLoaded = new AtomicBoolean(false);

        // Clear the old handler, if any
        if (bannerHandler != null && bannerTimeoutTask != null) {
            bannerHandler.removeCallbacks(bannerTimeoutTask);
        }

        // Any earlier banner timeout was removed just above, so only this request's task is
        // pending.
        bannerHandler = new Handler(Looper.getMainLooper());
        bannerTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (bannerLoaded.compareAndSet(false, true)) {
                    // Timeout: count a failure and release the loading flag
                    bannerLoading.set(false);
                    bannerFailCount++;
                    bannerLastFailTime = System.currentTimeMillis();
                    try { BannerWebLoader.INSTANCE.showBanner(context, activity, layout); } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
                }
            }
        };
        // 10 seconds, shorter than the 15 second native timeout, so a native failure followed by a
        // banner timeout takes at most about 25 seconds before the web banner appears.
        bannerHandler.postDelayed(bannerTimeoutTask, 10_000);

        PAGBannerAd.loadAd(
                adUnitId,
                new PAGBannerRequest(bannerSize),
                new PAGBannerAdLoadListener() {
                    @Override
                    public void onError(int code, String msg) {
                        // An error arriving after the timeout has already shown the web banner is
                        // dropped here.
                        if (!bannerLoaded.compareAndSet(false, true)) return;
                        // Cancel the timeout
                        if (bannerHandler != null && bannerTimeoutTask != null) {
                            bannerHandler.removeCallbacks(bannerTimeoutTask);
                        }
                        bannerLoading.set(false);
                        Analytics.INSTANCE.logAdEvent("banner", "failed", "pangle", 0, msg, null);
                        
                        // Count the failure
                        bannerFailCount++;
                        bannerLastFailTime = System.currentTimeMillis();
                        try { BannerWebLoader.INSTANCE.showBanner(context, activity, layout); } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
                    }

                    @Override
                    public void onAdLoaded(PAGBannerAd pagBannerAd) {
                        if (!bannerLoaded.compareAndSet(false, true)) return;
                        if (bannerHandler != null && bannerTimeoutTask != null) {
                            bannerHandler.removeCallbacks(bannerTimeoutTask);
                        }
                        // Stored before attaching, so the next native or banner load, or release,
                        // can destroy it.
                        setBannerAd(pagBannerAd);
                        bannerLoading.set(false);
                        getBannerAd().setAdInteractionListener(new PAGBannerAdInteractionListener() {
                            @Override
                            public void onAdShowed() {
                                // For banners, adPending is cleared only when the ad is shown,
                                // whereas native loads clear it as soon as the ad loads.
                                BibleApplication.adPending = false;
                            }

                            @Override
                            public void onAdClicked() {
                                Analytics.INSTANCE.logAdEvent("banner", "clicked", "pangle", 0, "", null);
                            }

                            @Override
                            public void onAdDismissed() {
                                Analytics.INSTANCE.logAdEvent("banner", "closed", "pangle", 0, "", null);
                            }
                        });

                        // The layout was cleared when the request started, so the banner view is
                        // added without another removeAllViews.
                        adContainer.setBannerLayout(layout);
                        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                        );
                        // With a finishing activity, the banner is held but not attached, and the
                        // counter is still reset as a success.
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            if (adContainer.getBannerLayout() != null) {
                                adContainer.getBannerLayout().addView(getBannerAd().getBannerView(), adParams);
                            }
                        }
                        // Reset the fail count after a successful load
                        bannerFailCount = 0;
                        bannerLastFailTime = 0;
                    }
                });
    }

    public PAGBannerAd getBannerAd() {
        return bannerAd;
    }

    /**
     * Replaces the reference without destroying the previous banner; every caller here destroys
     * the old one first.
     */
    public void setBannerAd(PAGBannerAd bannerAd) {
        this.bannerAd = bannerAd;
    }

    /**
     * Private, so getInstance is the only way to get a loader.
     */
    private PangleAdLoader() {
    }

    // release() frees the ads and timers when they are no longer needed
    public void release() {
        // Cancel timeout tasks
        if (nativeHandler != null && nativeTimeoutTask != null) {
            // Each handler and task pair is cancelled and cleared only when both fields are set.
            nativeHandler.removeCallbacks(nativeTimeoutTask);
            nativeHandler = null;
            nativeTimeoutTask = null;
        }
        
        if (bannerHandler != null && bannerTimeoutTask != null) {
            bannerHandler.removeCallbacks(bannerTimeoutTask);
            bannerHandler = null;
            bannerTimeoutTask = null;
        }
        
        // Clear ads
        if (getBannerAd() != null) {
            // Errors from destroy are ignored, so the rest of release still runs.
            try {
                getBannerAd().destroy();
            } catch (Exception ignored) {
            }
            setBannerAd(null);
        }
        
        // Reset loading flags
        nativeLoading.set(false);
        // The failure counters and last failure times are kept, so release does not lift an active
        // web-banner fallback.
        bannerLoading.set(false);
    }
}
