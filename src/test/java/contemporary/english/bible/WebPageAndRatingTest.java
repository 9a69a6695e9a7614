/*
 * Tests the DungeWitness web page, the rate dialog with Play's in-app review, the splash's in-app
 * update, the relaunch after a long pause and the shortcut offer, starting screens through
 * AppLauncher and driving them with Robolectric shadows. Two shadow factories swap Play's review
 * and update managers for the libraries' fakes. Their static fields are the channel between test
 * and app: launched counts review flows, unavailable makes the review request fail, and manager
 * exposes the update fake. The helpers online, openPage and showsText are shared by the tests.
 * Tests that need the dev server start it on port 8790 and stop it in finally.
 */
package contemporary.english.bible;

import static contemporary.english.bible.HomeScreenTest.assertOpens;
import static contemporary.english.bible.HomeScreenTest.clearStarted;
import static run.AppLauncher.installBible;
import static contemporary.english.bible.HomeScreenTest.next;
import static run.AppLauncher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.IdIds;
import app.ads.AppUtils;
import app.ads.ShortcutHelper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import contemporary.english.bible.playedsajzf.AmazemeGenerat;
import contemporary.english.bible.playedsajzf.DungeWitness;
import contemporary.english.bible.playedsajzf.ShadowProlo;
import contemporary.english.bible.playedsajzf.VintagHelbah;

import devserver.LocalServer;

import java.io.File;
import java.time.Duration;
import java.util.List;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import run.AppLauncher;

