/*
 * Replaces the home screen's default back action with an exit dialog inflated from custom_exit. A
 * show listener may schedule an ad in the dialog, and a dismiss listener cancels that schedule.
 * Four button listeners each receive this callback so they can reach the host. A back press does
 * nothing while the home activity is unset or finishing.
 */
package contemporary.english.bible;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;

class ExitBackPressedCallback extends OnBackPressedCallback {
    final MainActivity host;

    ExitBackPressedCallback(MainActivity activity, boolean enabled) {
        super(enabled);
        host = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (MainActivity.getHomeActivity(host) == null || MainActivity.getHomeActivity(host).isFinishing()) {
            return;
        }

        Dialog exitDialog = new Dialog(host, R.style.Theme_Dialog);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);
        
        LayoutInflater inflater = LayoutInflater.from(host);
        View view = inflater.inflate(R.layout.custom_exit, null, false);
        exitDialog.setContentView(view);
        
        Button yesButton = exitDialog.findViewById(R.id.yes_button);
        Button moreApps = exitDialog.findViewById(R.id.moreApps);
        Button noButton = exitDialog.findViewById(R.id.no_button);
        ImageView closeButton = exitDialog.findViewById(R.id.close_exit);

        // Listeners are attached before show(), so the show listener fires for this display.
        exitDialog.setOnShowListener(new ExitDialogShowListener(this, exitDialog));
        exitDialog.setOnDismissListener(new ExitDialogDismissListener(this));

        exitDialog.show();

        // All four ids must exist in custom_exit; a missing one yields null and setting its
        // listener throws.
        yesButton.setOnClickListener(new ExitConfirmListener(this, exitDialog));
        moreApps.setOnClickListener(new ExitMoreAppsListener(this, exitDialog));
        noButton.setOnClickListener(new ExitStayListener(this, exitDialog));
        closeButton.setOnClickListener(new ExitCloseListener(this, exitDialog));
    }
}
