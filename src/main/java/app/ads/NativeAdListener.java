/*
 * Receives the native ad for one loadNative request. If this ad claims the shared handled flag
 * first, it cancels the loader's 15 s timeout and clears nativeLoading. It destroys the ad when
 * the activity or container can no longer show it. Otherwise it destroys the previous ad, inflates
 * a fresh NativeAdView from adManager's layout, moves the attach listener onto that view, fills it
 * through populateNativeAdView and swaps it into the container. Finally it zeroes the native
 * failure counters.
 */
package app.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

// Places a loaded native ad into the banner container
class NativeAdListener implements NativeAd.OnNativeAdLoadedListener {
    final AdMobAdLoader adMobAdLoader;
    /**
     * The same flag instance as the request's timeout and onAdFailedToLoad. Losing the race makes
     * onNativeAdLoaded return.
     */
    final AtomicBoolean handled;
    final  Activity activity;
    final FrameLayout layout;
    final AdManager adContainer;
    /**
     * False for AmazemeGenerat, and for MainActivity in home display mode 2. Then
     * populateNativeAdView binds no media view.
     */
    final boolean mediaEnabled;

    NativeAdListener(AdMobAdLoader adMobAdLoader,
                     AtomicBoolean handled,
                     Activity activity,
                     FrameLayout layout,
                     AdManager adContainer,
                     boolean mediaEnabled) {
        this.adMobAdLoader = adMobAdLoader;
        this.handled = handled;
        this.activity =activity;
        this.layout = layout;
        this.adContainer = adContainer;
        this.mediaEnabled = mediaEnabled;
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        if (!handled.compareAndSet(false, true)) return;

        if (adMobAdLoader.nativeHandler != null && adMobAdLoader.nativeTimeoutRunnable != null) {
            adMobAdLoader.nativeHandler.removeCallbacks(adMobAdLoader.nativeTimeoutRunnable);
        }
        adMobAdLoader.nativeLoading.set(false);

        // An activity that is ending or recreating gets no ad; destroy() is called on it instead.
        if (activity.isDestroyed() || activity.isFinishing() || activity.isChangingConfigurations()) {
            nativeAd.destroy();
            return;
        }

        // A container with no window drops the ad without counting a failure or requesting a
        // banner.
        if (layout.getWindowToken() == null || !layout.isAttachedToWindow()) {
            nativeAd.destroy();
            return;
        }

        // destroy() is called on the previous ad before the reference moves, so only one ad is held
        // at a time.
        NativeAd previous = adMobAdLoader.adRef.get();
        if (previous != null) previous.destroy();
        adMobAdLoader.adRef = new WeakReference<>(nativeAd);

        // Inflated with no parent. Its layout params are set when it is added to the container
        // below.
        NativeAdView newNativeAdView = (NativeAdView) activity.getLayoutInflater().inflate(adContainer.getNativeAdLayout(), null);
        // The listener is removed from the old view only while that view is attached, so it stops
        // reacting to its own detach.
        if (adMobAdLoader.attachStateListener != null && adContainer.getNativeAdView() != null) {
            View oldView = adContainer.getNativeAdView();
            if (oldView.isAttachedToWindow()) {
                try { oldView.removeOnAttachStateChangeListener(adMobAdLoader.attachStateListener); } catch (Exception ignored) {}
            }
        }
        adMobAdLoader.attachStateListener =new AttachStateListener(this);
        newNativeAdView.addOnAttachStateChangeListener(adMobAdLoader.attachStateListener);

        adContainer.setNativeAdView(newNativeAdView);
        adMobAdLoader.populateNativeAdView(nativeAd, adContainer.getNativeAdView(), mediaEnabled);
        adContainer.setBannerLayout(layout);

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ViewGroup container = adContainer.getBannerLayout();
            if (container != null) {
                // Any banner or earlier native view is removed so that the new ad is the
                // container's only child.
                container.removeAllViews();
                container.addView(newNativeAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
        }
        AdMobAdLoader.nativeFailCount = 0;
        AdMobAdLoader.nativeFailTime = 0;
    }
}
