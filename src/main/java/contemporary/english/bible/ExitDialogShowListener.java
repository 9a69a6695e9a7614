/*
 * When the exit dialog appears, decides whether its adLayout_f frame gets an ad. If so, it posts
 * an AdRefreshRunnable to the host's main handler after 100 ms. Any runnable still queued is
 * removed first, so only one waits. The new one is stored in the host, where the dismiss listener
 * and onDestroy can cancel it.
 */
package contemporary.english.bible;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

class ExitDialogShowListener implements DialogInterface.OnShowListener {
    final ExitBackPressedCallback callback;
    final Dialog dialog;

    ExitDialogShowListener(ExitBackPressedCallback callback, Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The exit_ad preference wins; without it, the rate_freq resource is parsed with 1 as the
        // fallback. Only a result of 0 skips the ad.
        int adPref = callback.host.preferences.getInt("exit_ad",
                callback.host.adConsentStore.parseIntOrDefault(callback.host.baseContext.getResources().getString(R.string.rate_freq), 1));
        if (adPref == 0) return;

        // The ad area appears only when ads are on, the banner is enabled and no subscription
        // removed the ads.
        if (callback.host.appUtils.shouldShowAds(callback.host.baseContext) && !MainActivity.isBannerDisabled(callback.host)) {
            if (!MainActivity.isInterstitialFailed(callback.host)) {
                FrameLayout adLayout = dialog.findViewById(R.id.adLayout_f);

                if (adLayout != null) {
                    adLayout.setVisibility(View.VISIBLE);
                    // Stores the orientation at show time in an application-wide static field.
                    BibleApplication.lastOrientation = callback.host.getResources().getConfiguration().orientation;
                    
                    if (MainActivity.getPendingAdRunnable(callback.host) != null) {
                        MainActivity.getMainHandler(callback.host).removeCallbacks(MainActivity.getPendingAdRunnable(callback.host));
                    }

                    MainActivity.setPendingAdRunnable(callback.host, new AdRefreshRunnable(this, adLayout));
                    MainActivity.getMainHandler(callback.host).postDelayed(MainActivity.getPendingAdRunnable(callback.host), 100L);
                }
            }
        }
    }
}
