/*
 * Handles the exit dialog's yes button. The dialog closes, the host's ads are destroyed, and
 * finishAffinity then finishes this activity together with those below it in the same task.
 */
package contemporary.english.bible;

import android.app.Dialog;
import android.view.View;

class ExitConfirmListener implements View.OnClickListener {
    final ExitBackPressedCallback callback;
    final Dialog dialog;

    ExitConfirmListener(ExitBackPressedCallback callback, Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.isShowing()) dialog.dismiss();
        dialog.cancel();
        MainActivity.getAdManager(callback.host).destroyAds(MainActivity.getHomeActivity(callback.host),
                MainActivity.getInterstitialAdHelper(callback.host), MainActivity.getAdLoader(callback.host),
                MainActivity.getAdManager(callback.host));
        // Ads are destroyed before finishAffinity ends the task's activities.
        callback.host.finishAffinity();
    }
}
