/*
 * Shows the app's download or restore dialog and its rating dialog, and routes a rating to either
 * the Play in-app review or the store listing. showDownloadDialog labels a dialog for one language
 * from a local info file or from version info. On confirm it hands off to BackupManager,
 * RealmManager or LanguageDownloader through the activity as a DownloadHost. showRateDialog stores
 * the user's answer in shared preferences under "byieldsBrassNow": 1 for No, and 2 once
 * finishRating runs after Yes or the stars. finishRating then calls requestReview, and both
 * dialogs use the AdConsentStore and Analytics singletons held as fields.
 */
package app.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.AnimIds;
import app.IdIds;
import app.LayoutIds;
import app.StringIds;
import app.StringResIds;
import app.ColorIds;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;
import app.backup.BackupManager;
import androidx.core.content.ContextCompat;
import app.download.LanguageDownloader;
import app.host.DownloadHost;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.database.RealmManager;

import java.io.File;
import java.util.Locale;

public enum RatingManager {
	INSTANCE;

	private final AdConsentStore utils = AdConsentStore.INSTANCE;
	private final Analytics analytics = Analytics.INSTANCE;

	/**
	 * activity must be non-null because its getString is called; context only decides whether
	 * anything happens at all.
	 */
	private void finishRating(Context context, Activity activity, int rate, SharedPreferences preferences) {
		if (context != null) {
			utils.showToast(activity, activity.getString(StringResIds.thanks_for_rating), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			requestReview(context, activity, rate);
			if (preferences != null) {
				preferences.edit().putInt("byieldsBrassNow", 2).apply();
			}
		}
	}

	/**
	 * Only an AppCompatActivity context shows anything; any other context returns silently. mode
	 * must equal the mode_restore or mode_download string, or the hint stays empty and the confirm
	 * button does nothing. The activity must also implement DownloadHost, because the confirm
	 * handler casts it.
	 */
	public void showDownloadDialog(Context context, String language, String mode) {
		if (context == null) {
			return;
		}
		if (context instanceof AppCompatActivity) {
			AppCompatActivity activity = (AppCompatActivity) context;
			SharedPreferences preferences = utils.getPreferences(context);
			Dialog dialog = new Dialog(context, ColorIds.dialog_theme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Cancelable, unlike the rating dialog, so the back key closes it too.
			dialog.setCancelable(true);
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			LinearLayout dialogView = (LinearLayout) layoutInflater.inflate(AnimIds.dialog_download, null);
			Button btnConfirm = dialogView.findViewById(IdIds.btn_confirm);
			Button btnPostpone = dialogView.findViewById(IdIds.btn_postpone);
			Button btnExtra = dialogView.findViewById(IdIds.btn_extra);
			ImageView imgCancel = dialogView.findViewById(IdIds.img_close);
			TextView txtHint = dialogView.findViewById(IdIds.txt_hint);
			TextView txtOtherInfo = dialogView.findViewById(IdIds.txt_info);
			TextView txtLang = dialogView.findViewById(IdIds.txt_language);
			ProgressBar progressBar = dialogView.findViewById(IdIds.progress_bar);
			btnConfirm.setEnabled(true);
			btnConfirm.setTextColor(ContextCompat.getColor(context, StringIds.button_enabled));
			btnExtra.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			String sizeSuffix = "";
			if (mode.equals(context.getString(StringResIds.mode_restore))) {
				txtHint.setText(context.getString(StringResIds.restore_hint));
			} else if (mode.equals(context.getString(StringResIds.mode_download))) {
				// Only the download mode gets a size label, built from the value getVersionInfo
				// returns for 4, then " MB) " and a down arrow.
				sizeSuffix = " - (" + utils.getVersionInfo(context, language, 4) + " MB) " + "\u25BC";
				txtHint.setText(context.getString(StringResIds.download_hint));
			}
			// Only the device's language is kept, so language names below appear in it; for
			// example "de" shows as "German" on an English device.
			Locale deviceLocale = new Locale(context.getResources().getConfiguration().locale.getLanguage());
			String filesDir = BibleApplication.getFilesDirPath();
			Locale lang = null;
			String versionName;
			// Without a local info file, the version name and language code come from
			// getVersionInfo for 1 and 2; otherwise they are read from the file.
			boolean infoFileExists = utils.hasFile(filesDir, context.getPackageName() + "." + language, "txt");
			if (!infoFileExists) {
				versionName = utils.getVersionInfo(context, language, 1);
				txtOtherInfo.setText(language + " - " + versionName);
				lang = new Locale(utils.getVersionInfo(context, language, 2));
			} else {
				// The local info file holds "name|languageCode"
				File file = new File(filesDir + context.getPackageName() + "." + language + ".txt");
				String content = utils.readFile(file);
				// An empty info file ends the method before any dialog is shown.
				if (!content.isEmpty()) {
					String[] texts = content.split("\\|");
					// With a name but no "|", lang stays null and the fallback label is used.
					if (texts.length > 1) {
						lang = new Locale(texts[1].trim().toLowerCase());
					}
					versionName = texts[0].trim();
					txtOtherInfo.setText(language + " - " + versionName);
				} else {
					return;
				}
			}
			// versionName is reused as the fallback label, the first entry of language_names. It is
			// shown only when no locale was found.
			versionName = context.getResources().getStringArray(LayoutIds.language_names)[0];
			// The first letter is upper-cased; for example "de" on a French device gives
			// "allemand", shown as "Allemand".
			String languageName = lang == null ? versionName : lang.getDisplayLanguage(deviceLocale).substring(0, 1).toUpperCase() + lang.getDisplayLanguage(deviceLocale).substring(1);
			txtLang.setText(languageName + sizeSuffix);
			dialog.setContentView(dialogView);
			try {
				// A finishing activity gets no dialog, yet the click handlers below are still
				// attached. A failure while showing is logged instead of thrown.
				if (!activity.isFinishing())
					dialog.show();
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadHost host = (DownloadHost) activity;
					// Restore prefers a downloaded zip. Failing that, a realm and txt pair for the
					// language is selected directly and the dialog stays open; with neither file
					// present, a toast reports the missing file.
					if (mode.equals(context.getString(StringResIds.mode_restore))) {
						String folder = BibleApplication.getFilesDirPath();
						String filePrefix = context.getPackageName();
						if (utils.hasFile(folder, filePrefix + "." + language, "zip")) {
							host.onRestoreStart();
							BackupManager.INSTANCE.startRestore(activity, language);
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
							dialog.cancel();
						} else if (utils.hasFile(folder, filePrefix + "." + language, "realm")
								&& utils.hasFile(folder, filePrefix + "." + language, "txt")) {
							RealmManager dp = RealmManager.INSTANCE;
							dp.selectVersion(context, language);
						} else {
							utils.showToast(context, context.getString(StringResIds.restore_file_missing), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						}
					} else if (mode.equals(context.getString(StringResIds.mode_download))) {
						utils.showToast(context, context.getString(StringResIds.download_started), Toast.LENGTH_SHORT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						// The host is told before the download starts. The download gets the same
						// preferences that were loaded when the dialog opened.
						host.beforeDownload();
						host.showDownloadProgress();
						LanguageDownloader languageDownloader = LanguageDownloader.INSTANCE;
						languageDownloader.download(context, preferences, language);
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						dialog.cancel();
					}
				}
			});
			// Postpone and close only dismiss the dialog and store nothing; postpone also shows a
			// toast.
			btnPostpone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					utils.showToast(context, context.getString(StringResIds.download_postponed), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				}
			});
			imgCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * context is only null-checked and used for preferences; the dialog, its views and the toasts
	 * all use activity, which must be non-null. The dialog cannot be cancelled with the back key,
	 * so a button or the close icon has to dismiss it. It is returned even when the activity is
	 * finishing and it was never shown.
	 */
	public Dialog showRateDialog(Context context, Activity activity, int rate) {
		if (context == null) {
			return null;
		}
		SharedPreferences preferences = utils.getPreferences(context);
		Dialog dialog = new Dialog(activity, ColorIds.dialog_theme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		LinearLayout dialogView = (LinearLayout) layoutInflater.inflate(AnimIds.dialog_rate, null);
		TextView btnNoBanner = dialogView.findViewById(IdIds.txt_rate_title);
		ImageView imageStars = dialogView.findViewById(IdIds.img_stars);
		// Hidden toggle: the fifth tap hides the banner, the tenth shows it again
		btnNoBanner.setOnClickListener(new View.OnClickListener() {
			// clicks starts at 1 and is raised before the test, so it reaches 5 on the fourth tap
			// and 10 on the ninth. Other counts change nothing, and the count lasts only as long
			// as this dialog.
			int clicks = 1;
			@Override
			public void onClick(View v) {
                clicks += 1;
				if (preferences != null) {
					if (clicks == 5) {
						preferences.edit().putBoolean("noBanner", true).apply();
					} else if (clicks == 10) {
						preferences.edit().putBoolean("noBanner", false).apply();
					}
				}
			}
		});
		imageStars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the stars has the same effect as Yes; only the analytics label differs.
				analytics.logEvent("Rate", "Stars", "Yes");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				finishRating(context, activity, rate, preferences);
			}
		});
		Button btnNo = dialogView.findViewById(IdIds.btn_no);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				analytics.logEvent("Rate", "Button", "No");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				utils.showToast(activity, activity.getString(StringResIds.rate_declined), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				if (preferences != null) {
					// Stores 1 to record the refusal; finishRating stores 2 instead.
					preferences.edit().putInt("byieldsBrassNow", 1).apply();
				}
			}
		});
		Button btnLater = dialogView.findViewById(IdIds.btn_later);
		btnLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Later only closes the dialog and leaves preferences untouched.
				analytics.logEvent("Rate", "Button", "Later");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		Button btnYes = dialogView.findViewById(IdIds.btn_yes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				analytics.logEvent("Rate", "Button", "Yes");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				finishRating(context, activity, rate, preferences);
			}
		});
		ImageView imgCancel = dialogView.findViewById(IdIds.img_close);
		imgCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		// Logged before the show attempt, so it is recorded even when the activity is finishing.
		analytics.logEvent("Rate", "Action", "Showed");
		dialog.setContentView(dialogView);
		Window window = dialog.getWindow();
		if (window != null) {
			// Sizes the window to its content rather than the theme's default size.
			window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		try {
			if (!activity.isFinishing())
				dialog.show();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return dialog;
	}

	/**
	 * Only rate 1 tries the Play in-app review; any other value opens the store listing at once.
	 * The review results arrive asynchronously, so the method returns before either outcome.
	 */
	public void requestReview(Context context, Activity activity, int rate) {
		if (context == null) {
			return;
		}
		if (rate != 1) {
			utils.openStoreListing(context);
			return;
		}
		// In-app review flow; falls back to the store listing when it fails
		ReviewManager manager = ReviewManagerFactory.create(context);
		manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Task task) {
				if (task.isSuccessful()) {
					ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
					// If launching the review fails, the error is logged and the store listing
					// opens instead. The completion listener attached after it does nothing.
					manager.launchReviewFlow(activity, reviewInfo).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							FirebaseCrashlytics.getInstance().recordException(e);
							utils.openStoreListing(context);
						}
					}).addOnCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete(Task task) {
						}
					});
				} else {
					// A failed or cancelled request lands here and opens the store listing once.
					utils.openStoreListing(context);
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		});
	}
}
