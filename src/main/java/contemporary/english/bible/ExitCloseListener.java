/*
 * Handles the exit dialog's close icon. Ads are destroyed through the host's AdManager, which is
 * given the home activity and all three ad helpers, and the dialog is dismissed while the app
 * stays open.
 */
package contemporary.english.bible;

import android.app.Dialog;
import android.view.View;

class ExitCloseListener implements View.OnClickListener {
    final ExitBackPressedCallback callback;
    final Dialog dialog;

    ExitCloseListener(ExitBackPressedCallback callback, Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        MainActivity.getAdManager(callback.host).destroyAds(MainActivity.getHomeActivity(callback.host),
                MainActivity.getInterstitialAdHelper(callback.host), MainActivity.getAdLoader(callback.host),
                MainActivity.getAdManager(callback.host));
        if (dialog.isShowing()) dialog.dismiss();
    }
}
