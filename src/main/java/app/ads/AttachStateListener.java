/*
 * Watches the current NativeAdView as it is attached to or removed from a window. A detach while
 * the activity is running is ignored. A detach while the activity is finishing or destroyed calls
 * destroyAds at once, then schedules cleanupIfDetached on the loader's mainHandler 30 s later.
 * Reattaching cancels that pending runnable through the loader's shared detachRunnable.
 */
package app.ads;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAdView;

class AttachStateListener implements View.OnAttachStateChangeListener {
    final NativeAdListener nativeAdListener;

    AttachStateListener(NativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    /**
     * Does nothing when adManager's current ad view is attached again by the time it runs.
     * Otherwise it tears the ads down and releases that view.
     */
    private void cleanupIfDetached(AdManager adContainer, Activity activity, View v, View.OnAttachStateChangeListener self) {
        NativeAdView nativeAdView = adContainer.getNativeAdView();
        if (nativeAdView == null || !nativeAdView.isAttachedToWindow()) {
            nativeAdListener.adMobAdLoader.destroyAds(adContainer, activity);
            adContainer.releaseNativeAdView(activity);
            if (v.isAttachedToWindow()) {
                try { v.removeOnAttachStateChangeListener(self); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (nativeAdListener.adMobAdLoader.detachRunnable != null) {
            nativeAdListener.adMobAdLoader.mainHandler.removeCallbacks(nativeAdListener.adMobAdLoader.detachRunnable);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Ordinary detaches, such as scrolling, while the activity is running keep the ad.
        if (!nativeAdListener.activity.isFinishing() && !nativeAdListener.activity.isDestroyed()) {
            return;
        }

        nativeAdListener.adMobAdLoader.destroyAds(nativeAdListener.adContainer, nativeAdListener.activity);

        // destroyAds has usually nulled detachRunnable already. This removal covers a runnable
        // scheduled after that.
        if (nativeAdListener.adMobAdLoader.detachRunnable != null) {
            nativeAdListener.adMobAdLoader.mainHandler.removeCallbacks(nativeAdListener.adMobAdLoader.detachRunnable);
        }
        AdManager adManager = nativeAdListener.adContainer;
        Activity activity = nativeAdListener.activity;
        AttachStateListener self = this;
        // Release the ad view if it is still detached after 30 s
        nativeAdListener.adMobAdLoader.detachRunnable = () -> self.cleanupIfDetached(adManager , activity, v, self);
        nativeAdListener.adMobAdLoader.mainHandler.postDelayed(nativeAdListener.adMobAdLoader.detachRunnable, 30000);
    }
}
