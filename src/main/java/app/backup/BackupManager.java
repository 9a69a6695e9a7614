/*
 * Restores a Bible version from a password-protected zip in the app files directory and shows a
 * non-cancelable dialog that follows the extraction. startRestore records the version name and a
 * weak reference to the activity, then runs RestoreTask, whose background step calls extractZip
 * and whose completion step renames the extracted realm files and activates the version.
 * extractZip publishes its percentage through BibleApplication.extractProgress and a
 * package-scoped broadcast, and showProgressDialog with startProgressTimer reads that value once a
 * second on the main thread. versionName, progressTask and remainingSeconds live on the singleton,
 * so they describe only the most recent restore and dialog.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.AnimIds;
import app.ColorIds;
import app.IdIds;
import app.LayoutIds;
import app.StringResIds;
import app.ads2.AdConsentStore;
import app.ads2.BackgroundTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.database.RealmManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * Singleton: startRestore sets versionName, and showProgressDialog and RestoreTask read it, so
 * startRestore has to run first for the dialog to find the right metadata.
 */
public enum BackupManager {
    INSTANCE;

    /**
     * Set by the latest startRestore. It builds the zip path, picks the matching info file for the
     * dialog and names the renamed realm files.
     */
    private String versionName;
    /**
     * Held weakly so the singleton does not keep an activity alive after it ends. cancelProgress
     * checks this activity before touching the dialog.
     */
    private WeakReference activityRef;
    /**
     * The tick most recently posted to the handler. Each tick creates a new runnable and stores it
     * here before posting, so removeCallbacks on this field cancels the pending tick and ends the
     * chain.
     */
    private Runnable progressTask;
    /**
     * Set by extractZip when the archive was extracted whole; onExtractDone reads it.
     */
    private volatile boolean extracted;
    private final MainHandler handler = new MainHandler();
    /**
     * Tick budget for the extraction dialog. At one tick per second, 60 gives about a minute
     * before the timeout message, and showProgressDialog puts it back to 60.
     */
    private int remainingSeconds = 60;

    /**
     * Schedules one tick a second later. A tick that sees progress under 100 with budget left
     * decrements the budget, shows the percentage and calls this method again. With
     * remainingSeconds at 1 and progress at 40, a tick drops the budget to 0, and the next call
     * takes the else branch, which zeroes the bar and shows the timeout text. Once progress
     * reaches 100 the tick does not reschedule, so the chain stops.
     */
    private void startProgressTimer(final Context context,
                                    final TextView statusText,
                                    final ProgressBar progressBar,
                                    final Dialog dialog,
                                    final AppCompatActivity activity) {
        // A null context ends the chain without posting anything.
        if (context == null) return;

        if (remainingSeconds > 0) {
            progressTask = new Runnable() {
                @Override
                public void run() {
                    if (!dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.show();
                    }
                    if (BibleApplication.extractProgress < 100 && remainingSeconds > 0) {
                        remainingSeconds--;
                        progressBar.setProgress(BibleApplication.extractProgress);
                        String msg = context.getResources()
                                .getString(StringResIds.extracting)
                                + " " + BibleApplication.extractProgress + "%";
                        statusText.setText(msg);
                        startProgressTimer(context, statusText, progressBar, dialog, activity);
                    }
                }
            };

            handler.postDelayed(progressTask, 1000);
        } else {
            progressBar.setProgress(0);
            statusText.setText(context.getResources()
                    .getString(StringResIds.timeoutMessage));
            // Removes any tick still queued, so no further update follows the timeout text.
            if (progressTask != null) {
                handler.removeCallbacks(progressTask);
            }
        }
    }

