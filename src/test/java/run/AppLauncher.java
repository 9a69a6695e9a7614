package run;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.playedsajzf.PhiliHouses;
import devserver.LocalServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command (not a test; asserts nothing): starts the local server stand-in, then the
 * launcher activity of the merged manifest through the real Application, lets the main looper run the
 * start-up and saves a PNG of the screen in front as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    // The splash screen keeps drawing off until the start-up ends, so the activity is not made visible here.
    public static ActivityController<? extends Activity> start(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
    }

    // Lets the app's own threads run, then the main looper, a round at a time.
    public static void run(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    // Runs rounds until done holds, 200 at most, and asserts that it does.
    public static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) run(1);
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    // Robolectric's default network is not validated: the system's callbacks are told that it is.
    // The import screen installs the bundled Bible, as on a first start; then the started screens are forgotten.
    public static Activity installBible(Context context) throws InterruptedException {
        BibleApplication.databaseReady = false; // may be left set by an earlier test in this JVM
        Activity importer = start(PhiliHouses.class, new Intent(context, PhiliHouses.class)).get();
        SharedPreferences prefs = context.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);
        for (int i = 0; i < 200 && !(importer.isFinishing() && BibleApplication.databaseReady); i++) run(1);
        org.junit.Assert.assertTrue(BibleApplication.databaseReady);
        // VerseStore keeps the preferences of the JVM's first Application (a device process has one): the
        // installed flag it wrote there is set here too when an earlier test of the class came first.
        prefs.edit().putBoolean("mwatchCmfb", true).commit();
        while (Shadows.shadowOf((android.app.Application) context).getNextStartedActivity() != null) ;
        return importer;
    }

    public static void announceValidatedNetwork(android.content.Context context) {
        android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (android.net.ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    @Test
    public void start() throws Exception {
        System.setProperty("devserver.port", "8790"); // the port of the server URLs in res/values/config.xml
        LocalServer server = LocalServer.start(new File("server"));
        try {
            android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
            announceValidatedNetwork(context);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
            Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> front = start(launcher, launch);
            for (int i = 0; i < 80; i++) {
                Thread.sleep(250); // lets the start-up's own threads run
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Intent next = Shadows.shadowOf(front.get()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    front = start(cls, next);
                }
            }
            View root = front.visible().get().getWindow().getDecorView();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + front.get().getClass().getName() + " saved as target/screen.png");
        } finally {
            server.stop();
        }
    }
}
