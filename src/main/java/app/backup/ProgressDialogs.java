/*
 * Shows the download progress dialog and a confirmation dialog that either deletes an installed
 * version or cancels a running download. showProgressDialog builds the progress dialog from the
 * saved version's info fields and starts updateProgress. updateProgress polls
 * BibleApplication.downloadProgress once a second on the main looper and switches the dialog to a
 * complete or timed-out state. progressTask and remainingSeconds are shared by showProgressDialog,
 * updateProgress and cancelProgress, and showProgressDialog resets the budget before polling
 * begins. CleanupTask passes a path to NotificationHelper.cleanupBackup through BackgroundTask.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.AnimIds;
import app.ColorIds;
import app.IdIds;
import app.StringIds;
import app.StringResIds;
import app.ads.RatingManager;
import app.ads2.AdConsentStore;
import app.ads2.BackgroundTask;
import androidx.core.content.ContextCompat;
import app.notify.NotificationHelper;
import app.settings.SettingsFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import java.io.File;
import java.util.Locale;

public enum ProgressDialogs {
	INSTANCE;
	private final MainHandler handler = new MainHandler();
	/**
	 * The pending poll. Each poll replaces this field before posting, so removeCallbacks on it
	 * stops the chain; the dismiss listener, cancelProgress and both final states use it that way.
	 */
	private Runnable progressTask;

	private int remainingSeconds = 300;  // Starts at five minutes, in seconds

	/**
	 * Runs NotificationHelper.cleanupBackup for the stored path in doInBackground and calls
	 * shutdown when done. An exception from the cleanup is recorded rather than thrown.
	 */
	private static class CleanupTask extends BackgroundTask {
		private final String path;
		CleanupTask(String path) { this.path = path; }

		@Override
		protected Object doInBackground(Object param) {
			return cleanupInBackground((Void) param);
		}

		@Override
		protected void onPostExecute(Object result) {
			onCleanupDone((Void) result);
		}

		protected Void cleanupInBackground(Void param) {
			try {
				NotificationHelper.INSTANCE.cleanupBackup(BibleApplication.getAppContext(), path);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			return null;
		}

		protected void onCleanupDone(Void result) {
			shutdown();
		}
	}

	/**
	 * Posts polls to the main looper, so progress views are updated on the UI thread.
	 */
	private static class MainHandler extends Handler {
		public MainHandler() {
			super(Looper.getMainLooper());
		}
	}

	/**
	 * Builds a cancelable confirmation dialog with the No button hidden. Type TwentChange deletes
	 * the installed files of versionName and reloads the Bible. Any other type, such as the empty
	 * string the stop button passes, cancels the download and deletes its zip. Either way, Yes
	 * ends with cancelProgress(activity, null), which stops the polls but dismisses no dialog.
	 */
	public void showConfirmDialog(final Context context,
	                              final AppCompatActivity activity,
	                              final String type,
	                              final String versionName) {
		if (context == null || activity == null) return;

		final AdConsentStore store = AdConsentStore.INSTANCE;

		final Dialog dialog = new Dialog(context, ColorIds.dialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);

		final LinearLayout layout = (LinearLayout)
				LayoutInflater.from(context).inflate(AnimIds.confirmDialog, null);
		final Button yesBtn   = layout.findViewById(IdIds.yesButton);
		final Button noBtn    = layout.findViewById(IdIds.noButton);
		final Button cancel   = layout.findViewById(IdIds.cancelButton);
		final TextView title  = layout.findViewById(IdIds.titleText);
		final TextView body   = layout.findViewById(IdIds.messageText);
		final ImageView close = layout.findViewById(IdIds.closeImage);

		if (type.equals("TwentChange")) {
			title.setText(context.getResources().getString(StringResIds.deleteVersionTitle));
		} else {
			title.setText(context.getResources().getString(StringResIds.cancelDownloadTitle));
		}
		body.setText(context.getResources().getString(StringResIds.confirmMessage));

		noBtn.setVisibility(View.GONE);
		dialog.setContentView(layout);

		if (!activity.isFinishing()) {
			dialog.show();
		}

		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) dialog.dismiss();
				dialog.cancel();

				if (type.equals("TwentChange")) {
					String dir = BibleApplication.getFilesDirPath();
					// Matches "<package>.<versionName>.", so every file of that version is
					// deleted unless it also contains "extras".
					for (File file : store.getFiles(dir)) {
						// Example with package p and versionName abc: p.abc.realm is deleted,
						// p.abc.extras.realm is kept, and p.abcd.realm is untouched because of the
						// trailing dot.
						if (file.getName().startsWith(context.getPackageName() + "." + versionName + ".") &&
								!file.getName().contains("extras")) {
							file.delete();
						}
					}
					// The reload runs only if the settings fragment instance exists. A failure
					// there is recorded, so the toast still appears.
					try {
						final SettingsFragment sf = SettingsFragment.getInstance();
						if (sf != null) {
							sf.startBibleLoad(context);
						}
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
					// Closes the app-wide AlertDialog held in BibleApplication.dialogRef, but only
					// if it is still referenced and showing.
					if (BibleApplication.dialogRef != null
							&& BibleApplication.dialogRef.get() != null
							&& ((AlertDialog)BibleApplication.dialogRef.get()).isShowing()) {
						((AlertDialog)BibleApplication.dialogRef.get()).dismiss();
					}
					store.showToast(context,
							context.getResources().getString(StringResIds.versionDeleted),
							Toast.LENGTH_LONG, Gravity.CENTER);
				} else {
					// Clears the downloading flag and posts a notification titled with the
					// cancel-download string. It then removes the version's zip through
					// deleteFile.
					BibleApplication.isDownloading = false;
					NotificationHelper notifier = NotificationHelper.INSTANCE;
					notifier.init(context);
					notifier.showMessage(
							context.getResources().getString(StringResIds.cancelDownloadTitle),
							"", 0, context, 0
					);

					store.deleteFile(
							BibleApplication.getFilesDirPath() + context.getPackageName() + "." + versionName,
							"zip"
					);
				}
				cancelProgress(activity, null);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) dialog.dismiss();
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) dialog.dismiss();
			}
		});
	}

	/**
	 * Resets the five-minute budget, finds the AppCompatActivity behind the context, and returns
	 * without a dialog when there is none. The version comes from preferences, or from the
	 * defaultVersion string when preferences are missing. Its info fields fill the rows: field 1
	 * follows the name, field 2 becomes the language locale, and field 4 is shown before MB.
	 */
	public void showProgressDialog(final Context c) {
		if (c == null) return;

		// Sets the time back to its start value
		remainingSeconds = 300;

		final AdConsentStore store = AdConsentStore.INSTANCE;
		SharedPreferences sharedPrefs = store.getPreferences(c);

		// Finds the activity behind the context
		Context ctx = c;
		while (ctx instanceof ContextWrapper && !(ctx instanceof AppCompatActivity)) {
			ctx = ((ContextWrapper) ctx).getBaseContext();
		}
		if (!(ctx instanceof AppCompatActivity)) return;
		final AppCompatActivity activity = (AppCompatActivity) ctx;

		String version;
		if (sharedPrefs != null) {
			version = sharedPrefs.getString(
					"ydzgXrftj",
					c.getResources().getString(StringResIds.defaultVersion)
			);
		} else {
			version = c.getResources().getString(StringResIds.defaultVersion);
		}
		final String versionName = version;

		LinearLayout layout = (LinearLayout)
				LayoutInflater.from(c).inflate(AnimIds.downloadDialog, null);

		ProgressBar progressBar = layout.findViewById(IdIds.progressBar);
		progressBar.setProgress(0);

		final Dialog dialog = new Dialog(c, ColorIds.dialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);

		// Any dismissal, including one from cancelProgress, removes the pending poll, so a closed
		// dialog stops updating.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (progressTask != null) {
					handler.removeCallbacks(progressTask);
				}
			}
		});

		Button okBtn          = layout.findViewById(IdIds.okButton);
		Button stopButton     = layout.findViewById(IdIds.stopButton);
		Button closeButton    = layout.findViewById(IdIds.closeButton);
		ImageView closeIcon   = layout.findViewById(IdIds.closeImage);
		TextView statusText   = layout.findViewById(IdIds.statusText);
		TextView versionText  = layout.findViewById(IdIds.versionText);
		TextView languageText = layout.findViewById(IdIds.languageText);

		Locale uiLocale = new Locale(c.getResources()
				.getConfiguration().locale.getLanguage());
		versionText.setText(version + " - "
				+ store.getVersionInfo(c, version, 1));

		Locale versionLocale = new Locale(store.getVersionInfo(c, version, 2));
		String display = versionLocale.getDisplayLanguage(uiLocale);
		// Upper-cases the first letter of the display name. For example, français becomes
		// Français.
		languageText.setText(display.substring(0, 1).toUpperCase()
				+ display.substring(1)
				+ " - (" + store.getVersionInfo(c, version, 4) + " MB) \u25bc");

		// OK stops polling and closes this dialog before passing the saved version to
		// RatingManager's download dialog.
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelProgress(activity, dialog);
				RatingManager.INSTANCE
						.showDownloadDialog(c, versionName,
								c.getString(StringResIds.downloadTitle));
			}
		});

		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelProgress(activity, dialog);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelProgress(activity, dialog);
			}
		});

		dialog.setContentView(layout);
		// Polling starts only when the dialog is shown; with a finishing activity, no poll is
		// posted.
		if (!activity.isFinishing()) {
			dialog.show();
			updateProgress(c, 1000, okBtn, stopButton, statusText, versionText, progressBar);
		}

		// Stop opens the confirmation with an empty type, which selects the cancel-download
		// branch.
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog(c, activity, "", versionName);
			}
		});
	}

	/**
	 * With budget left, it posts one poll after delay ms. A zero budget shows the timeout state
	 * instead: OK disabled, Stop enabled, the error text shown and the downloading flag cleared.
	 * Example: with 1 second left and progress at 40, the poll drops the budget to 0, and its
	 * recursive call takes the timeout branch at once.
	 */
	public void updateProgress(final Context context,
	                           final int delay,
	                           final Button okButton,
	                           final Button stopButton,
	                           final TextView statusText,
	                           final TextView versionText,
	                           final ProgressBar progressBar) {
		if (context == null) return;

		if (remainingSeconds <= 0) {
			progressBar.setProgress(0);
			okButton.setEnabled(false);
			okButton.setTextColor(ContextCompat.getColor(context, StringIds.disabledText));
			stopButton.setEnabled(true);
			stopButton.setTextColor(ContextCompat.getColor(context, StringIds.enabledText));
			statusText.setText(context.getResources().getString(StringResIds.timeoutMessage));
			versionText.setText(context.getResources().getString(StringResIds.errorMessage));
			BibleApplication.isDownloading = false;
			if (progressTask != null) {
				handler.removeCallbacks(progressTask);
			}
			return;
		}

		progressTask = new Runnable() {
			@Override
			public void run() {
				// While progress is under 100 with budget left, the poll decrements the budget,
				// shows the percentage and posts the next poll. Otherwise it shows the complete
				// state: full bar, OK enabled, Stop disabled and the downloading flag cleared.
				if (BibleApplication.downloadProgress < 100 && remainingSeconds > 0) {
					remainingSeconds--;
					progressBar.setProgress(BibleApplication.downloadProgress);
					String msg = context.getResources().getString(StringResIds.downloading)
							+ " " + BibleApplication.downloadProgress + "%";
					statusText.setText(msg);
					updateProgress(context, 1000, okButton, stopButton,
							statusText, versionText, progressBar);
				} else {
					progressBar.setProgress(100);
					okButton.setEnabled(true);
					okButton.setTextColor(
							ContextCompat.getColor(context, StringIds.enabledText)
					);
					stopButton.setEnabled(false);
					stopButton.setTextColor(
							ContextCompat.getColor(context, StringIds.disabledText)
					);
					statusText.setText(
							context.getResources().getString(StringResIds.downloadComplete)
					);
					versionText.setText(
							context.getResources().getString(StringResIds.downloadCompleteHint)
					);
					BibleApplication.isDownloading = false;
					if (progressTask != null) {
						handler.removeCallbacks(progressTask);
					}
				}
			}
		};

		handler.postDelayed(progressTask, delay);
	}

	/**
	 * Hands path to a new CleanupTask; each call creates its own task.
	 */
	public void startCleanup(String path) {
		new CleanupTask(path).execute();
	}

	/**
	 * Does nothing for a null activity. Otherwise it removes the pending poll and dismisses the
	 * dialog if one is given and showing. A null dialog, as passed from the confirmation, only
	 * stops polling.
	 */
	public void cancelProgress(AppCompatActivity activity, Dialog dialog) {
		if (activity != null) {
			if (progressTask != null) {
				handler.removeCallbacks(progressTask);
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
