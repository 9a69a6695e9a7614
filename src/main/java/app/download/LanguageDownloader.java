package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import app.StringResIds;
import app.ads2.AdConsentStore;
import app.ads2.HashUtils;
import app.notify.NotificationHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a version zip, <apiBaseUrl>F/<package>.<version>.zip, into the files folder as
 * <package>.<version>.zip, on a thread of its own. BibleApplication.downloadProgress follows the
 * bytes (100 only once the file is complete and has the md5 of the versions list) for
 * ProgressDialogs; the progress and the outcome are also posted as notification 0. A failed or
 * mismatching download leaves no zip.
 */
public enum LanguageDownloader {
    INSTANCE;

    private final OkHttpClient client = new OkHttpClient();

    public void download(Context context, SharedPreferences preferences, final String version) {
        if (context == null || version == null) return;
        final Context appContext = context.getApplicationContext();
        // ProgressDialogs shows the version stored here.
        if (preferences != null) {
            preferences.edit().putString("ydzgXrftj", version).apply();
        }
        BibleApplication.isDownloading = true;
        final String name = appContext.getPackageName() + "." + version;
        final String url = appContext.getString(StringResIds.apiBaseUrl) + "F/" + name + ".zip";
        new Thread(() -> fetch(appContext, version, url, BibleApplication.getFilesDirPath() + name)).start();
    }

    private void fetch(Context context, String version, String url, String base) {
        NotificationHelper notifier = NotificationHelper.INSTANCE;
        notifier.init(context);
        File zip = new File(base + ".zip");
        String title = context.getString(StringResIds.downloading);
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            long total = body.contentLength();
            long done = 0;
            int shown = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The Stop button of the progress dialog clears isDownloading and deletes
                    // the zip; the partial file is dropped here as well.
                    if (!BibleApplication.isDownloading) {
                        out.close();
                        zip.delete();
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        int percent = (int) (done * 99 / total);
                        BibleApplication.downloadProgress = percent;
                        if (percent >= shown + 10) {
                            shown = percent;
                            notifier.showMessage(title, version + " " + percent + "%", percent, context, 0);
                        }
                    }
                }
            }
            // The zip must have the md5 of the versions list (field 3), when it gives one.
            AdConsentStore store = AdConsentStore.INSTANCE;
            String md5 = store.getVersionInfo(context, version, 3);
            if (!md5.isEmpty() && !HashUtils.verifyMd5(md5, zip)) {
                throw new IOException("Checksum verification failed: " + url);
            }
            // "name|language" from the versions list, read by the bible list and the dialogs.
            store.writeFile(base + ".txt", store.getVersionInfo(context, version, 1) + "|" + store.getVersionInfo(context, version, 2));
            BibleApplication.downloadProgress = 100;
            notifier.showMessage(context.getString(StringResIds.downloadComplete), version, 100, context, 0);
        } catch (IOException e) {
            zip.delete();
            notifier.showMessage(context.getString(StringResIds.errorMessage), version, 0, context, 0);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        BibleApplication.isDownloading = false;
    }
}