/**
 * The web page screen, the rate dialog with Play's in-app review, the splash's in-app update check, the shortcut
 * offer and the resume after four hours. Play's review and update services cannot run here: their factories hand
 * out the libraries' own fakes (FakeReviewManager, FakeAppUpdateManager).
 * The offline web page runs first, before any test has announced a network (NAME_ASCENDING).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = {WebPageAndRatingTest.PlayReviewFactory.class, WebPageAndRatingTest.PlayUpdateFactory.class},
        instrumentedPackages = {"com.google.android.play.core.review", "com.google.android.play.core.appupdate"})
public class WebPageAndRatingTest {
    // The test application; screens started here run against it and the preferences below.
    private final Context context = RuntimeEnvironment.getApplication();
    // The app's preferences file; tests read values the app stores there and seed values before
    // starting screens.
    private final SharedPreferences prefs = context.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);


    /** Play's review factory hands out the library's fake, which counts the review flows launched. */
    @Implements(ReviewManagerFactory.class)
    public static class PlayReviewFactory {
        /**
         * Counts launchReviewFlow calls; the rate test expects 1 after the stars and still 1 after
         * the store-page paths.
         */
        static int launched;
        /**
         * When true, requestReviewFlow returns a failed task, which drives the app's fallback to
         * the store page.
         */
        static boolean unavailable;

        @Implementation
        protected static ReviewManager create(Context context) {
            return new FakeReviewManager(context) {
                @Override
                public Task<ReviewInfo> requestReviewFlow() {
                    // Tasks.forException gives an already-completed failed task, so the app's
                    // failure listener runs without any waiting.
                    return unavailable ? Tasks.forException(new IllegalStateException("Play Store unavailable")) : super.requestReviewFlow();
                }


                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                    // Counted before delegating, so a launch is recorded whatever the fake's own
                    // task does.
                    launched++;
                    return super.launchReviewFlow(activity, info);
                }
            };
        }
    }

    /** Play's update factory hands out the library's fake with an update available. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayUpdateFactory {
        /**
         * The last fake created, which the update test polls; it stays null until the app asks the
         * factory for a manager.
         */
        static FakeAppUpdateManager manager;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            manager = new FakeAppUpdateManager(context);
            // Offers available version code 2 with the immediate update type allowed, so an
            // immediate flow can start.
            manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
            return manager;
        }
    }

    // Depth-first search of the view tree for a TextView whose text equals the given string
    // character for character; contentEquals compares any CharSequence, styled text included.
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    // The device gets a validated network; the app's network check (which keeps an answer for 10 s) then says online.
    private void online() throws InterruptedException {
        AppLauncher.announceValidatedNetwork(context);
        // Polls up to 120 times at 100 ms, 12 s in all, which outlasts the 10 s the app keeps a
        // network answer, so a stored offline answer can expire.
        for (int i = 0; i < 120 && !AppUtils.INSTANCE.isNetworkAvailable(context); i++) Thread.sleep(100);
        assertTrue(AppUtils.INSTANCE.isNetworkAvailable(context));
    }

    // Starts the page with the given whoUrl extra and runs the app for one step so it can load or
    // show its offline state.
    private DungeWitness openPage(String whoUrl) throws InterruptedException {
        DungeWitness page = (DungeWitness) AppLauncher.start(DungeWitness.class,
                new Intent(context, DungeWitness.class).putExtra("whoUrl", whoUrl)).get();
        run(1);
        return page;
    }

    @Test
    public void dungeWitnessOfflineShowsNoConnection() throws Exception {
        // Runs first by name order, before any test announces a network: nothing is loaded and the
        // no_connection text is shown.
        DungeWitness page = openPage("str");
        WebView web = page.findViewById(R.id.web_view);
        assertNull(Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue(showsText(page.getWindow().getDecorView(), context.getString(R.string.no_connection)));
    }

    @Test
    public void dungeWitnessShowsAPageThatLoadsAfterAFailedOne() throws Exception {
        DungeWitness page = openPage("str");
        WebView web = page.findViewById(R.id.web_view);
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        // Main-frame request for the error callback; the asserts below show that such an error
        // hides the web view.
        android.webkit.WebResourceRequest mainFrame = new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse("http://127.0.0.1:8790/web/str/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
        // The page fails to load and is hidden; the user retries and it loads.
        client.onPageStarted(web, "http://127.0.0.1:8790/web/str/", null);
        // The error argument is null; the page's reaction depends only on the request.
        client.onReceivedError(web, mainFrame, null);
        client.onPageFinished(web, "http://127.0.0.1:8790/web/str/");
        // Start, error and finish leave the view INVISIBLE; the next start and finish with no
        // error end VISIBLE.
        assertEquals(View.INVISIBLE, web.getVisibility());
        client.onPageStarted(web, "http://127.0.0.1:8790/web/str/", null);
        client.onPageFinished(web, "http://127.0.0.1:8790/web/str/");
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void dungeWitnessShowsThePageHandlesLinksAndGoesBackThroughHistory() throws Exception {
        online();
        DungeWitness page = openPage("vid");
        WebView web = page.findViewById(R.id.web_view);
        // A short name such as "vid" is loaded as base_url followed by "vid/".
        assertEquals(context.getString(R.string.base_url) + "vid/", Shadows.shadowOf(web).getLastLoadedUrl());
        // A full URL is loaded unchanged.
        DungeWitness full = openPage("http://127.0.0.1:8790/web/str/");
        assertEquals("http://127.0.0.1:8790/web/str/", Shadows.shadowOf((WebView) full.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Clears the intents started so far, so next(page) below sees only what the link handling
        // starts.
        clearStarted(page);

        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        // A mailto link is taken from the page, and the started intent wraps a SEND whose address
        // and subject come from the link.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:someone@example.org?subject=Hello"));
        Intent email = next(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("someone@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // A tel link becomes ACTION_DIAL with the same tel: data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5550100"));
        Intent dial = next(page);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        // WhatsApp links are kept from the page; plain links load in the page itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=hi"));
        // The WhatsApp link is taken from the page but starts nothing.
        assertNull(next(page));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8790/web/str/"));

        // Back walks the page history first (the user followed a link), then closes the screen.
        Shadows.shadowOf(web).pushEntryToHistory(context.getString(R.string.base_url) + "vid/");
        Shadows.shadowOf(web).pushEntryToHistory("http://127.0.0.1:8790/web/str/");
        page.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, Shadows.shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void inAppUpdateAtTheSplashStartsTheImmediateFlow() throws Exception {
        // The Bible is installed first so the splash goes on to its config and update check
        // instead of importing.
        installBible(context);
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(new File("server"));
        try {
            online();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            AppLauncher.start(ShadowProlo.class, launch);
            // The splash parses the config on its own thread 3 s (real time) after the answer, while its readiness
            // checks, 1-2 s apart, run on the main looper: the looper is let run at half speed, so that those checks
            // do not outrun the parse on a loaded machine.
            for (int i = 0; i < 200 && (PlayUpdateFactory.manager == null || !PlayUpdateFactory.manager.isImmediateFlowVisible()); i++) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertNotNull(PlayUpdateFactory.manager);
            assertTrue(PlayUpdateFactory.manager.isImmediateFlowVisible());
        } finally {
            server.stop();
        }
    }

    @Test
    public void rateDialogLeadsToTheInAppReviewOrTheStoreAndStoresTheAnswer() throws Exception {
        installBible(context);
        // Every home screen in this test is started with the same znarroZurisha extra.
        MainActivity home = (MainActivity) AppLauncher.start(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("znarroZurisha", "wshookHizvd")).get();
        run(2);
        clearStarted(home);

        // The toolbar title offers the rating; the stars lead to Play's in-app review.
        home.findViewById(R.id.titleToolBar).performClick();
        // The rate dialog is the latest dialog shown after the title click.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(IdIds.img_stars).performClick();
        run(1);
        assertFalse(rate.isShowing());
        // The stars launch one review flow, start no activity and store 2 under byieldsBrassNow.
        assertEquals(1, PlayReviewFactory.launched);
        assertNull(next(home));
        assertEquals(2, prefs.getInt("byieldsBrassNow", 0));

        // "No" stores the refusal.
        home.findViewById(R.id.titleToolBar).performClick();
        ShadowDialog.getLatestDialog().findViewById(IdIds.btn_no).performClick();
        // The refusal stores 1 under the same key, replacing the 2.
        assertEquals(1, prefs.getInt("byieldsBrassNow", 0));

        // With the remote "rate_nativo" off, "Yes" opens the store page instead.
        prefs.edit().putInt("rate_nativo", 0).commit();
        MainActivity storeRate = (MainActivity) AppLauncher.start(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("znarroZurisha", "wshookHizvd")).get();
        run(2);
        clearStarted(storeRate);
        storeRate.findViewById(R.id.titleToolBar).performClick();
        ShadowDialog.getLatestDialog().findViewById(IdIds.btn_yes).performClick();
        run(1);
        assertEquals(1, PlayReviewFactory.launched);
        // The store intent's data ends with details?id= and the app's package name.
        assertTrue(next(storeRate).getDataString().endsWith("details?id=contemporary.english.bible"));

        // When Play's review service fails, the stars open the store page, once.
        prefs.edit().putInt("rate_nativo", 1).commit();
        // Restores rate_nativo to 1 so the stars would use the in-app review, then makes Play's
        // review request fail.
        PlayReviewFactory.unavailable = true;
        MainActivity failing = (MainActivity) AppLauncher.start(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("znarroZurisha", "wshookHizvd")).get();
        run(2);
        clearStarted(failing);
        failing.findViewById(R.id.titleToolBar).performClick();
        ShadowDialog.getLatestDialog().findViewById(IdIds.img_stars).performClick();
        run(1);
        assertTrue(next(failing).getDataString().endsWith("details?id=contemporary.english.bible"));
        // The second next() is null: the failure led to exactly one store intent.
        assertNull(next(failing));
        PlayReviewFactory.unavailable = false;
    }

    @Test
    public void resumeAfterFourHoursReopensTheLastVerseThroughTheLauncher() throws Exception {
        installBible(context);
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(new File("server"));
        try {
            online();
            // Exodus 5, opened from the chapters screen (which stores the book and chapter).
            prefs.edit().putInt("lastBook", 2).putString("lastExodus", "5").commit();
            ActivityController<? extends Activity> reader = AppLauncher.start(AmazemeGenerat.class, new Intent(context, AmazemeGenerat.class)
                    .putExtra("Book", 2).putExtra("Chap", 5).putExtra("ChapQuant", 40).putExtra("BookName", "Exodus")
                    .putExtra("znarroZurisha", "Chap"));
            run(3);
            // Pausing then stopping puts the reader in the background, as when the user leaves the
            // app.
            reader.pause().stop();
            clearStarted(reader.get());
            // Five hours pass.
            prefs.edit().putLong("zjoshuaBaptizi", System.currentTimeMillis() / 1000L - 5 * 3600).commit();
            // Restarting runs the reader's return-to-foreground path, which should see the long
            // gap and start the launcher.
            reader.restart();
            Intent relaunch = null;
            // Polls up to 20 steps for the relaunch intent.
            for (int i = 0; i < 20 && relaunch == null; i++) {
                run(1);
                relaunch = next(reader.get());
            }
            assertOpens(ShadowProlo.class, relaunch);
            assertEquals("Remember", relaunch.getStringExtra("Action"));

            // The launcher hands the action to the home screen, which reopens the verse.
            ActivityController<? extends Activity> front = AppLauncher.start(ShadowProlo.class, relaunch);
            Intent verse = null;
            for (int i = 0; i < 80 && verse == null; i++) {
                run(1);
                Intent started = next(front.get());
                if (started == null || started.getComponent() == null) continue;
                if (started.getComponent().getClassName().equals(AmazemeGenerat.class.getName())) verse = started;
                else front = AppLauncher.start(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
            }
            assertNotNull(verse);
            // The verse intent carries the action and the same book, chapter, chapter count and
            // name the reader was opened with.
            assertEquals("Remember", verse.getStringExtra("znarroZurisha"));
            assertEquals(2, verse.getIntExtra("Book", 0));
            assertEquals(5, verse.getIntExtra("Chap", 0));
            assertEquals(40, verse.getIntExtra("ChapQuant", 0));
            assertEquals("Exodus", verse.getStringExtra("BookName"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void shortcutOfferPinsTheLauncherShortcut() throws Exception {
        installBible(context);
        // Notifications are allowed here, which the home screen's run requires before offering the
        // shortcut.
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A counted run of the home screen with notifications allowed offers the shortcut.
        AppLauncher.start(MainActivity.class, new Intent(context, MainActivity.class).putExtra("znarroZurisha", "judohkTimothe"));
        run(3);
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one pinned shortcut, an ACTION_MAIN intent for the launcher activity, and
        // shorcutInstalled set to 1.
        assertEquals(1, pinned.size());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
        assertEquals(ShadowProlo.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(1, prefs.getInt("shorcutInstalled", 0));

        // The chapters screen offers it on even runs until it is installed for this version.
        prefs.edit().putInt("shorcutInstalled", 0).putInt("numRun", 2).commit();
        BibleApplication.shortcutPrompted = false;
        AppLauncher.start(VintagHelbah.class, new Intent(context, VintagHelbah.class)
                .putExtra("Book", 2).putExtra("BookName", "Exodus").putExtra("znarroZurisha", "Main").putExtra("ChapQuant", 40));
        run(3);
        assertEquals(1, prefs.getInt("shorcutInstalled", 0));
    }

    @Test
    public void shortcutOfferBeforeAndroid8GoesToTheLauncher() throws Exception {
        // A plain Activity is enough as the host, since only ShortcutHelper's behaviour is
        // checked.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 25 (N_MR1), below Android 8, and restores the real SDK_INT in
        // finally so later code sees the true level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            ShortcutHelper.INSTANCE.addShortcut(home);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        List<Intent> sent = Shadows.shadowOf((Application) context).getBroadcastIntents();
        // The last broadcast sent is the legacy INSTALL_SHORTCUT request.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertNull(install.getPackage()); // the launcher is another app
    }
}
