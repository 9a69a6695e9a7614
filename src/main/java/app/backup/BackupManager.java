package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
 * Singleton: startExport sets backupName, and showProgressDialog and ExportTask read it, so
 * startExport has to run first for the dialog to find the right metadata.
 */
public enum BackupManager {
    INSTANCE;

    private String backupName;
    private WeakReference activityRef;
    private Runnable progressTask;
    /**
     * Set by createZipArchive when the archive was extracted whole; onZipDone reads it.
     */
    private volatile boolean extracted;
    private final ExportHandler handler = new ExportHandler();
    /**
     * 60 ticks of one second, one minute in all.
     */
    private int remainingSeconds = 60;

    private void startProgressTimer(final Context context,
                                    final TextView statusText,
                                    final ProgressBar progressBar,
                                    final Dialog dialog,
                                    final AppCompatActivity activity) {
        if (context == null) return;

        if (remainingSeconds > 0) {
            progressTask = new Runnable() {
                @Override
                public void run() {
                    // A tick shows the dialog again if it was hidden while the activity is alive.
                    // cancelProgress removes the pending tick before dismissing so the dialog does
                    // not return.
                    if (!dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.show();
                    }
                    // At 100% the chain simply stops. No completion text is set here.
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
            if (progressTask != null) {
                handler.removeCallbacks(progressTask);
            }
        }
    }

    private void sendProgressBroadcast() {
        Intent intent = new Intent();
        // Restricting the broadcast to this package keeps it within the app's own receivers.
        intent.setPackage(BibleApplication.getAppContext().getPackageName());
        intent.setAction("smistresForeig");
        BibleApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Runs on the ExportTask background thread. It extracts <files dir><package>.<name>.zip into
     * the files directory.
     */
    private void createZipArchive() {
        AdConsentStore store = AdConsentStore.INSTANCE;
        String dir = BibleApplication.getFilesDirPath();
        String zipBase = dir + BibleApplication.getAppContext().getPackageName() + "." + backupName;
        extracted = false;
        try {
            ZipFile zipFile = new ZipFile(
                    zipBase + ".zip",
                    store.buildZipPassword(store.getPasswordSeed()).toCharArray()
            );
            ProgressMonitor monitor = zipFile.getProgressMonitor();
            // With run-in-thread set, extractAll returns at once. Progress is then polled from the
            // monitor every 100 ms into BibleApp.extractProgress, which the UI timer reads. An
            // interrupt is only recorded, and polling continues until the state is READY.
            zipFile.setRunInThread(true);
            zipFile.extractAll(dir);
            // Progress is reset and broadcast before polling starts. On success it is broadcast
            // again with the final percentage, while error and cancel results only show a toast.
            BibleApplication.extractProgress = 0;
            sendProgressBroadcast();
            // Fortschritt abfragen, bis das Entpacken fertig ist
            while (!monitor.getState().equals(ProgressMonitor.State.READY)) {
                BibleApplication.extractProgress = monitor.getPercentDone();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (monitor.getResult().equals(ProgressMonitor.Result.SUCCESS)) {
                BibleApplication.extractProgress = monitor.getPercentDone();
                sendProgressBroadcast();
                extracted = true;
            } else if (monitor.getResult().equals(ProgressMonitor.Result.ERROR)) {
                store.showToast(BibleApplication.getAppContext(),
                        BibleApplication.getAppContext()
                                .getResources().getString(StringResIds.errorMessage),
                        1, 17);
            } else if (monitor.getResult().equals(ProgressMonitor.Result.CANCELLED)) {
                store.showToast(BibleApplication.getAppContext(),
                        BibleApplication.getAppContext()
                                .getResources().getString(StringResIds.cancelledMessage),
                        1, 17);
            }
        } catch (ZipException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // An archive that cannot be opened is an error too.
            store.showToast(BibleApplication.getAppContext(),
                    BibleApplication.getAppContext()
                            .getResources().getString(StringResIds.errorMessage),
                    1, 17);
        }
    }

    public void startExport(AppCompatActivity activity, String name) {
        if (activity == null) return;
        this.backupName = name;
        // Held weakly so the singleton does not keep the activity alive. A null activity starts
        // nothing.
        this.activityRef = new WeakReference<>(activity);
        new ExportTask(this).execute();
    }

    public void cancelProgress(Dialog dialog) {
        AppCompatActivity act = null;
        if (activityRef != null) {
            act = (AppCompatActivity) activityRef.get();
        }
        // Ignored once the activity is gone or destroyed. The tick then keeps running.
        if (act == null || act.isDestroyed()) return;
        if (progressTask != null) {
            handler.removeCallbacks(progressTask);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showProgressDialog(final Context context) {
        remainingSeconds = 60;
        if (context == null) return;

        final AdConsentStore store = AdConsentStore.INSTANCE;

        // Activity hinter dem Context suchen
        Context ctx = context;
        while (ctx instanceof ContextWrapper && !(ctx instanceof AppCompatActivity)) {
            ctx = ((ContextWrapper)ctx).getBaseContext();
        }
        if (!(ctx instanceof AppCompatActivity)) return;
        final AppCompatActivity activity = (AppCompatActivity) ctx;

        final Dialog dialog = new Dialog(context, ColorIds.dialogStyle);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);

        LinearLayout layout = (LinearLayout)
                LayoutInflater.from(context).inflate(AnimIds.extractDialog, null);
        ProgressBar progBar = (ProgressBar) layout.findViewById(IdIds.progressBar);
        progBar.setProgress(BibleApplication.extractProgress);

        TextView statusText = (TextView) layout.findViewById(IdIds.statusText);
        ImageView closeIcon = (ImageView) layout.findViewById(IdIds.closeImage);
        TextView verText    = (TextView) layout.findViewById(IdIds.versionText);
        TextView langText   = (TextView) layout.findViewById(IdIds.languageText);

        List<File> files = store.listRealmFiles(BibleApplication.getFilesDirPath());
        Locale locale = null;
        Locale appLocale = new Locale(
                context.getResources().getConfiguration().locale.getLanguage()
        );
        // Picks files whose second-to-last dot segment equals backupName, e.g. "x.abc.txt" gives
        // "abc". Their content is split on '|': field 0 is shown after the name and field 1
        // becomes the language, e.g. "Title|EN" gives locale "en". The last matching file wins.
        for (File f : files) {
            String[] parts = f.getName().split("\\.");
            if (parts.length > 1) {
                String nameCheck = parts[parts.length - 2];
                if (nameCheck.equals(backupName)) {
                    String data = store.readFile(f);
                    String[] lines = data.split("\\|");
                    if (lines.length > 1) {
                        locale = new Locale(lines[1].trim().toLowerCase());
                        verText.setText(nameCheck + " - " + lines[0].trim());
                    }
                }
            }
        }

        // Without matching metadata, the first entry of languageNames is shown.
        String noLangStr = context.getResources()
                .getStringArray(LayoutIds.languageNames)[0];
        if (locale != null) {
            String disp = locale.getDisplayLanguage(appLocale);
            langText.setText(disp.substring(0, 1).toUpperCase()
                    + disp.substring(1));
        } else {
            langText.setText(noLangStr);
        }

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelProgress(dialog);
            }
        });

        dialog.setContentView(layout);
        if (!activity.isFinishing()) {
            dialog.show();
        }

        // Starts even if the dialog was not shown, because the first tick shows it once the
        // activity is alive.
        startProgressTimer(context, statusText, progBar, dialog, activity);
    }

    /**
     * Holds the manager weakly.
     */
    private static class ExportTask extends BackgroundTask {
        private final WeakReference ownerRef;

        ExportTask(BackupManager manager) {
            ownerRef = new WeakReference(manager);
        }

        @Override
        protected Object doInBackground(Object param) {
            return zipInBackground((Void) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            onZipDone((Void) result);
        }

        protected Void zipInBackground(Void param) {
            try {
                BackupManager owner = (BackupManager) ownerRef.get();
                owner.createZipArchive();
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
        protected void onZipDone(Void result) {
            AdConsentStore store = AdConsentStore.INSTANCE;
            // Reads backupName as it is when the task ends, not when it started.
            String name = ((BackupManager) ownerRef.get()).backupName;
            // A failed or cancelled extraction keeps the zip and the version in use.
            if (!((BackupManager) ownerRef.get()).extracted) {
                shutdown();
                return;
            }
            String dir  = BibleApplication.getFilesDirPath();
            String base = dir + BibleApplication.getAppContext().getPackageName() + "." + name;

            store.deleteFile(base, "zip");

            File realmFile  = store.findFile(dir, name, "realm");
            File extrasFile = store.findFile(dir, name, "extras.realm");

            if (realmFile != null) {
                store.moveFile(realmFile, new File(base + ".realm"));
            }
            if (extrasFile != null) {
                store.moveFile(extrasFile, new File(base + ".extras.realm"));
            }

            RealmManager.INSTANCE.selectVersion(
                    BibleApplication.getAppContext(), name
            );

            shutdown();
        }
    }

    /**
     * Bound to the main looper so timer ticks can update views.
     */
    private static class ExportHandler extends Handler {
        public ExportHandler() {
            super(Looper.getMainLooper());
        }
    }
}
