/*
 * Loads AdMob native and banner ads into a FrameLayout through one shared instance, and falls back
 * step by step when a source fails. A native request that fails, times out after 15 s or is not
 * ready goes to requestBanner. requestBanner sizes the banner and calls loadBanner, whose failure
 * or 10 s timeout goes to PangleAdLoader.loadNative. More than three failures in a row switch to
 * BannerWebLoader. For each request, the timeout runnable and the SDK callbacks race on one
 * handled flag, and the static fail counters and times are shared by all of them. initAds must
 * finish and set adsInitialized before any AdMob request is sent, and destroyAds tears down
 * whatever is still pending or shown.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.IdIds;
import app.StringIds;
import app.StringResIds;

import app.ads2.AdConsentStore;
import app.ads2.AdPolicy;
import app.ads2.Analytics;

public class AdMobAdLoader {
    /**
     * Kept package-private so NativeAdListener and the native AdListener can cancel the current
     * native timeout. loadNative replaces both the handler and the runnable on each request it
     * starts.
     */
    Handler nativeHandler;
    Runnable nativeTimeoutRunnable;
    private Handler bannerHandler;
    private Runnable bannerTimeoutRunnable;
    /**
     * Becomes true only in the initAds completion callback. Until then, every load method takes
     * its fallback path.
     */
    public static final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    /**
     * Counts native failures since the last success, and is reset to 0 by onAdImpression or
     * NativeAdListener. Once it is above 3, loadNative shows the web banner without contacting
     * AdMob.
     */
    public static int nativeFailCount = 0;
    /**
     * Counts banner failures since the last success. Once it is above 3, requestBanner shows the
     * web banner until 30 s have passed since bannerFailTime.
     */
    public static int bannerFailCount = 0;
    /**
     * Set to the current time on each native failure and zeroed on success, together with
     * nativeFailCount.
     */
    public static long nativeFailTime = 0;
    /**
     * Time of the last banner failure, or 0 after a success; requestBanner measures its 30 s
     * cooldown from it.
     */
    public static long bannerFailTime = 0;

    /**
     * Holds the native ad now on screen, so that NativeAdListener and destroyAds can call
     * destroy() on it. If the ad has already been collected, get() returns null and nothing is
     * destroyed.
     */
    WeakReference<NativeAd> adRef = new WeakReference<>(null);
    /**
     * The listener on the NativeAdView now shown. It is kept here so a later ad or destroyAds can
     * detach it.
     */
    View.OnAttachStateChangeListener attachStateListener;

    private AdMobAdLoader() {
    }

    /**
     * The JVM initializes the holder class only on the first getInstance call, which creates
     * INSTANCE lazily and only once.
     */
    private static abstract class SingletonHolder {
        private static final AdMobAdLoader INSTANCE = new AdMobAdLoader();

        static AdMobAdLoader get() {
            return INSTANCE;
        }
    }

    public static AdMobAdLoader getInstance() {
        return SingletonHolder.get();
    }

    /**
     * Runs AttachStateListener's delayed detach cleanup on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the most recently scheduled detach cleanup is kept. Reattaching the view or calling
     * destroyAds cancels it.
     */
    Runnable detachRunnable;
    /**
     * True while a native request is in flight. Each finishing path sets it back to false, so the
     * next loadNative can start.
     */
    final AtomicBoolean nativeLoading = new AtomicBoolean(false);

    /**
     * activity, adManager and pangleAdLoader are dereferenced without checks, so only context may
     * be null. Every path that gives up on a native ad ends in requestBanner.
     */
    public void loadNative(Context context, Activity activity, FrameLayout bannerLayout, PangleAdLoader pangleAdLoader, AdManager adManager) {
        if (context == null) {
            return;
        }
        // One flag for this request, shared by the timeout, onAdFailedToLoad and NativeAdListener,
        // and only the first of them to set it acts. For example, if the timeout fires at 15 s and
        // the ad arrives at 16 s, onNativeAdLoaded returns and the ad is not shown.
        AtomicBoolean handled = new AtomicBoolean(false);
        // Too many failures: show the web banner instead
        if (!BibleApplication.networkAvailable || nativeFailCount > 3) {
            BannerWebLoader.INSTANCE.showBanner(context, activity, bannerLayout);
            return;
        }
        // This unit id is used here only for the empty check. The AdLoader below picks its own
        // unit by activity and display mode.
        String adId = activity.getLocalClassName().equals("playedsajzf.BurdensJudge")
                ? context.getResources().getString(StringResIds.native_ad_unit_id_main)
                : context.getResources().getString(StringResIds.native_ad_unit_id_secondary);

        // Not being ready counts as a native failure. Any earlier timeout is cancelled so it
        // cannot also fall back to the banner.
        if (!BibleApplication.hasTitleFlag || adId.isEmpty() || !adsInitialized.get()) {
            nativeLoading.set(false);
            if (nativeHandler != null && nativeTimeoutRunnable != null) {
                nativeHandler.removeCallbacks(nativeTimeoutRunnable);
            }
            nativeFailCount++;
            nativeFailTime = System.currentTimeMillis();
            try {
                requestBanner(context, activity, bannerLayout, pangleAdLoader, adManager);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // When a native request is already running, this call does nothing.
        if (nativeLoading.compareAndSet(false, true)) {
            if (nativeHandler != null && nativeTimeoutRunnable != null) {
                nativeHandler.removeCallbacks(nativeTimeoutRunnable);
            }
            // A fresh handler and timeout for each request. The previous timeout was removed just
            // above, so two timeouts are never pending at once.
            nativeHandler = new Handler(Looper.getMainLooper());
            nativeTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!handled.compareAndSet(false, true)) return;
                    nativeLoading.set(false);
                    Analytics.INSTANCE.logAdEvent("native", "timeout", "admob", 0, "Timeout 15s", null);
                    nativeFailCount++;
                    nativeFailTime = System.currentTimeMillis();
                    // A timeout clears nativeAdAllowed, as a load failure does, and only an
                    // impression sets it again.
                    BibleApplication.nativeAdAllowed = false;

                    requestBanner(context, activity, bannerLayout, pangleAdLoader, adManager);
                }
            };

            // 15000 ms is the native timeout. If no callback claims handled by then, the runnable
            // counts a failure and requests the banner.
            nativeHandler.postDelayed(nativeTimeoutRunnable, 15000);

            // AdMob is asked for a native ad only when getNativeStartType returns 1; any other
            // count goes directly to the banner path.
            if (adManager.getNativeStartType(context) == 1) {
                // The container must be attached and visible and the activity still running.
                // Otherwise the else branch below only clears the state.
                if (bannerLayout != null && bannerLayout.isAttachedToWindow() && bannerLayout.getVisibility() == View.VISIBLE && !activity.isFinishing()) {
                    boolean mediaEnabled = true;
                    AdLoader.Builder builder;
                    // AmazemeGenerat, and MainActivity when homeDisplayMode is 2, use the secondary unit
                    // and bind no media view.
                    if (activity.getLocalClassName().equals("playedsajzf.AmazemeGenerat") || (activity.getLocalClassName().equals("MainActivity") && BibleApplication.homeDisplayMode == 2)) {
                        builder = new AdLoader.Builder(activity, context.getResources().getString(StringResIds.native_ad_unit_id_secondary));
                        mediaEnabled = false;
                    } else
                        builder = new AdLoader.Builder(activity, context.getResources().getString(StringResIds.native_ad_unit_id_main));
                    // NativeAdListener gets the same handled flag, so a loaded ad and this
                    // request's timeout cannot both act.
                    builder.forNativeAd(new NativeAdListener(this, handled, activity, bannerLayout, adManager, mediaEnabled));
                    // Video ads start muted.
                    VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                    builder.withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).build());
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    AdListener adListener = new AdListener() {

                        @Override
                        public void onAdClicked() {
                            Analytics.INSTANCE.logAdEvent("native", "clicked", "admob", 0, "", null);
                        }

                        @Override
                        public void onAdClosed() {
                            Analytics.INSTANCE.logAdEvent("native", "closed", "admob", 0, "", null);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Returns when the timeout has already claimed this request, so the
                            // banner is not requested twice.
                            if (!handled.compareAndSet(false, true)) return;
                            if (nativeHandler != null && nativeTimeoutRunnable != null) {
                                nativeHandler.removeCallbacks(nativeTimeoutRunnable);
                            }
                            nativeLoading.set(false);
                            Analytics.INSTANCE.logAdEvent("native", "failed", "admob", loadAdError.getCode(), loadAdError.getMessage(), null);
                            nativeFailCount++;
                            nativeFailTime = System.currentTimeMillis();

                            BibleApplication.nativeAdAllowed = false;
                            requestBanner(context, activity, bannerLayout, pangleAdLoader, adManager);

                        }

                        @Override
                        public void onAdImpression() {
                            // Only an impression, not a load, sets nativeAdAllowed back to true
                            // and clears bannerAdPending.
                            nativeFailCount = 0;
                            nativeFailTime = 0;
                            BibleApplication.nativeAdAllowed = true;
                            BibleApplication.bannerAdPending = false;
                        }
                    };

                    // The ad listener is attached to the builder before build(), so it covers this
                    // load.
                    builder.withAdListener(adListener).build().loadAd(adRequestBuilder.build());
                } else {
                    // An unusable container ends the attempt with no banner fallback and no
                    // failure counted.
                    nativeLoading.set(false);
                    if (nativeHandler != null && nativeTimeoutRunnable != null) {
                        nativeHandler.removeCallbacks(nativeTimeoutRunnable);
                    }
                }
            } else {
                // Any native start type other than 1 skips AdMob native ads for this call and goes
                // straight to the banner.
                nativeLoading.set(false);
                if (nativeHandler != null && nativeTimeoutRunnable != null) {
                    nativeHandler.removeCallbacks(nativeTimeoutRunnable);
                }
                requestBanner(context, activity, bannerLayout, pangleAdLoader, adManager);
            }
        }
    }

    /**
     * Returns without binding when either argument is null. The media view is bound only when
     * mediaEnabled is true and dailyAdHeightDp exceeds 250; the text, icon and button views are always
     * registered first.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean mediaEnabled) {
        if (nativeAd == null || adView == null) {
            return;
        }

        if (mediaEnabled) {
            if (BibleApplication.dailyAdHeightDp > 250) {
                MediaView mediaView = adView.findViewById(IdIds.ad_media);
                if (mediaView != null) {
                    adView.setMediaView(mediaView);
                }

                if (nativeAd.getMediaContent() != null) {
                    if (mediaView != null) {
                        mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                        mediaView.setMediaContent(nativeAd.getMediaContent());
                    }
                } else {
                    // With no media content, the media view is hidden so it leaves no empty space.
                    if (mediaView != null) {
                        mediaView.setVisibility(View.GONE);
                    }
                }
            }
        }
        adView.setHeadlineView(adView.findViewById(IdIds.ad_headline));
        adView.setBodyView(adView.findViewById(IdIds.ad_body));
        adView.setCallToActionView(adView.findViewById(IdIds.ad_call_to_action));
        adView.setIconView(adView.findViewById(IdIds.ad_app_icon));

        ImageView iconView = (ImageView) adView.getIconView();
        if (iconView != null) {
            // Without getIcon(), the first entry of getImages() supplies the icon. The icon is
            // hidden when neither yields a drawable.
            if (nativeAd.getIcon() == null) {
                // The code calls isEmpty() on this list with no null check, so getImages() must
                // not return null here.
                List<NativeAd.Image> images = nativeAd.getImages();
                if (images.isEmpty() || images.get(0) == null) {
                    iconView.setVisibility(View.GONE);
                } else {
                    Drawable icon = images.get(0).getDrawable();
                    if (icon != null) {
                        iconView.setImageDrawable(icon);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                }
            } else {
                Drawable icon = nativeAd.getIcon().getDrawable();
                if (icon != null) {
                    iconView.setImageDrawable(icon);
                    // A shown icon is made visible explicitly through the view adView holds.
                    adView.getIconView().setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        }
        TextView headlineView = (TextView) adView.getHeadlineView();
        String headline = nativeAd.getHeadline();
        if (headlineView != null && headline != null) {
            headlineView.setText(headline);
        }

        TextView bodyView = (TextView) adView.getBodyView();
        String body = nativeAd.getBody();
        String advertiser = nativeAd.getAdvertiser();
        // The body view takes the first non-empty of body, advertiser and headline. For example,
        // if body is "" and advertiser is "Acme", it shows "Acme". If all three are missing, it
        // keeps its layout text.
        if (bodyView != null) {
            bodyView.setVisibility(View.VISIBLE);
            if (body != null && !body.isEmpty()) {
                bodyView.setText(body);
            } else if (advertiser != null && !advertiser.isEmpty()) {
                bodyView.setText(advertiser);
            } else if (headline != null) {
                bodyView.setText(headline);
            }
        }

        Button ctaButton = (Button) adView.getCallToActionView();
        String cta = nativeAd.getCallToAction();
        // The default call-to-action text comes from the app context. When that context is null
        // and the ad has no text, the button keeps its layout text.
        Context ctx = BibleApplication.getAppContext();
        if (ctaButton != null) {
            ctaButton.setVisibility(View.VISIBLE);
            if (cta != null && !cta.isEmpty()) {
                ctaButton.setText(cta);
            } else if (ctx != null) {
                ctaButton.setText(ctx.getResources().getString(StringResIds.ad_default_call_to_action));
            }
        }
        // setNativeAd runs last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * True while a banner request is in flight, from requestBanner through loadBanner's callbacks.
     * Each early return clears it.
     */
    final AtomicBoolean bannerLoading = new AtomicBoolean(false);

    public void requestBanner(Context context, Activity activity, FrameLayout bannerLayout, PangleAdLoader pangleAdLoader, AdManager adManager) {
        if (context == null) return;
        // Too many failures: show the web banner, allowing retries again after 30 s
        if (!BibleApplication.networkAvailable || bannerFailCount > 3) {
            // The reset does not change this call, which still shows the web banner. For example,
            // with 4 failures and the last at time t, a call at t+31000 zeroes both values and the
            // next call tries AdMob again.
            if (System.currentTimeMillis() - bannerFailTime > 30000) {
                bannerFailCount = 0;
                bannerFailTime = 0;
            }
            // Cleared here so this early return cannot leave later banner requests blocked.
            bannerLoading.set(false);
            BannerWebLoader.INSTANCE.showBanner(context, activity, bannerLayout);
            return;
        }
        String adId = activity.getLocalClassName().equals("playedsajzf.BurdensJudge")
                ? context.getResources().getString(StringResIds.banner_ad_unit_id_main)
                : context.getResources().getString(StringResIds.banner_ad_unit_id_secondary);

        // Not being ready goes straight to Pangle, and unlike the native path it does not count a
        // failure.
        if (!BibleApplication.hasTitleFlag || adId.isEmpty() || !adsInitialized.get()) {
            bannerLoading.set(false);
            pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
            return;
        }
        // When a banner request is already in flight, this call does nothing.
        if (bannerLoading.compareAndSet(false, true)) {
            // The container is registered with adManager first, so the clear below and later
            // callbacks all use this layout.
            adManager.setBannerLayout(bannerLayout);

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                ViewGroup container = adManager.getBannerLayout();
                if (container != null) {
                    container.removeAllViews();
                }
            }
            // Orientation is read now and then used inside the posted runnable.
            int currentOrientation = context.getResources().getConfiguration().orientation;

            if (activity.getLocalClassName().equals("playedsajzf.BurdensJudge")) {
                if (adManager.getBannerLayout() != null) {
                    // Size the banner from the laid-out container, in dp
                    adManager.getBannerLayout().post(adManager.setHideRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // 200 x 300 dp are used only when adManager no longer has a container
                            // when the runnable runs.
                            int heightDp = 200;
                            if (adManager.getBannerLayout() != null) {
                                heightDp = AdConsentStore.INSTANCE.pxToDp(context, adManager.getBannerLayout().getHeight());
                            }
                            int widthDp = 300;
                            if (adManager.getBannerLayout() != null) {
                                widthDp = AdConsentStore.INSTANCE.pxToDp(context, adManager.getBannerLayout().getWidth());
                            }
                            AdConsentStore consentStore = AdConsentStore.INSTANCE;
                            int barHeightDp = consentStore.pxToDp(context, consentStore.getStatusBarHeight(context));
                            // Portrait example: a container 400 dp high and 360 dp wide, with a 24
                            // dp status bar, gives height 400-24-10=366 and width 360-70=290.
                            // Landscape example: 360 x 800 dp gives height 360-70=290 and width
                            // 800-24-30=746.
                            int adHeight = heightDp - barHeightDp;
                            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                adHeight = heightDp - 70;
                                widthDp -= barHeightDp + 30;
                            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                adHeight -= 10;
                                widthDp -= 70;
                            }

                            // Falls back to FULL_WIDTH by AUTO_HEIGHT when either computed
                            // dimension is zero or negative.
                            AdSize adSize = (widthDp > 0 && adHeight > 0) ? new AdSize(widthDp, adHeight) : new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
                            loadBanner(context, activity, adSize, bannerLayout, adId, pangleAdLoader, adManager);
                        }
                    }));
                } else bannerLoading.set(false);
            } else if (activity.getLocalClassName().equals("MainActivity")) {
                // MainActivity uses fixed sizes: a medium rectangle in portrait and a leaderboard
                // in landscape. Any other orientation value uses BANNER.
                AdSize adSize = currentOrientation == Configuration.ORIENTATION_PORTRAIT ? AdSize.MEDIUM_RECTANGLE : (currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? AdSize.LEADERBOARD : AdSize.BANNER);
                loadBanner(context, activity, adSize, bannerLayout, adId, pangleAdLoader, adManager);
            } else if (activity.getLocalClassName().equals("playedsajzf.AmazemeGenerat")) {
                // In portrait the banner is full width with automatic height. In landscape
                // adManager chooses the size.
                AdSize adSize = currentOrientation == Configuration.ORIENTATION_PORTRAIT ? new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT) : (currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? adManager.getAdSize(context, activity) : AdSize.BANNER);
                loadBanner(context, activity, adSize, bannerLayout, adId, pangleAdLoader, adManager);
            } else {
                // Any other activity gets no banner, and the flag is released so later calls are
                // not blocked.
                bannerLoading.set(false);
            }
        }
    }

    private void loadBanner(Context context, Activity activity, AdSize adSize, FrameLayout bannerLayout, String adId, PangleAdLoader pangleAdLoader, AdManager adManager) {
        if (context == null) {
            return;
        }
        // A container that is not in a window or not shown ends the request with no fallback.
        if (bannerLayout == null || bannerLayout.getWindowToken() == null || !bannerLayout.isShown()) {
            bannerLoading.set(false);
            return;
        }
        // Unlike the timeout and failure paths, this Pangle fallback does not count a banner
        // failure.
        if (!BibleApplication.hasTitleFlag || !BibleApplication.networkAvailable || adId.isEmpty()) {
            bannerLoading.set(false);
            try {
                pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        if (bannerHandler != null && bannerTimeoutRunnable != null) {
            bannerHandler.removeCallbacks(bannerTimeoutRunnable);
        }
        bannerHandler = new Handler(Looper.getMainLooper());
        // One flag per banner request, raced by the 10 s timeout, onAdFailedToLoad and onAdLoaded.
        // Only the first to set it acts.
        AtomicBoolean handled = new AtomicBoolean(false);
        bannerTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!handled.compareAndSet(false, true)) return;
                bannerLoading.set(false);
                bannerFailCount++;
                bannerFailTime = System.currentTimeMillis();
                try {
                    pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        // After 10000 ms with no result, the timeout counts a failure and hands the container to
        // Pangle.
        bannerHandler.postDelayed(bannerTimeoutRunnable, 10000);

        // Each load creates a new AdView and stores it in adManager, replacing the previous one
        // there.
        adManager.setBannerAd(new AdView(activity));
        adManager.getBannerAd().setAdSize(adSize);
        adManager.getBannerAd().setAdUnitId(adId);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adManager.setBannerLayout(bannerLayout);

        if (activity.getLocalClassName().equals("MainActivity") || activity.getLocalClassName().equals("playedsajzf.BurdensJudge")) {
            // Only MainActivity and BurdensJudge give the container the banner background color.
            adManager.getBannerLayout().setBackgroundColor(activity.getColor(StringIds.banner_background));
        }
        adManager.getBannerAd().loadAd(adRequestBuilder.build());

        adManager.getBannerAd().setAdListener(new AdListener() {

            @Override
            public void onAdClicked() {
                Analytics.INSTANCE.logAdEvent("banner", "clicked", "admob", 0, "", null);
            }

            @Override
            public void onAdClosed() {
                Analytics.INSTANCE.logAdEvent("banner", "closed", "admob", 0, "", null);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // The first of the timeout, this failure and onAdLoaded claims the request.
                if (!handled.compareAndSet(false, true)) return;
                if (bannerHandler != null) {
                    bannerHandler.removeCallbacks(bannerTimeoutRunnable);
                }
                bannerLoading.set(false);
                adManager.setBannerLayout(bannerLayout);

                // The AdView is removed from the container only while the activity is still
                // running.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (adManager.getBannerAd() != null) {
                        adManager.getBannerLayout().removeView(adManager.getBannerAd());
                    }
                }

                Analytics.INSTANCE.logAdEvent("banner", "failed", "admob", loadAdError.getCode(), loadAdError.getMessage(), null);
                bannerFailCount++;
                bannerFailTime = System.currentTimeMillis();
                // A failure clears bannerAdAllowed, and onAdImpression sets it again.
                BibleApplication.bannerAdAllowed = false;
                try {
                    pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onAdImpression() {
                // The failure counters are zeroed both here and in onAdLoaded. Only an impression
                // sets bannerAdAllowed and clears bannerAdPending.
                bannerFailCount = 0;
                bannerFailTime = 0;
                BibleApplication.nativeAdAllowed = true;
                BibleApplication.bannerAdAllowed = true;
                BibleApplication.bannerAdPending = false;
            }

            // The banner is added to the container only here, after onAdLoaded wins the handled
            // flag. The container is filled in both directions and centered.
            @Override
            public void onAdLoaded() {
                if (!handled.compareAndSet(false, true)) return;
                if (bannerHandler != null) {
                    bannerHandler.removeCallbacks(bannerTimeoutRunnable);
                }
                bannerLoading.set(false);
                adManager.setBannerLayout(bannerLayout);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    adManager.getBannerLayout().addView(adManager.getBannerAd(), layoutParams);
                }
                // A loaded banner also sets nativeAdAllowed back to true, before any impression
                // happens.
                BibleApplication.nativeAdAllowed = true;

                bannerFailCount = 0;
                bannerFailTime = 0;
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * context falls back to the app context; adUnitId must be non-null. When ads are not ready,
     * stateFlagQ is set or adUnitId is empty, PangleAdLoader.preloadInterstitial runs instead.
     */
    public void loadInterstitial(Context context, String adUnitId, PangleAdLoader pangleAdLoader) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;
        if (!BibleApplication.hasTitleFlag || !adsInitialized.get() || BibleApplication.stateFlagQ || adUnitId.isEmpty()) {
            PangleAdLoader.preloadInterstitial(context);
            return;
        }
        // AdPolicy receives the application context rather than the context passed in.
        AdPolicy.loadAd(context.getApplicationContext(), adUnitId);
    }

    /**
     * Calls MobileAds.initialize only when hasTitleFlag is set, the network is up and
     * adsInitialized is still false. Because the flag is set only in the completion callback,
     * calls made before it completes pass this check again.
     */
    public void initAds(Context context) {
        if (context == null)
            context = BibleApplication.getAppContext();
        if (context != null && BibleApplication.hasTitleFlag && !adsInitialized.get() && AppUtils.INSTANCE.isNetworkAvailable(context)) {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {
                    adsInitialized.set(true);
                }
            });
        }
    }

    /**
     * Cancels both timeouts and the pending detach cleanup, unhooks the listener and calls
     * destroy() on the held ad. It ends by clearing both loading flags so the next load can start.
     * Handlers and runnables are nulled, so repeat calls skip those steps.
     */
    public void destroyAds(AdManager adManager, Activity activity) {
        if (nativeHandler != null && nativeTimeoutRunnable != null) {
            nativeHandler.removeCallbacks(nativeTimeoutRunnable);
            nativeHandler = null; nativeTimeoutRunnable = null;
        }
        if (bannerHandler != null && bannerTimeoutRunnable != null) {
            bannerHandler.removeCallbacks(bannerTimeoutRunnable);
            bannerHandler = null; bannerTimeoutRunnable = null;
        }
        if (detachRunnable != null) {
            mainHandler.removeCallbacks(detachRunnable);
            detachRunnable = null;
        }
        NativeAdView nativeAdView = adManager.getNativeAdView();
        if (nativeAdView != null && attachStateListener != null) {
            try {
                nativeAdView.removeOnAttachStateChangeListener(attachStateListener);
            } catch (Exception ignored) {
            }
        }
        attachStateListener = null;
        // The reference is weak, so an ad already collected is skipped here. clear() then leaves
        // nothing for a later call to destroy.
        NativeAd currentAd = adRef.get();
        if (currentAd != null) {
            currentAd.destroy();
        }
        adRef.clear();

        if (adManager.getNativeAdView() != null) {
            adManager.releaseNativeAdView(activity);
        }
        // When the container's first child is still a NativeAdView, views are removed only while
        // the activity is running, but stateFlagG0 is set either way.
        if (adManager.getBannerLayout() != null && adManager.getBannerLayout().getChildAt(0) instanceof NativeAdView) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                adManager.getBannerLayout().removeAllViews();
            }
            BibleApplication.stateFlagG0 = true;
        }
        nativeLoading.set(false);
        bannerLoading.set(false);
    }
}
