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
    /**
     * The activity, layout and container captured when the request was built; AttachStateListener
     * reads them through this object.
     */
    final AdMobAdLoader adManager;
    final AtomicBoolean handled;
    final  Activity activity;
    final FrameLayout layout;
    final AdManager adContainer;
    final boolean mediaEnabled;

    NativeAdListener(AdMobAdLoader manager,
                     AtomicBoolean handled,
                     Activity activity,
                     FrameLayout layout,
                     AdManager adContainer,
                     boolean mediaEnabled) {
        this.adManager = manager;
        this.handled = handled;
        this.activity =activity;
        this.layout = layout;
        this.adContainer = adContainer;
        this.mediaEnabled = mediaEnabled;
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        // An ad that arrives after the timeout or failure claimed the request is ignored.
        if (!handled.compareAndSet(false, true)) return;

        // Cancel the timeout so no fallback banner replaces this ad.
        if (adManager.nativeHandler != null && adManager.nativeTimeoutRunnable != null) {
            adManager.nativeHandler.removeCallbacks(adManager.nativeTimeoutRunnable);
        }
        adManager.nativeLoading.set(false);

        // An activity that is ending or recreating gets no ad; a() is called on it instead.
        if (activity.isDestroyed() || activity.isFinishing() || activity.isChangingConfigurations()) {
            nativeAd.destroy();
            return;
        }

        if (layout.getWindowToken() == null || !layout.isAttachedToWindow()) {
            nativeAd.destroy();
            return;
        }

        // a() is called on the previous ad before the reference moves, so only one ad is held at a
        // time.
        NativeAd previous = adManager.adRef.get();
        if (previous != null) previous.destroy();
        adManager.adRef = new WeakReference<>(nativeAd);

        // Inflated without a parent; layout params are supplied when it is added below.
        NativeAdView newNativeAdView = (NativeAdView) activity.getLayoutInflater().inflate(adContainer.getNativeAdLayout(), null);
        if (adManager.attachStateListener != null && adContainer.getNativeAdView() != null) {
            View oldView = adContainer.getNativeAdView();
            if (oldView.isAttachedToWindow()) {
                try { oldView.removeOnAttachStateChangeListener(adManager.attachStateListener); } catch (Exception ignored) {}
            }
        }
        // A new listener per ad, so the later cleanup targets this ad's activity and container.
        adManager.attachStateListener =new AttachStateListener(this);
        newNativeAdView.addOnAttachStateChangeListener(adManager.attachStateListener);

        // Must precede populateNativeAdView, which reads the view back through getNativeAdView.
        adContainer.setNativeAdView(newNativeAdView);
        adManager.populateNativeAdView(nativeAd, adContainer.getNativeAdView(), mediaEnabled);
        adContainer.setBannerLayout(layout);

        // The container is emptied first so it holds only the new ad view.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ViewGroup container = adContainer.getBannerLayout();
            if (container != null) {
                container.removeAllViews();
                container.addView(newNativeAdView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            }
        }
        AdMobAdLoader.nativeFailCount = 0;
        AdMobAdLoader.nativeLoadTime = 0;
    }
}
