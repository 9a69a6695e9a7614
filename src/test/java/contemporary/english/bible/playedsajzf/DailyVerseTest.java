package contemporary.english.bible.playedsajzf;

import static run.AppLauncher.run;
import static run.AppLauncher.runUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.ads.AppUtils;
import app.ads2.AdConsentStore;
import app.ads2.PushImageTask;
import app.ads2.VerseStore;

import contemporary.english.bible.MainActivity;
import contemporary.english.bible.R;

import devserver.LocalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import models.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import run.AppLauncher;

/** The daily and random verse screen (BurdensJudge), opened once the bundled Bible is installed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured and images decoded as on a device
public class DailyVerseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // One run of the app: it keeps its state in statics for the life of the process, as on a device.
    @Test
    public void everyJobOfTheVerseScreen() throws Exception {
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(new File("server"));
        try {
            AppLauncher.announceValidatedNetwork(context);
            // The import screen installs the bundled Bible, as on a first start.
            AppLauncher.installBible(context);

            randomModeShowsAVerseAndNewPicksAnotherWithANewBackground();
            tappingTheVerseOpensTheReaderThereAndHomeGoesHome();
            shareAsImageHandsTheSavedCaptureToTheChosenApp();
            newBackgroundsIncludeTheDownloadedOnes();
            dailyModeShowsTheStoredDailyVerseFromTheHomeMenu();
            shareOnApi28AsksForStorageFirstThenSavesTheCaptureInPictures(); // last: it changes the device
        } finally {
            server.stop();
        }
    }

    /** The stored daily verse carries its own book's chapter total, also where books stand in another order than their numbers. */
    @Test
    public void theStoredVerseCarriesTheChapterTotalOfItsBook() throws Exception {
        AppLauncher.installBible(context);
        // A translation that places Psalms (book 19, 150 chapters) 20th and Proverbs (book 20, 31 chapters) 19th.
        java.nio.file.Files.write(new File(contemporary.english.bible.BibleApplication.getFilesDirPath(), "libros_psx.xml").toPath(),
                ("<resources><integer-array name=\"kjerahmePfdn_psx\"><item>19</item><item>20</item></integer-array>"
                + "<integer-array name=\"fcircumcTake_psx\"><item>150</item><item>31</item></integer-array>"
                + "<string-array name=\"zfurtheFenced_psx\"><item>Psalms</item><item>Proverbs</item></string-array>"
                + "<integer-array name=\"sgirdedTys_psx\"><item>20</item><item>19</item></integer-array></resources>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        // The last-read verse, Psalm 23:1, is to be stored afresh.
        prefs.edit().putString("jdivinatBlemi", "psx").putString("qhezekCaesar", "1").putString("bnvkyCpvgi", "19|19|23|1").commit();
        VerseStore.INSTANCE.startDailyVerseUpdate(context, prefs);
        runUntil(() -> prefs.getString("qhezekCaesar", "").isEmpty() && prefs.getString("bnvkyCpvgi", "").split("\\|").length > 5);
        String[] stored = prefs.getString("bnvkyCpvgi", "").split("\\|");
        assertEquals("19|23|1", stored[1] + "|" + stored[2] + "|" + stored[3]);
        assertEquals("150", stored[5]);
    }

    private Activity open(Intent intent) throws Exception {
        Activity activity = AppLauncher.start(BurdensJudge.class, intent).visible().get();
        run(5);
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) {
            // screens started before this one (the import screen restarts the launcher)
        }
        return activity;
    }

    private Activity openRandom() throws Exception {
        return open(new Intent(context, BurdensJudge.class).putExtra("znarroZurisha", "Random"));
    }

    // Where a view stands on the screen.
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The shown verse is the store's text of the shown reference ("Name chapter:verse").
    private void assertShowsAStoredVerse(Activity activity) {
        String reference = text(activity, R.id.poLTd);
        int colon = reference.lastIndexOf(':'), space = reference.lastIndexOf(' ', colon);
        String name = reference.substring(0, space);
        int chapter = Integer.parseInt(reference.substring(space + 1, colon));
        int verse = Integer.parseInt(reference.substring(colon + 1));
        int book = 0;
        for (Object info : VerseStore.INSTANCE.loadBookList(context, "agoodnGalil")) {
            if (((BookInfo) info).getName().equals(name)) book = ((BookInfo) info).getBookNumber();
        }
        String stored = VerseStore.INSTANCE.getVerse(book, chapter, verse, "", null).getText();
        assertEquals(stored, text(activity, R.id.cnerHearz).replace("\"", ""));
    }

    private void randomModeShowsAVerseAndNewPicksAnotherWithANewBackground() throws Exception {
        Activity screen = openRandom();
        assertShowsAStoredVerse(screen);

        Set<String> references = new HashSet<>();
        Set<Object> backgrounds = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            screen.findViewById(R.id.dSyGb).performClick(); // "new"
            run(3);
            assertShowsAStoredVerse(screen);
            // The reference stands above the button row.
            assertTrue(onScreen(screen.findViewById(R.id.poLTd)).bottom
                    <= onScreen(screen.findViewById(R.id.concealphase_namestate)).top);
            references.add(text(screen, R.id.poLTd));
            backgrounds.add(screen.findViewById(R.id.nineLayout).getBackground().getConstantState());
        }
        assertTrue(references.size() > 1);
        assertTrue(backgrounds.size() > 1);
    }

    private void dailyModeShowsTheStoredDailyVerseFromTheHomeMenu() throws Exception {
        // The start-up stores the daily verse; the home menu's daily item opens it.
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        VerseStore.INSTANCE.startDailyVerseUpdate(context, prefs);
        runUntil(() -> !prefs.getString("bnvkyCpvgi", "").isEmpty());
        Activity home = AppLauncher.start(MainActivity.class, new Intent(context, MainActivity.class)).get();
        run(3);
        while (Shadows.shadowOf(home).getNextStartedActivity() != null) {
            // screens started before this one
        }
        Shadows.shadowOf(home).clickMenuItem(R.id.menu_daily);
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(BurdensJudge.class.getName(), next.getComponent().getClassName());

        Activity screen = open(next);
        assertShowsAStoredVerse(screen);
        // The same verse each time it is opened: the stored one.
        assertEquals(text(screen, R.id.poLTd), text(open(next), R.id.poLTd));
    }

    private void newBackgroundsIncludeTheDownloadedOnes() throws Exception {
        // The home screen downloads the server's extra backgrounds (PushImageTask), once online (the
        // app keeps a network check for 10 s).
        runUntil(() -> AppUtils.INSTANCE.isNetworkAvailable(context));
        new PushImageTask(context, false).execute();
        File files = context.getFilesDir();
        runUntil(() -> new File(files, "contemporary_english_bible_img_5.nomedia").isFile()
                && new File(files, "contemporary_english_bible_img_7.nomedia").isFile());

        Activity screen = openRandom();
        boolean downloaded = false, bundled = false;
        for (int i = 0; i < 150 && !(downloaded && bundled); i++) {
            screen.findViewById(R.id.cNtTae).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Drawable background = screen.findViewById(R.id.nineLayout).getBackground();
            if (background instanceof BitmapDrawable) {
                assertTrue(((BitmapDrawable) background).getBitmap().getWidth() > 0); // drawn from the downloaded file
                downloaded = true;
            } else bundled = true;
        }
        assertTrue(downloaded);
        assertTrue(bundled);
    }

    // An app that takes shared images; with a package it also counts as that app being installed.
    private void installShareTarget(String pkg) {
        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        ComponentName target = new ComponentName(pkg, pkg + ".Share");
        pm.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/jpeg");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(target, filter);
        // As a device does, the install is broadcast, so a package answer the app cached before it is dropped.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the chooser that the share hands to ACTION_SEND; returns the shared intent.
    private Intent sharedIntent(Activity screen) throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) {
            run(1);
            chooser = shadow.getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private void shareAsImageHandsTheSavedCaptureToTheChosenApp() throws Exception {
        installShareTarget("org.example.gallery");
        installShareTarget("com.whatsapp");
        // The device's media store takes the saved images.
        ShadowContentResolver media = Shadows.shadowOf(context.getContentResolver());
        media.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), new ByteArrayOutputStream());
        Activity screen = openRandom();

        screen.findViewById(R.id.uaeArapX).performClick(); // share to any app
        Intent send = sharedIntent(screen);
        assertEquals("image/jpeg", send.getType());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), send.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        View root = screen.findViewById(R.id.nineLayout);
        assertEquals(root.getWidth(), image.getWidth()); // the screen's capture
        assertEquals(root.getHeight(), image.getHeight());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(screen, R.id.poLTd)));

        screen.findViewById(R.id.nevahktF).performClick(); // WhatsApp
        send = sharedIntent(screen);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void shareOnApi28AsksForStorageFirstThenSavesTheCaptureInPictures() throws Exception {
        installShareTarget("org.example.gallery");
        Activity screen = openRandom();
        int sdk = Build.VERSION.SDK_INT;
        // As on an API 28 device, where the manifest's storage permission (maxSdkVersion 28) is requested,
        // the public Pictures folder lies in the external storage (Robolectric keeps the two apart) and the
        // manifest's FileProvider exists.
        PackageInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.buildContentProvider(FileProvider.class).create(context.getPackageManager()
                .resolveContentProvider(context.getPackageName() + ".provider", PackageManager.GET_META_DATA));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/" + context.getString(R.string.app_name));
        try {
            screen.findViewById(R.id.cAralz).performClick();
            run(2);
            ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Shadows.shadowOf(screen).getNextStartedActivity().getAction());
            assertFalse(folder.exists());

            // The user allows it: the capture is saved in Pictures/<app name> (then shared through the
            // FileProvider; Robolectric on Java 17 cannot close a provider's file without --add-opens).
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            runUntil(() -> folder.list() != null && folder.list().length == 1 && folder.listFiles()[0].length() > 0);
            assertTrue(folder.listFiles()[0].getName().endsWith(".jpg"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private void tappingTheVerseOpensTheReaderThereAndHomeGoesHome() throws Exception {
        Activity screen = openRandom();
        String reference = text(screen, R.id.poLTd);
        screen.findViewById(R.id.cnerHearz).performClick();
        Intent reader = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(AmazemeGenerat.class.getName(), reader.getComponent().getClassName());
        assertEquals(reference, reader.getStringExtra("BookName") + " " + reader.getIntExtra("Chap", 0) + ":" + reader.getIntExtra("Ver", 0));
        // The reader opens at that book.
        BookInfo book = VerseStore.INSTANCE.getBook(context, reader.getIntExtra("Book", 0));
        assertEquals(reader.getStringExtra("BookName"), book.getName());
        assertEquals(book.getChapterCount(), reader.getIntExtra("ChapQuant", 0));

        screen.findViewById(R.id.anoTu).performClick();
        Intent home = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }
}
