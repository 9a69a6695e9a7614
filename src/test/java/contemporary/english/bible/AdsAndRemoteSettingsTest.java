package contemporary.english.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ads.AdManager;
import app.ads.AppOpenAdManager;
import app.ads.AppUtils;


import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.playedsajzf.ShadowProlo;
import contemporary.english.bible.playedsajzf.VintagHelbah;
import contemporary.english.bible.playedsajzf.WheatPlainl;

import devserver.LocalServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import run.AppLauncher;

/** Remote settings fetched at the splash, consent, the exit dialog's ad and a subscriber's screens, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
// AppUtils and the banner cool-downs on Robolectric's clock, so a network answer given before the test's network is
// announced, or a banner of an earlier test, can expire
@Config(instrumentedPackages = {"app.ads.AppUtils", "app.ads.BannerWebLoader", "app.ads.InterstitialAdManager"})
public class AdsAndRemoteSettingsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("devserver.port", "8790"); // the port of the app's server strings
        AppLauncher.announceValidatedNetwork(context);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // past AppUtils' 10 s reuse of an earlier network answer
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("devserver.port");
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    @Test
    public void theSplashStoresTheRemoteSettingsAndTheySwitchTheFeatures() throws Exception {
        File config = new File(folder.getRoot(), "config/" + context.getPackageName() + ".json");
        assertTrue(config.getParentFile().mkdirs());
        Files.write(config.toPath(), ("{\"natives\":3,\"inters\":0,\"exits\":1,\"toolbar\":0,\"nat\":1,\"store\":1,"
                + "\"video\":1,\"shortcut\":1,\"call_prompt\":1,\"first_inter\":2,\"other_inter\":4,\"splash\":0,"
                + "\"remember\":1,\"shop\":0,\"rate_nativo\":1,\"listado\":1,\"iportiJoknea\":4,\"exit_ad\":0}")
                .getBytes(StandardCharsets.UTF_8));
        server = LocalServer.start(folder.getRoot());
        prefs.edit().putBoolean("mwatchCmfb", true).commit(); // a later start: the Bible was installed before
        ShadowSystemClock.advanceBy(Duration.ofHours(13)); // AppUtils' clock at a real date: no fetch within the last 12 h

        AppLauncher.start(ShadowProlo.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        runUntil(() -> prefs.getInt("exit_ad", -1) == 0);

        // The request went out with its payload (encoded as the server stand-in reads it).
        assertFalse(server.lastRequest("config/" + context.getPackageName() + ".json").get("payload").isEmpty());
        assertEquals(3, prefs.getInt("natives", -1));
        assertEquals(0, prefs.getInt("inters", -1));
        assertEquals(0, prefs.getInt("splash", -1));
        assertEquals(0, prefs.getInt("canbuy", -1));
        assertEquals(1, prefs.getInt("las_biblias", -1));
        // The features they name: the store and video menu items, the interstitial counts, the shop.
        assertTrue(AppUtils.INSTANCE.isFlagEnabled(context, "str"));
        assertTrue(AppUtils.INSTANCE.isFlagEnabled(context, "vid"));
        assertEquals(2, AdManager.getInstance().getFirstInterstitialCount(context));
        assertEquals(4, AdManager.getInstance().getOtherInterstitialCount(context));
        assertEquals(3, AdManager.getInstance().getNativeAdType(context));
        Activity shop = AppLauncher.start(WheatPlainl.class, new Intent(context, WheatPlainl.class)).get();
        assertEquals(View.GONE, shop.findViewById(R.id.subscribeButton).getVisibility());
    }

    @Test
    public void theChaptersScreenAsksForConsentAndItsAnswerLetsTheAdsStart() throws Exception {
        server = LocalServer.start(new File("server"));
        AppLauncher.installBible(context); // the content screens need the Bible
        // Consent applies (the consent platform's own setting) and none is stored: the start-up keeps the ads off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IABTCF_gdprApplies", 1).commit();
        prefs.edit().remove("consentStatus").commit();
        app.ads2.AdConsentStore.INSTANCE.loadConsent(context);
        assertFalse(BibleApplication.adConsentGiven);

        AppLauncher.start(VintagHelbah.class, new Intent(context, VintagHelbah.class).putExtra("Book", 1)
                .putExtra("BookName", "Genesis").putExtra("znarroZurisha", "Main").putExtra("ChapQuant", 50));
        runUntil(() -> prefs.contains("consentStatus"));
        assertEquals(1, prefs.getInt("consentStatus", 0)); // the stand-in's answer: not required
        assertTrue(BibleApplication.adConsentGiven);
    }

    @Test
    public void theExitDialogShowsItsAdAndASubscriberGetsNone() throws Exception {
        server = LocalServer.start(new File("server"));
        AppLauncher.installBible(context); // the content screens need the Bible

        MainActivity home = (MainActivity) AppLauncher.start(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("znarroZurisha", "judohkTimothe")).get();
        runUntil(() -> ((GridView) home.findViewById(R.id.first_grid)).getAdapter() != null); // its listeners are set up
        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        FrameLayout adLayout = exit.findViewById(R.id.adLayout_f);
        runUntil(() -> adLayout.getChildCount() > 0);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        WebView web = (WebView) adLayout.getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("http://127.0.0.1:8790/a/" + context.getPackageName() + ".banner.html?f=m&i="));
        exit.dismiss();

        // A subscriber: the dialog keeps its ad area hidden.
        prefs.edit().putBoolean("ishephiFails", true).commit();
        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog subscriberExit = ShadowDialog.getLatestDialog();
        assertTrue(subscriberExit != exit && subscriberExit.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FrameLayout noAd = subscriberExit.findViewById(R.id.adLayout_f);
        assertEquals(View.GONE, noAd.getVisibility());
        assertEquals(0, noAd.getChildCount());
    }

    @Test
    public void anInterstitialAtItsCapOpensTheHouseLinkWhenNoAdNetworkFills() throws Exception {
        prefs.edit().putInt("inters", 1).putInt("first_inter", 1).putInt("other_inter", 2).commit();
        // As in a new process: no interstitial counted yet.
        BibleApplication.interstitialCallCount = 0;
        BibleApplication.counterInitialized = false;
        BibleApplication.interstitialPending = false;
        runUntil(() -> BibleApplication.initAdsCalled); // the ad start, which BibleApplication runs for a consenting non-subscriber

        // As the reader does on a chapter load; the first call is the first_inter-th one.
        AdManager.getInstance().showInterstitial(context, null, false, app.ads.InterstitialAdManager.getInstance(),
                app.ads.AdMobAdLoader.getInstance(), app.ads.PangleAdLoader.getInstance());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(context.getString(R.string.siteUrl) + "r/?i="));
    }

    @Test
    public void anInterstitialWhileLeavingTheAppOpensTheHouseLinkAndDoesNotBlockTheNextOne() {
        prefs.edit().putBoolean("isExitApp", true).commit();
        assertTrue(app.ads2.InterstitialAdManager.showAd(context, null));
        assertTrue(app.ads2.InterstitialAdManager.showAd(context, null)); // no ad callback is waited for
    }

    @Test
    public void onAFastConnectionTheNativeAdFallsBackThroughTheNetworksToTheWebBanner() throws Exception {
        server = LocalServer.start(new File("server"));
        prefs.edit().putInt("natives", 2).commit(); // natives: AdMob native, then banner, then Pangle
        AppLauncher.installBible(context); // the content screens need the Bible
        // The home screen, shown: ads go only in a shown container of the screens that carry them.
        Activity host = AppLauncher.start(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra("znarroZurisha", "judohkTimothe")).visible().get();
        FrameLayout container = new FrameLayout(host);
        ((android.view.ViewGroup) host.findViewById(android.R.id.content)).addView(container);
        BibleApplication.connectionFast = true; // the speed probe found the connection fast
        // Robolectric's clock starts afresh in each test: past the banner cool-downs that an earlier test's banner left.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));

        app.ads.InterstitialAdManager.getInstance().showBannerAd(context, (androidx.appcompat.app.AppCompatActivity) host, false,
                container, AdManager.getInstance(), app.ads.AdMobAdLoader.getInstance(), app.ads.PangleAdLoader.getInstance());
        assertEquals(app.AnimIds.modeOne, AdManager.getInstance().getNativeAdLayout()); // the native layout of the day theme (modType 1)
        // Each network in turn fails or times out (15 s, 10 s) on the main looper's clock.
        for (int i = 0; i < 180 && !(container.getChildAt(0) instanceof WebView); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // No network fills here (stand-ins): the chain ends in the house web banner.
        WebView web = (WebView) container.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:8790/a/" + context.getPackageName() + ".banner.html?f=m&i="));
    }

    @Test
    public void theSplashShowsAnAppOpenAdThatLoadsAndThenOpensTheBooks() throws Exception {
        server = LocalServer.start(new File("server"));
        prefs.edit().putInt("splash", 1).putBoolean("mwatchCmfb", true).commit(); // a later start, the setting allows it
        BibleApplication.splashMayProceed = false; // as in a new process: the start-up has not gone on yet
        List<Activity> shownOn = new ArrayList<>();
        AppOpenAd.nextFill = new AppOpenAd() { // the ad the network fills this time
            FullScreenContentCallback callback;
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }
            @Override public void show(Activity activity) {
                shownOn.add(activity);
                assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()); // before the books
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        };

        AppLauncher.start(ShadowProlo.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AppLauncher.runUntil(() -> !shownOn.isEmpty());
        assertTrue(shownOn.get(0) instanceof ShadowProlo);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anAppOpenAdRunsItsListenerWhenItClosesThoughNothingElseHoldsIt() throws Exception {
        FullScreenContentCallback[] shown = {null};
        AppOpenAd.nextFill = new AppOpenAd() {
            FullScreenContentCallback callback;
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }
            @Override public void show(Activity activity) { shown[0] = callback; }
        };
        AppOpenAdManager.getInstance().releaseAd();
        BibleApplication.appOpenAdLoading = false; // no load pending
        Activity splash = Robolectric.buildActivity(ShadowProlo.class).get(); // the screen the ad is kept for
        AppOpenAdManager.getInstance().loadAd(splash);
        shadowOf(Looper.getMainLooper()).idle();

        boolean[] finished = {false};
        AppOpenAdManager.getInstance().showAd(() -> finished[0] = true);
        assertNotNull(shown[0]);
        for (int i = 0; i < 5; i++) { System.gc(); Thread.sleep(20); } // the ad is on screen a while
        shown[0].onAdDismissedFullScreenContent();
        assertTrue(finished[0]);
        BibleApplication.appOpenAdLoaded = false;
    }

    /** Firebase Analytics, observed where the app hands it its events. */
    @Implements(FirebaseAnalytics.class)
    public static class LoggedEvents {
        static volatile boolean collecting;
        static final List<Object[]> events = new ArrayList<>();

        @Implementation
        protected void setAnalyticsCollectionEnabled(boolean enabled) { collecting = enabled; }

        @Implementation
        protected void logEvent(String name, Bundle params) { events.add(new Object[] {name, params}); }

        static Bundle find(String name, String key, String value) {
            for (Object[] event : events)
                if (event[0].equals(name) && value.equals(((Bundle) event[1]).getString(key))) return (Bundle) event[1];
            return null;
        }
    }

    @Test
    @Config(shadows = LoggedEvents.class)
    public void analyticsStartsAfterTheHomeScreenAndLogsTheScreensAndMenuChoices() throws Exception {
        server = LocalServer.start(new File("server"));
        AppLauncher.installBible(context); // the content screens need the Bible
        MainActivity home = (MainActivity) AppLauncher.start(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("znarroZurisha", "judohkTimothe")).get();
        AppLauncher.runUntil(() -> LoggedEvents.collecting); // 15 s after the start

        home.onOptionsItemSelected(HomeScreenTest.optionsMenu(home).findItem(R.id.menu_favorites));
        Bundle menu = LoggedEvents.find("home_menu", "action", "Click");
        assertNotNull(menu);
        assertEquals("Favorites", menu.getString("label"));

        AppLauncher.start(SearchActivity.class, new Intent(context, SearchActivity.class));
        runUntil(() -> LoggedEvents.find("screen_view", "screen_name", "Search") != null);
        assertEquals("SearchActivity", LoggedEvents.find("screen_view", "screen_name", "Search").getString("screen_class"));
    }

    @Test
    @Config(shadows = LoggedEvents.class)
    public void anAdEventOfAnAdUnitIdIsLoggedUnderAValidEventName() {
        String unit = "ca-app-pub-3940256099942544/1033173712";
        app.ads2.Analytics.INSTANCE.init(context);
        app.ads2.Analytics.INSTANCE.logAdEvent("interstitial", unit, "admob", 0, "", null);
        String name = (String) LoggedEvents.events.stream()
                .filter(event -> unit.equals(((Bundle) event[1]).getString("action"))).findFirst().get()[0];
        assertTrue(name, name.matches("[a-z][a-z0-9_]{0,39}")); // letters, digits and underscores, at most 40
    }
}
