/*
 * Posted by the exit dialog's show listener, it fills the dialog's ad frame by handing the host's
 * ad helpers to showBannerAd. Both exit paths clear the host's pending-runnable slot, so the
 * dismiss listener and onDestroy find nothing stale to cancel.
 */
package contemporary.english.bible;

import app.ads.InterstitialAdManager;

import android.widget.FrameLayout;

class AdRefreshRunnable implements Runnable {
    final ExitDialogShowListener showListener;
    final FrameLayout layout;

    AdRefreshRunnable(ExitDialogShowListener showListener, FrameLayout layout) {
        this.showListener = showListener;
        this.layout = layout;
    }

    @Override
    public void run() {
        MainActivity host = showListener.callback.host;
        // The dialog may have closed, or the activity may have started finishing, during the 100
        // ms delay; in either case no ad is requested.
        if (!showListener.dialog.isShowing() || host.isFinishing()) {
            MainActivity.setPendingAdRunnable(host, null);
            return;
        }

        InterstitialAdManager nativeAdManager = MainActivity.getNativeAdHelper(host);
        nativeAdManager.showBannerAd(
                host,
                host,
                false,
                layout,
                MainActivity.getAdManager(host),
                MainActivity.getInterstitialAdHelper(host),
                MainActivity.getAdLoader(host)
        );
        MainActivity.setPendingAdRunnable(host, null);
    }
}
