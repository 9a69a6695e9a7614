/*
 * Runs when the exit dialog closes by any route. It cancels the ad runnable that the show listener
 * posted to the host's main handler and clears the slot, so no banner is requested for a closed
 * dialog.
 */
package contemporary.english.bible;

import android.content.DialogInterface;

class ExitDialogDismissListener implements DialogInterface.OnDismissListener {
    final ExitBackPressedCallback callback;

    ExitDialogDismissListener(ExitBackPressedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (MainActivity.getPendingAdRunnable(callback.host) != null) {
            MainActivity.getMainHandler(callback.host).removeCallbacks(MainActivity.getPendingAdRunnable(callback.host));
            MainActivity.setPendingAdRunnable(callback.host, null);
        }
    }
}
