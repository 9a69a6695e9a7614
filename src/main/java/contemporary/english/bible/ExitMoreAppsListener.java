/*
 * Handles the exit dialog's more-apps button. The dialog closes and the host's ads are destroyed.
 * An analytics event is logged when analytics exists, and the more_apps resource opens as a VIEW
 * intent. finishAffinity then ends the task's activities.
 */
package contemporary.english.bible;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class ExitMoreAppsListener implements View.OnClickListener {
    final ExitBackPressedCallback callback;
    final Dialog dialog;

    ExitMoreAppsListener(ExitBackPressedCallback callback, Dialog dialog) {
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
        if (callback.host.analytics != null)
            callback.host.analytics.logEvent("Exit menu", "Button", "More");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(callback.host.getString(R.string.more_apps)));
        callback.host.adConsentStore.startActivitySafely(callback.host, intent);
        // finishAffinity follows the launch request at once, so the app's activities close as the
        // VIEW target opens.
        callback.host.finishAffinity();
    }
}
