/*
 * Drives the settings screen's Bible list under Robolectric and checks that a download which
 * fails, mismatches its md5, is stopped, or leaves a zip that cannot be installed ends with no
 * version switched to. Four tests write a bibles.json into a temporary folder and serve that
 * folder with LocalServer. The stop test serves its own HttpServer so that it can hold a download
 * half sent. startDownload opens settings until the list preference fills, then taps and confirms
 * the version's row. Results are read from the notification with id 0, the latest dialog or toast,
 * the app's files and the jdivinatBlemi preference.
 */
package app.settings;

import static app.settings.TranslationsTest.file;
import static app.settings.TranslationsTest.openBibleList;
import static app.settings.TranslationsTest.openSettings;
import static app.settings.TranslationsTest.row;
import static app.settings.TranslationsTest.runUntil;
import static app.settings.TranslationsTest.tapAndConfirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import app.IdIds;
import app.StringResIds;
import app.ads2.AdConsentStore;

import com.sun.net.httpserver.HttpServer;

import contemporary.english.bible.BibleApplication;

import devserver.LocalServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A download from the Bible list that fails, mismatches its checksum or is stopped installs nothing. */
@RunWith(RobolectricTestRunner.class)
public class TranslationDownloadFailuresTest {
    /**
     * Each test gets a new empty folder that is deleted after it, so one test's list or zip does
     * not reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The store the tests read the fetched list (idqxCattl) and the checked version
     * (jdivinatBlemi) from.
     */
    private final SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);

    // A server root whose list names the served zip with another md5, and a version it does not serve.
    private File serverRoot() throws Exception {
        // Entries are split by ';' and their fields by '|': code, name, language, md5, size.
        // "gone" leaves its md5 field empty.
        File list = new File(folder.getRoot(), "F/bibles.json");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), ("{\"bibles\": \"web|World English Bible|en|00000000000000000000000000000000|0.01;"
                + "gone|Missing Version|en||0.01\"}").getBytes(StandardCharsets.UTF_8));
        // Named as TranslationsTest.file names app files, for example F/<package>.web.zip, and
        // copied from the project's server folder. "web" is served while "gone" has no file behind
        // it.
        String zip = "F/" + context.getPackageName() + ".web.zip";
        Files.copy(new File("server", zip).toPath(), new File(folder.getRoot(), zip).toPath());
        return folder.getRoot();
    }

    // The list is fetched as the settings screen opens; the download of this version is confirmed.
    private void startDownload(String code) throws Exception {
        // Without this grant the app could not post the notification that notificationTitle reads.
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openSettings(context);
        // The first openSettings only triggers the list fetch; the second, below, opens a screen
        // whose Bible list already holds the fetched entries.
        runUntil(() -> !prefs.getString("idqxCattl", "").isEmpty(), 100);
        tapAndConfirm(row(openBibleList(openSettings(context)), code));
    }

    private String notificationTitle() {
        // Reads the notification posted with id 0; if none is showing, the lookup gives null and
        // the next line throws.
        Notification notification = Shadows.shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    // The download ended with an error: the notification says so, the progress dialog at its
    // timeout too, and no file of the version is left.
    private void assertNothingInstalled(String code) throws Exception {
        // Waits up to 100 rounds of runUntil (100 ms slept, 500 ms of main-looper time each) for
        // the download thread to end.
        runUntil(() -> !BibleApplication.isDownloading, 100);
        assertEquals(context.getString(StringResIds.errorMessage), notificationTitle());
        // Kept before idling, so that the checks read this dialog even if another one opens later.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Six minutes of looper time pass the dialog's timeout, so the status check below holds
        // only if that timeout is shorter.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(context.getString(StringResIds.timeoutMessage), ((TextView) progress.findViewById(IdIds.statusText)).getText().toString());
        assertEquals(context.getString(StringResIds.errorMessage), ((TextView) progress.findViewById(IdIds.versionText)).getText().toString());
        // The zip, the unpacked text and the realm must all be absent; a leftover of any of them
        // fails the test.
        assertFalse(file(context, code + ".zip").exists());
        assertFalse(file(context, code + ".txt").exists());
        assertFalse(file(context, code + ".realm").exists());
        assertFalse(code.equals(prefs.getString("jdivinatBlemi", "")));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndInstallsNothing() throws Exception {
        // The property is set before LocalServer.start, and 8790 is also the port the stop test
        // binds.
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(serverRoot());
        try {
            // "gone" is listed but not served, so its request fails.
            startDownload("gone");
            assertNothingInstalled("gone");
        } finally {
            // Stopped in finally so the port is free for the next test even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test
    public void aChecksumMismatchShowsTheErrorAndInstallsNothing() throws Exception {
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(serverRoot());
        try {
            // The zip is served, but the list names it with another md5.
            startDownload("web");
            assertNothingInstalled("web");
        } finally {
            server.stop();
        }
    }

    // The zip of the listed version "bad" is in the files as a download leaves it; installing it from the Bible
    // list fails: the error shows, and the zip stays while the version in use stays in use.
    private void assertTheZipIsKeptWhenItsInstallFails() throws Exception {
        File list = new File(folder.getRoot(), "F/bibles.json");
        list.getParentFile().mkdirs();
        // Only "bad" is listed, and no zip is served, so the outcome depends only on the zip the
        // calling test has already put in the app's files.
        Files.write(list.toPath(), "{\"bibles\": \"bad|Bad Bible|en||0.01\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(folder.getRoot());
        try {
            startDownload("bad");
            // Waits up to 50 rounds for the error toast. The five empty rounds that follow let any
            // later step of the failed install run first.
            runUntil(() -> context.getString(StringResIds.errorMessage).equals(ShadowToast.getTextOfLatestToast()), 50);
            runUntil(() -> false, 5);
            // Checked again after those rounds, because a later toast would replace the latest
            // text.
            assertEquals(context.getString(StringResIds.errorMessage), ShadowToast.getTextOfLatestToast());
            // The zip must still be a file; the install has to fail without deleting it.
            assertTrue(file(context, "bad.zip").isFile());
            assertFalse("bad".equals(prefs.getString("jdivinatBlemi", "")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aZipThatIsNoArchiveIsKeptAndNotInstalled() throws Exception {
        // Written into the app's files before the list is served, as plain text that is no zip
        // archive.
        Files.write(file(context, "bad.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        assertTheZipIsKeptWhenItsInstallFails();
    }

    @Test
    public void aZipOfAnotherKeyIsKeptAndNotInstalled() throws Exception {
        // The realm entry is made in the temporary folder, not in the app's files.
        File realm = folder.newFile("bad.realm");
        Files.write(realm.toPath(), "realm-text 1".getBytes(StandardCharsets.UTF_8));
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        // A well-formed zip whose one entry is AES-encrypted under the password "another key".
        new ZipFile(file(context, "bad.zip"), "another key".toCharArray()).addFile(realm, params);
        assertTheZipIsKeptWhenItsInstallFails();
    }

    @Test
    public void aDownloadCanBeStopped() throws Exception {
        // A server that sends half of the zip, then waits until the test lets it go on.
        CountDownLatch rest = new CountDownLatch(1);
        // Bound to loopback port 8790 with backlog 0, which lets the system choose the queue
        // length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8790), 0);
        server.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().endsWith("bibles.json")) {
                    byte[] list = "{\"bibles\": \"slow|Slow Version|en||0.01\"}".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, list.length);
                    out.write(list);
                    return;
                }
                // A length of 2 × 65536 = 131072 bytes is announced, but only the first 65536 are
                // sent before the wait, so the client keeps reading.
                exchange.sendResponseHeaders(200, 2 * 65536);
                out.write(new byte[65536]);
                out.flush();
                // Blocks this handler for up to 20 s until the test counts the latch down.
                rest.await(20, TimeUnit.SECONDS);
                // If the app has already closed the connection, this write throws, and the catch
                // below ends the handler.
                out.write(new byte[65536]);
            } catch (Exception e) {
                // the app closed the connection
            }
        });
        server.start();
        try {
            startDownload("slow");
            // A non-empty zip and a progress above 0 mean the download is midway, neither not
            // started nor finished.
            runUntil(() -> file(context, "slow.zip").length() > 0 && BibleApplication.downloadProgress > 0, 100);
            assertTrue(BibleApplication.isDownloading);

            // Stop opens a confirmation dialog, and its yes button does the cancel.
            ShadowDialog.getLatestDialog().findViewById(IdIds.stopButton).performClick();
            ShadowDialog.getLatestDialog().findViewById(IdIds.yesButton).performClick();
            // Releases the handler so its thread does not hold the connection for the rest of the
            // 20 s.
            rest.countDown();
            runUntil(() -> false, 10);

            assertFalse(BibleApplication.isDownloading);
            // The notification turns to the cancel title instead of the error title.
            assertEquals(context.getString(StringResIds.cancelDownloadTitle), notificationTitle());
            assertFalse(file(context, "slow.zip").exists());
            assertFalse(file(context, "slow.txt").exists());
            assertFalse(file(context, "slow.realm").exists());
        } finally {
            // Counted down again in case an assertion failed before the first countDown; counting
            // down a latch already at zero does nothing.
            rest.countDown();
            // Stops at once, without waiting for open exchanges to end.
            server.stop(0);
        }
    }
}
