/*
 * Installs the app's bundled data unless BibleApplication.databaseReady is already set.
 * Password-protected zip assets are copied into a temp folder under the files directory. When the
 * checksum string resource is non-empty, the archive named after the package is checked against
 * it. Every entry that passes the name filter is then extracted into the files directory. Progress
 * and errors go to an optional ImportListener, failures are recorded to Crashlytics, and success
 * saves the version code and calls AdConsentStore.onDatabaseInstalled.
 */
package app.ads2;

import app.ads.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import listeners.ImportListener;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import app.StringResIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public enum DbInstaller {

    INSTANCE;

    private final AdConsentStore settings = AdConsentStore.INSTANCE;


    /**
     * Deletes each direct entry of the directory and then the directory itself, one level deep. A
     * delete that fails is logged to Crashlytics and the rest continue, and any exception is
     * recorded rather than thrown.
     */
    private void deleteRecursively(File directory) {
        try {
            if (directory != null && directory.exists()) {
                File[] files = directory.listFiles();

                if (files != null) {
                    for (File file : files) {
                        if (!file.delete()) {
                            FirebaseCrashlytics.getInstance().log("Can't delete temp file: " + file.getAbsolutePath());
                        }
                    }
                }

                if (!directory.delete()) {
                    FirebaseCrashlytics.getInstance().log("Can't delete temp dir: " + directory.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Streams the named asset into destinationFile in 64 KiB chunks. A null context returns
     * without copying, and an IOException is logged to Analytics and Crashlytics instead of
     * thrown, so the caller carries on.
     */
    private void copyAsset(Context context, String filename, File destinationFile) {
        if (context == null) return;

        byte[] buffer = new byte[64 * 1024];

        // From API 26 the stream comes from java.nio Files, and older versions use
        // FileOutputStream. Try-with-resources closes both streams.
        try (InputStream inputStream = context.getAssets().open(filename);
             OutputStream outputStream = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                     ? Files.newOutputStream(destinationFile.toPath())
                     : new FileOutputStream(destinationFile)) {

            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();

        } catch (IOException e) {
            Analytics.INSTANCE.logEvent("DB Helper", "Copy db file", "Error: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs as the scheduled task of the executor it shuts down, so that executor's thread can end
     * once this task returns.
     */
    private void cleanupAndShutdown(File tempDir, ScheduledExecutorService executor) {
        deleteRecursively(tempDir);
        executor.shutdown();
    }

    /**
     * Counts the entries installDatabase will extract, skipping directories and names containing
     * "user" or "zip". Any exception leaves the total at 0, because counted is copied only after
     * every archive is read. The result is at least 1, so the progress division never divides by
     * zero. Example: archives with 3 and 5 eligible entries give 8, and the fourth extraction then
     * reports 4 * 100 / 8 = 50.
     */
    private int countEntries(File tempDir, List<String> files) {
        int total = 0;
        try {
            int counted = 0;
            for (String fileName : files) {
                File encZip = new File(tempDir, fileName);
                try (ZipFile zip = new ZipFile(encZip)) {
                    for (FileHeader header : zip.getFileHeaders()) {
                        if (header.isDirectory() || header.getFileName().contains("user") || header.getFileName().contains("zip"))
                            continue;
                        counted++;
                    }
                }
            }
            total = counted;
        } catch (Exception ignored) {
        }
        return Math.max(total, 1);
    }

    /**
     * False when the install stopped before extracting (no temp directory, no zip, a checksum
     * mismatch) or threw.
     */
    public boolean installDatabase(ImportListener listener) {
        // This return comes before the try, so no temp cleanup is scheduled on this path.
        if (BibleApplication.databaseReady) {
            if (listener != null) {
                listener.onFinished();
            }
            return true;
        }

        Context appContext = BibleApplication.getAppContext();
        String appFilesDir = BibleApplication.getFilesDirPath();
        // The trailing slash matters both for the "temp" path below and for the extraction root.
        if (!appFilesDir.endsWith("/")) {
            appFilesDir += "/";
        }

        File tempDir = new File(appFilesDir + "temp");
        try {
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                if (listener != null) {
                    listener.onError("Can't create temp directory: " + tempDir.getAbsolutePath());
                }
                FirebaseCrashlytics.getInstance().log("Can't create temp directory: " + tempDir.getAbsolutePath());
                return false;
            }

            // A failed copy is only logged, so a missing archive shows up in the later steps as
            // absent or invalid.
            List<String> zipList = settings.getDatabaseAssets(appContext);
            for (String fileName : zipList) {
                File destFile = new File(tempDir, fileName);
                copyAsset(appContext, fileName, destFile);
            }

            String expectedSum = appContext.getString(StringResIds.zipChecksum);
            // An empty checksum resource skips verification. Otherwise the archive named after the
            // package must be among the copied assets and must match.
            if (!expectedSum.isEmpty()) {
                String zipFileName = appContext.getPackageName() + ".zip";
                File zipFile = new File(tempDir, zipFileName);
                if (!zipFile.exists()) {
                    if (listener != null) {
                        listener.onError("Zip file not found: " + zipFileName);
                    }
                    FirebaseCrashlytics.getInstance().log("Zip file not found: " + zipFileName);
                    return false;
                }
                if (!settings.verifyChecksum(zipFile, expectedSum)) {
                    FirebaseCrashlytics.getInstance().log("ZIP checksum mismatch: " + zipFileName);
                    // The mismatched archive is deleted before the error is reported.
                    zipFile.delete();
                    if (listener != null) {
                        listener.onError("Checksum verification failed");
                    }
                    return false;
                }
            }


            int totalFiles = countEntries(tempDir, zipList);
            // One password, derived by AdConsentStore from its seed, is used for every archive.
            String rawKey = settings.buildZipPassword(settings.getPasswordSeed());
            char[] pass = rawKey.toCharArray();

            int index = 0;
            for (String encFileName : zipList) {
                if (listener != null) {
                    // index counts entries extracted so far and never resets between archives, so
                    // the reported percentage only grows.
                    listener.onProgress(index * 100 / totalFiles, appContext.getString(StringResIds.progressPreparing));
                }
                try {
                    File encZip = new File(tempDir, encFileName);
                    try (ZipFile zip = new ZipFile(encZip, pass)) {

                        if (!zip.isValidZipFile()) {
                            throw new IOException("Corrupted file: " + encFileName);
                        }

                        for (FileHeader header : zip.getFileHeaders()) {
                            String entryName = header.getFileName();

                            // This filter must match countEntries, or the percentages stop short
                            // of 100 or pass it.
                            if (header.isDirectory() || entryName.contains("user") || entryName.contains("zip")) {
                                continue;
                            }

                            // Extracts into the files directory, keeping the entry's path inside
                            // the archive.
                            zip.extractFile(header, appFilesDir);
                            index++;
                            if (listener != null) {
                                listener.onProgress(index * 100 / totalFiles, appContext.getString(StringResIds.progressExtracting));
                            }
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    if (listener != null) {
                        listener.onError(ex.getMessage());
                    }
                    // An archive that fails to extract stops the install unsaved, so it runs again.
                    return false;
                }
            }

            SharedPreferences prefs = settings.getPreferences(appContext);
            if (prefs != null) {
                // Stores the current version code under this key with an asynchronous apply.
                prefs.edit()
                        .putInt("odaintieSeason", AppUtils.INSTANCE.getVersionCode(appContext))
                        .apply();
            }

            settings.onDatabaseInstalled();
            return true;
        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().recordException(error);
            if (listener != null) {
                listener.onError(error.getMessage());
            }
            return false;
        } finally {
            // The finally block also runs after each failure return above. It removes the temp
            // folder ten seconds later on a one-off scheduled executor that shuts itself down
            // after the cleanup.
            try {
                ScheduledExecutorService finalExecutor = Executors.newSingleThreadScheduledExecutor();
                finalExecutor.schedule(() -> cleanupAndShutdown(tempDir, finalExecutor), 10, TimeUnit.SECONDS);
            } catch (Exception scheduleError) {
                FirebaseCrashlytics.getInstance().recordException(scheduleError);
            }
        }
    }


}
