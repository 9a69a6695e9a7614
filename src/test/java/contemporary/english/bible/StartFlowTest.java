/*
 * Drives the app from its launcher activity through the real Application, with a local dev server
 * on port 8790, and follows each screen a screen starts until the expected one is in front. The
 * shared field front holds the controller of the screen now shown. runUntil replaces it whenever
 * that screen has started another, so conditions that read front.get() always see the latest
 * screen. Both tests share the app's state in one JVM, and name order puts the first-start test
 * ahead of the one that installs the Bible itself.
 */
package contemporary.english.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.GridView;

import app.ads2.AdConsentStore;

import contemporary.english.bible.playedsajzf.PhiliHouses;
import contemporary.english.bible.playedsajzf.ShadowProlo;

import devserver.LocalServer;

import java.io.File;
import java.time.Duration;

import models.BookInfo;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import run.AppLauncher;

/** The launcher through the real Application: a first start installs the Bible, the next shows the book grid. */
// The first start runs first, before another test has installed the Bible in this JVM.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartFlowTest {
    /**
     * Controller of the activity currently in front; set by each test before runUntil, then
     * swapped by runUntil for every screen the front one starts.
     */
    private ActivityController<? extends Activity> front;

    // Lets the start-up's threads and the main looper run, following each screen started, until done holds.
    private void runUntil(java.util.function.BooleanSupplier done) throws Exception {
        // At most 240 rounds of 250 ms real sleep plus 500 ms of looper time, about a minute of
        // wall time. It returns without failing when time runs out, and the caller's asserts then
        // report what is missing.
        for (int i = 0; i < 240; i++) {
            // Real sleep gives the start-up's background threads time to progress; idling the
            // looper alone only runs main-thread work.
            Thread.sleep(250);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (done.getAsBoolean()) return;
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // followed once; intents with no component are not followed.
            Intent next = Shadows.shadowOf(front.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Loads the started class by name and launches it with its own intent, so the
                // launcher-to-next-screen chain runs as on a device.
                front = AppLauncher.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
        }
    }

    @Test
    public void firstStartInstallsTheBibleAndTheNextShowsTheBooks() throws Exception {
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(new File("server"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            assertTrue(context instanceof BibleApplication);
            // Without a validated network the app's start-up would take its offline path.
            AppLauncher.announceValidatedNetwork(context);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            // Resolves the launcher intent as a home screen would, and the assert checks that
            // ShadowProlo is the entry the manifest declares.
            ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
            assertEquals(ShadowProlo.class.getName(), info.activityInfo.name);

            // First start: the launcher opens the import screen, which installs the bundled Bible.
            front = AppLauncher.start(ShadowProlo.class, launch);
            // Waits for both conditions, since PhiliHouses can be in front before the install has
            // set databaseReady.
            runUntil(() -> front.get() instanceof PhiliHouses && BibleApplication.databaseReady);
            assertTrue(front.get() instanceof PhiliHouses);
            assertTrue(BibleApplication.databaseReady);
            SharedPreferences prefs = context.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);
            assertTrue(prefs.getBoolean("mwatchCmfb", false));
            String version = prefs.getString("jdivinatBlemi", "");
            // The installed Realm file is named from the package and the version stored in prefs:
            // package name, ".", version, ".realm", in the files directory.
            assertTrue(new File(context.getFilesDir(), context.getPackageName() + "." + version + ".realm").isFile());
            assertTrue(AdConsentStore.INSTANCE.isDatabaseUsable(context, prefs, true));

            // Next start: the launcher goes on to the home screen with its book grid.
            front = AppLauncher.start(ShadowProlo.class, launch);
            // Waits for the grid's adapter as well, so the book count is not read before the
            // adapter is set.
            runUntil(() -> front.get() instanceof MainActivity
                    && ((GridView) front.get().findViewById(R.id.first_grid)).getAdapter() != null);
            assertTrue(front.get() instanceof MainActivity);
            GridView grid = front.get().findViewById(R.id.first_grid);
            // 66 entries, with Genesis first, show that the full book list was read from the
            // installed Bible.
            assertEquals(66, grid.getAdapter().getCount());
            assertEquals("Genesis", ((BookInfo) grid.getAdapter().getItem(0)).getName());
        } finally {
            // Stopping in finally frees port 8790 for the next test even when an assert fails.
            server.stop();
        }
    }

    @Test
    public void splashCoveredWhileItsCheckIsPendingGoesOnWhenShownAgain() throws Exception {
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(new File("server"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            AppLauncher.announceValidatedNetwork(context);
            // With the Bible already installed, the splash has nothing to import and should go
            // straight on to MainActivity.
            AppLauncher.installBible(context);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            front = AppLauncher.start(ShadowProlo.class, launch);
            // Something covers the splash before its first readiness check runs, and goes away again.
            front.pause();
            // Five seconds of looper time let any delayed checks come due while the splash is
            // paused; the resume must still let it reach MainActivity.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            front.resume();
            runUntil(() -> front.get() instanceof MainActivity);
            assertTrue(front.get() instanceof MainActivity);
        } finally {
            server.stop();
        }
    }
}