    /**
     * Sends an intent limited to this app's package with a fixed action, so it goes to receivers
     * inside the app. It carries no extras; the percentage itself is only in
     * BibleApplication.extractProgress.
     */
    private void sendProgressBroadcast() {
        Intent intent = new Intent();
        intent.setPackage(BibleApplication.getAppContext().getPackageName());
        intent.setAction("smistresForeig");
        BibleApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Runs on the RestoreTask background thread. It extracts <files dir><package>.<name>.zip into
     * the files directory.
     */
    private void extractZip() {
        AdConsentStore store = AdConsentStore.INSTANCE;
        String dir = BibleApplication.getFilesDirPath();
        String zipBase = dir + BibleApplication.getAppContext().getPackageName() + "." + versionName;
        // Cleared before each attempt so that a success from an earlier restore is not taken for
        // this one. Only the SUCCESS result sets it again.
        extracted = false;
        try {
            ZipFile zipFile = new ZipFile(
                    zipBase + ".zip",
                    store.buildZipPassword(store.getPasswordSeed()).toCharArray()
            );
            ProgressMonitor monitor = zipFile.getProgressMonitor();
            // With run-in-thread set, extractAll returns at once. Progress is then polled from the
            // monitor every 100 ms into BibleApplication.extractProgress, which the UI timer reads. An
            // interrupt is only recorded, and polling continues until the state is READY.
            zipFile.setRunInThread(true);
            zipFile.extractAll(dir);
            // Reset to 0 and announced before polling, so the dialog starts from zero rather than
            // from a value left by an earlier extraction.
            BibleApplication.extractProgress = 0;
            sendProgressBroadcast();
            // Polls the progress until the extraction is done
            while (!monitor.getState().equals(ProgressMonitor.State.READY)) {
                BibleApplication.extractProgress = monitor.getPercentDone();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // A READY monitor carries one result. SUCCESS copies the final percentage, announces
            // it and marks the extraction done, while ERROR and CANCELLED only show a toast and
            // leave extracted false.
            if (monitor.getResult().equals(ProgressMonitor.Result.SUCCESS)) {
                BibleApplication.extractProgress = monitor.getPercentDone();
                sendProgressBroadcast();
                extracted = true;
            } else if (monitor.getResult().equals(ProgressMonitor.Result.ERROR)) {
                store.showToast(BibleApplication.getAppContext(),
                        BibleApplication.getAppContext()
                                .getResources().getString(StringResIds.errorMessage),
                        Toast.LENGTH_LONG, Gravity.CENTER);
            } else if (monitor.getResult().equals(ProgressMonitor.Result.CANCELLED)) {
                store.showToast(BibleApplication.getAppContext(),
                        BibleApplication.getAppContext()
                                .getResources().getString(StringResIds.cancelledMessage),
                        Toast.LENGTH_LONG, Gravity.CENTER);
            }
        } catch (ZipException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // An archive that cannot be opened is an error too.
            store.showToast(BibleApplication.getAppContext(),
                    BibleApplication.getAppContext()
                            .getResources().getString(StringResIds.errorMessage),
                    Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Ignores a null activity. Otherwise it stores the name and the activity before starting the
     * task, because extractZip and onExtractDone read versionName from the singleton rather than
     * from the task.
     */
    public void startRestore(AppCompatActivity activity, String name) {
        if (activity == null) return;
        this.versionName = name;
        this.activityRef = new WeakReference<>(activity);
        new RestoreTask(this).execute();
    }

    /**
     * Stops the ticks and dismisses the dialog only while the activity from startRestore is still
     * alive. Before any startRestore, or once that activity is gone or destroyed, it does nothing.
     */
    public void cancelProgress(Dialog dialog) {
        AppCompatActivity act = null;
        if (activityRef != null) {
            act = (AppCompatActivity) activityRef.get();
        }
        if (act == null || act.isDestroyed()) return;
        if (progressTask != null) {
            handler.removeCallbacks(progressTask);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Resets the tick budget, then finds the AppCompatActivity by unwrapping ContextWrapper
     * layers, and returns without a dialog when there is none. It fills the version and language
     * rows from the info file matching versionName, then starts the one-second ticks.
     */
    public void showProgressDialog(final Context context) {
        // Reset before the null check, so even a call without a context restores the full minute
        // for a later timer.
        remainingSeconds = 60;
        if (context == null) return;

        final AdConsentStore store = AdConsentStore.INSTANCE;

        // Finds the activity behind the context
        Context ctx = context;
        while (ctx instanceof ContextWrapper && !(ctx instanceof AppCompatActivity)) {
            ctx = ((ContextWrapper)ctx).getBaseContext();
        }
        if (!(ctx instanceof AppCompatActivity)) return;
        final AppCompatActivity activity = (AppCompatActivity) ctx;

        final Dialog dialog = new Dialog(context, ColorIds.dialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LinearLayout layout = (LinearLayout)
                LayoutInflater.from(context).inflate(AnimIds.extractDialog, null);
        ProgressBar progressBar = layout.findViewById(IdIds.progressBar);
        // Starts from whatever extractZip last stored, so opening the dialog mid-restore shows the
        // current percentage at once.
        progressBar.setProgress(BibleApplication.extractProgress);

        TextView statusText = layout.findViewById(IdIds.statusText);
        ImageView closeIcon = layout.findViewById(IdIds.closeImage);
        TextView verText    = layout.findViewById(IdIds.versionText);
        TextView langText   = layout.findViewById(IdIds.languageText);

        List<File> files = store.listTranslationInfoFiles(BibleApplication.getFilesDirPath());
        Locale locale = null;
        // Names the version's language in the UI's own language. For example, locale de under an
        // en UI is shown as German.
        Locale appLocale = new Locale(
                context.getResources().getConfiguration().locale.getLanguage()
        );
        // Picks files whose second-to-last dot segment equals versionName, e.g. "x.abc.txt" gives
        // "abc". Their content is split on '|': field 0 is shown after the name and field 1
        // becomes the language, e.g. "Title|EN" gives locale "en". The last matching file wins.
        for (File f : files) {
            String[] parts = f.getName().split("\\.");
            if (parts.length > 1) {
                String fileVersion = parts[parts.length - 2];
                if (fileVersion.equals(versionName)) {
                    String data = store.readFile(f);
                    String[] lines = data.split("\\|");
                    if (lines.length > 1) {
                        locale = new Locale(lines[1].trim().toLowerCase());
                        verText.setText(fileVersion + " - " + lines[0].trim());
                    }
                }
            }
        }

        // Fallback used when no matching info file supplied a language: the first entry of the
        // languageNames array.
        String defaultLanguage = context.getResources()
                .getStringArray(LayoutIds.languageNames)[0];
        if (locale != null) {
            String languageName = locale.getDisplayLanguage(appLocale);
            // Upper-cases the first letter, since getDisplayLanguage can return lower-case names.
            // For example, español becomes Español.
            langText.setText(languageName.substring(0, 1).toUpperCase()
                    + languageName.substring(1));
        } else {
            langText.setText(defaultLanguage);
        }

        // setCancelable(false) stops back presses and outside touches from closing the dialog, so
        // this icon is the exit wired here.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelProgress(dialog);
            }
        });

        dialog.setContentView(layout);
        // Shown only while the activity is not finishing. The timer still starts, and each tick
        // shows the dialog if the activity is neither finishing nor destroyed by then.
        if (!activity.isFinishing()) {
            dialog.show();
        }

        startProgressTimer(context, statusText, progressBar, dialog, activity);
    }

    /**
     * Maps BackgroundTask's Object-typed hooks to typed methods: doInBackground runs
     * extractInBackground and onPostExecute runs onExtractDone. It holds the manager weakly and
     * reads versionName and extracted from it rather than copying them.
     */
    private static class RestoreTask extends BackgroundTask {
        private final WeakReference ownerRef;

        RestoreTask(BackupManager manager) {
            ownerRef = new WeakReference(manager);
        }

        @Override
        protected Object doInBackground(Object param) {
            return extractInBackground((Void) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            onExtractDone((Void) result);
        }

        /**
         * Any exception from the extraction, including a runtime failure other than ZipException,
         * is recorded and swallowed. Because extracted is set as the last step of a success, it
         * stays false and onExtractDone skips the renaming.
         */
        protected Void extractInBackground(Void param) {
            try {
                BackupManager owner = (BackupManager) ownerRef.get();
                owner.extractZip();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        /**
         * After a successful extraction it deletes the zip, renames the extracted
         * realm files to <package>.<name>.realm and .extras.realm, activates the version, then
         * shuts down.
         */
        protected void onExtractDone(Void result) {
            AdConsentStore store = AdConsentStore.INSTANCE;
            // Reads versionName as it is when the task ends, not when it started.
            String name = ((BackupManager) ownerRef.get()).versionName;
            // A failed or cancelled extraction keeps the zip and the version in use.
            if (!((BackupManager) ownerRef.get()).extracted) {
                shutdown();
                return;
            }
            String dir  = BibleApplication.getFilesDirPath();
            String base = dir + BibleApplication.getAppContext().getPackageName() + "." + name;

            // The zip is removed first, then each realm file is moved to a name built from the
            // package and version. A file that findFile does not locate is skipped without
            // stopping the rest.
            store.deleteFile(base, "zip");

            File realmFile  = store.findFile(dir, name, "realm");
            File extrasFile = store.findFile(dir, name, "extras.realm");

            if (realmFile != null) {
                store.moveFile(realmFile, new File(base + ".realm"));
            }
            if (extrasFile != null) {
                store.moveFile(extrasFile, new File(base + ".extras.realm"));
            }

            // Activated only after the moves, so the renamed files are in place when the version
            // is selected. It runs even if neither realm file was found.
            RealmManager.INSTANCE.selectVersion(
                    BibleApplication.getAppContext(), name
            );

            shutdown();
        }
    }

    /**
     * Bound to the main looper, so ticks posted from any thread run on the UI thread, where they
     * may touch the dialog views.
     */
    private static class MainHandler extends Handler {
        public MainHandler() {
            super(Looper.getMainLooper());
        }
    }
}
