/*
 * Drives the push-message service and the push-image task against a local development server under
 * Robolectric. Before each test the setup announces a validated network and moves the clock past
 * the reuse window of an earlier network answer. The shared helper then advances the main looper
 * in steps until a condition holds. One test posts two messages and inspects their notifications,
 * one checks that a token registration retried after an unreachable backend gets through and is
 * stored, and one serves five images, one already kept, and checks that only two new ones are
 * saved.
 */
package contemporary.english.bible.manseactivi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.ads2.PushImageTask;

import com.google.firebase.messaging.RemoteMessage;

import contemporary.english.bible.R;
import contemporary.english.bible.playedsajzf.ShadowProlo;

import devserver.LocalServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import run.AppLauncher;

/** Push messages shown as notifications, the device token registered with the backend, push images fetched. */
@RunWith(RobolectricTestRunner.class)
// AppUtils on Robolectric's clock, so a network answer given before the test's network is announced can expire
@Config(instrumentedPackages = "app.ads.AppUtils")
public class PushMessagesTest {
    /**
     * A fresh directory for each test; the image test serves it as the server's root.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        System.setProperty("devserver.port", "8790"); // the port of the app's server strings
        AppLauncher.announceValidatedNetwork(context);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // past AppUtils' 10 s reuse of an earlier network answer
    }

    @After
    public void tearDown() {
        System.clearProperty("devserver.port");
    }

    /**
     * Runs at most 200 rounds, each moving the main looper 100 ms of simulated time on and
     * sleeping 50 ms of real time for background threads; on timeout it returns quietly and the
     * caller's assertions report the failure.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Optional fields are left out of the bundle when null, so the service uses its own defaults,
     * as the second message of the first test shows.
     */
    private static RemoteMessage message(String title, String body, String icon, String clickAction, String color) {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1"); // a notification payload, as the host delivers it
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", body);
        if (icon != null) data.putString("gcm.n.icon", icon);
        if (clickAction != null) data.putString("gcm.n.click_action", clickAction);
        if (color != null) data.putString("gcm.n.color", color);
        return new RemoteMessage(data);
    }

    @Test
    public void aMessagePostsANotificationThatOpensWhatItNamesOrTheLauncher() throws Exception {
        MarvellCoasts service = Robolectric.buildService(MarvellCoasts.class).create().get();
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        service.onMessageReceived(message("Verse of the day", "Come and read", "ic_close", "contemporary.english.bible.OPEN", "#336699"));
        runUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification named = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Verse of the day", named.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and read", named.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_close, named.getSmallIcon().getResId());
        // "#336699" carries no alpha, and the colour is stored opaque, as 0xFF336699.
        assertEquals(0xFF336699, named.color);
        Intent opens = shadowOf(named.contentIntent).getSavedIntent();
        assertEquals("contemporary.english.bible.OPEN", opens.getAction());
        assertEquals(context.getPackageName(), opens.getPackage());

        service.onMessageReceived(message("News", "A plain message", null, null, null));
        runUntil(() -> shadowOf(manager).getAllNotifications().size() == 2);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The order of getAllNotifications is not relied on; the plain message is picked by its
        // title.
        Notification plain = "News".equals(all.get(0).extras.getString(Notification.EXTRA_TITLE)) ? all.get(0) : all.get(1);
        assertEquals(R.drawable.ic_ashiria_book, plain.getSmallIcon().getResId());
        assertEquals(ShadowProlo.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsStoredAndPostedAndAFailedRegistrationLetsTheNextRun() throws Exception {
        MarvellCoasts service = Robolectric.buildService(MarvellCoasts.class).create().get();

        // No backend: the registration ends with its error.
        service.onNewToken("token-down");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        LocalServer server = LocalServer.start(new File("server"));
        try {
            // Sent again until the guard of the failed one is released (its error arrives on the main looper).
            runUntil(() -> {
                // Once a request is recorded, no further call is made, so the body checked below
                // comes from "token-up".
                if (server.lastRequest("push/api-user/") == null) service.onNewToken("token-up");
                return server.lastRequest("push/api-user/") != null;
            });
            Map<String, String> request = server.lastRequest("push/api-user/");
            assertNotNull(request);
            JSONObject sent = new JSONObject(request.get("body"));
            assertEquals("token-up", sent.getString("gcm_regid"));
            assertEquals(context.getPackageName(), sent.getString("package"));
        } finally {
            server.stop();
        }
        // The token stays in the "chewedSpeec" preferences under "registration_id" after the
        // server has stopped.
        assertEquals("token-up", context.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE).getString("registration_id", ""));
    }

    @Test
    public void pushImagesDownloadAtMostTheirCountSkippingTheOnesKept() throws Exception {
        // Served as the server's root, so these files answer requests under the path "push/img/".
        File images = new File(folder.getRoot(), "push/img");
        assertTrue(images.mkdirs());
        BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Five 8x8 JPEGs, numbered 2, 3, 4, 5 and 7.
        for (int n : new int[] {2, 3, 4, 5, 7}) ImageIO.write(picture, "jpg", new File(images, "img_" + n + ".jpg"));
        // img_2 was downloaded on an earlier run; img_3 ships with the app as a drawable.
        File kept = new File(context.getFilesDir(), "contemporary_english_bible_img_2.nomedia");
        // Distinct bytes, so that an overwrite by the task would fail the last assertion.
        Files.write(kept.toPath(), new byte[] {1, 2, 3});

        LocalServer server = LocalServer.start(folder.getRoot());
        try {
            new PushImageTask(context, false).execute(); // a phone keeps two new images a run
            File fourth = new File(context.getFilesDir(), "contemporary_english_bible_img_4.nomedia");
            File fifth = new File(context.getFilesDir(), "contemporary_english_bible_img_5.nomedia");
            // Waits for both new files, then sleeps and idles more so that any further download
            // could land and the absence checks below mean something.
            runUntil(() -> fourth.isFile() && fifth.isFile());
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNotNull(server.lastRequest("push/img/"));
            // The image request carries the package name as "from".
            assertEquals(context.getPackageName(), server.lastRequest("push/img/").get("from"));
            assertTrue(fourth.isFile());
            assertTrue(fifth.isFile());
            // With 4 and 5 saved, 7 is not, which keeps the run to two new images.
            assertFalse(new File(context.getFilesDir(), "contemporary_english_bible_img_7.nomedia").exists());
            assertFalse(new File(context.getFilesDir(), "contemporary_english_bible_img_3.nomedia").exists());
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(kept.toPath()));
        } finally {
            server.stop();
        }
    }
}
