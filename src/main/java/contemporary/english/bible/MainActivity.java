/*
 * Runs the home screen: a book grid with three tabs keyed agoodnGalil, breapingBlemis and
 * jdoorkeMerari. Each tab's list loads on a single-thread background executor and is applied on
 * the UI thread. When the application data is not ready, onCreate hands off to ShadowProlo.
 * Otherwise it reads saved state, posts listener and ad setup to the main looper and schedules
 * deferred work on a single-thread scheduler. Package listener classes reach private state through
 * the static accessors, and the exit dialog shares pendingAdRunnable and mainHandler with
 * onDestroy.
 */
package contemporary.english.bible;

import app.ads.AdManager;
import app.ads.PangleAppOpenAdManager;
import app.ads.CustomTabLauncher;
import app.ads.AdMobAdLoader;
import app.ads.InterstitialAdManager;
import app.ads.PangleAdLoader;
import app.ads.ShortcutHelper;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;

import models.BookInfo;

import com.permissionx.guolindev.PermissionX;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.playedsajzf.VintagHelbah;
import contemporary.english.bible.playedsajzf.BurdensJudge;
import contemporary.english.bible.activities.FavoritesActivity;
import contemporary.english.bible.playedsajzf.DoctrHusband;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.playedsajzf.SettingsActivity;
import contemporary.english.bible.playedsajzf.ShadowProlo;
import contemporary.english.bible.playedsajzf.WheatPlainl;
import contemporary.english.bible.playedsajzf.AmazemeGenerat;

import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import androidx.core.graphics.Insets;

import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.BaseActivity;

import app.ads2.AdConsentStore;
import app.ads2.AdPolicy;
import app.ads2.PushImageTask;

import adapters.HighlightAdapter;

/*
 * Main activity.
 *
 * Displays the books in three tabs (all books, Old Testament, New Testament).
 * Tabs can also be switched by swiping over the book grid.
 * Books support text search and selection.
 * Navigation is available through the toolbar and menu.
 */
public class MainActivity extends BaseActivity {

    /**
     * A single editor shared by the listeners and lifecycle methods. It is created in onCreate
     * only after the data-ready check, so it stays null when onCreate returns early; onDestroy and
     * the Config screen case test for that.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Starts from the saved lastTab. The show methods set it only after queueing a load, and it is
     * read by restoreTab, switchTab, onResume and the book click listener, which uses it to offset
     * book ids.
     */
    private String currentTab;
    /**
     * Name of a screen to open on the next resume. It comes from the brukShaara preference or the
     * restored bundle; onResume empties it before handing the name to openPendingScreen, and
     * onDestroy nulls it.
     */
    private String pendingScreen;
    /**
     * Book id counted from 1 across all books, with 0 when none is saved. On the jdoorkeMerari tab
     * the grid index is this id minus oldTestamentBookCount minus 1; on the other tabs it is the
     * id minus 1.
     */
    private int selectedBook;
    private TextView firstTab, secondTab, thirdTab;
    /**
     * Chapter count of the last tapped book, sent to the chapter screen as ChapQuant.
     */
    private int chapterQuantity;
    /**
     * Static, so the book click listener can read it without an instance; each onCreate that
     * passes the data check resets it from the old_test_quan resource.
     */
    private static int oldTestamentBookCount;

    private GridView bookGrid;
    private InterstitialAdManager nativeAdHelper;
    private AdManager adManager;
    private AdMobAdLoader interstitialAdHelper;
    private PangleAdLoader adLoader;


    private AppCompatActivity homeActivity;
    private HighlightAdapter bookAdapter;
    /**
     * Theme value from modType, default 1. It is also copied to BibleApplication, and the value 2
     * retitles the theme menu item.
     */
    private int displayMode;
    /**
     * Both flags are read from preferences in onCreate; the exit dialog's show listener needs both
     * to be false before it shows its ad frame.
     */
    private boolean interstitialFailed;
    private boolean bannerDisabled;

    /**
     * Default source tag. It is also restored when the launch extras carry an empty or missing
     * znarroZurisha value.
     */
    private String launchSource = "wshookHizvd";


    /**
     * Keeps reportFullyDrawn to a single call, made on the first all-books list while startup
     * tracing is on.
     */
    private boolean fullyDrawnReported;
    /**
     * Holds at most one queued exit-dialog ad runnable. The code that posts, runs or cancels it
     * also resets this slot.
     */
    private Runnable pendingAdRunnable = null;
    /**
     * Main-looper handler kept as a field, so removeCallbacks in the exit listeners and onDestroy
     * reaches the same queue the runnable was posted to.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Single thread, so tab loads and pending-screen work run one at a time in submission order.
     * After onDestroy shuts it down, the show methods skip loading.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the delayed analytics, custom-tab, push-image and interstitial-retry tasks on its own
     * thread, never on the UI thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    // Accessors for the listener classes of this screen.

    static String getCurrentTab(MainActivity activity) {
        return activity.currentTab;
    }

    static Handler getMainHandler(MainActivity activity) {
        return activity.mainHandler;
    }

    static AdManager getAdManager(MainActivity activity) {
        return activity.adManager;
    }

    static HighlightAdapter getBookAdapter(MainActivity activity) {
        return activity.bookAdapter;
    }

    static InterstitialAdManager getNativeAdHelper(MainActivity activity) {
        return activity.nativeAdHelper;
    }

    static boolean isInterstitialFailed(MainActivity activity) {
        return activity.interstitialFailed;
    }

    static SharedPreferences.Editor getPrefsEditor(MainActivity activity) {
        return activity.prefsEditor;
    }

    static Runnable getPendingAdRunnable(MainActivity activity) {
        return activity.pendingAdRunnable;
    }

    static boolean isBannerDisabled(MainActivity activity) {
        return activity.bannerDisabled;
    }

    static PangleAdLoader getAdLoader(MainActivity activity) {
        return activity.adLoader;
    }

    static GridView getBookGrid(MainActivity activity) {
        return activity.bookGrid;
    }

    static AppCompatActivity getHomeActivity(MainActivity activity) {
        return activity.homeActivity;
    }

    static AdMobAdLoader getInterstitialAdHelper(MainActivity activity) {
        return activity.interstitialAdHelper;
    }

    static int getChapterQuantity(MainActivity activity) {
        return activity.chapterQuantity;
    }

    static void setSelectedBook(MainActivity activity, int book) {
        activity.selectedBook = book;
    }

    static void setPendingAdRunnable(MainActivity activity, Runnable runnable) {
        activity.pendingAdRunnable = runnable;
    }

    static void setChapterQuantity(MainActivity activity, int quantity) {
        activity.chapterQuantity = quantity;
    }

    static void onThirdTabClick(MainActivity activity) {
        activity.showThirdTab();
    }

    static void switchTabBySwipe(MainActivity activity, String direction) {
        activity.switchTab(direction);
    }

    static void onFirstTabClick(MainActivity activity) {
        activity.showFirstTab();
    }

    static void onSecondTabClick(MainActivity activity) {
        activity.showSecondTab();
    }

    /**
     * Static, so it returns the value set by the most recent onCreate to pass the data check.
     */
    static int getOldTestamentBookCount() {
        return oldTestamentBookCount;
    }

    // Creates the activity. Sets up views, restores the last tab and schedules ad and analytics setup.

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Draw edge to edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // false asks for light status-bar icons over the content that now draws behind the bar.
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        setContentView(R.layout.new_items);

        // Set before the early return below, so the back callback's null check only guards against
        // instances that never ran onCreate.
        homeActivity = this;

        // One-shot flag. It is cleared here, and the BibleApplication data is marked neither valid nor
        // loaded.
        if (preferences.getBoolean("pmethuBelsha", false)) {
            preferences.edit().putBoolean("pmethuBelsha", false).apply();
            BibleApplication.databaseReady = false;
            BibleApplication.databaseCheckStarted = false;
        }

        // When the data is not ready, ShadowProlo is started and this activity finishes without
        // finding views or setting listeners, so every later field keeps its default.
        if (!BibleApplication.databaseReady) {

            Intent splashIntent = new Intent(MainActivity.this, ShadowProlo.class);
            adConsentStore.startActivitySafely(MainActivity.this, splashIntent);
            adConsentStore.finishActivity(MainActivity.this);
            return;
        }

        firstTab = findViewById(R.id.new_tav);

        secondTab = findViewById(R.id.sev_mm_tav);

        thirdTab = findViewById(R.id.key_tav);

        // This count drives the third tab's id offset in the click listener and the grid index in
        // onResume and showThirdTabBooks.
        oldTestamentBookCount = adConsentStore.parseIntOrDefault(baseContext.getString(R.string.old_test_quan), 39);

        LinearLayout layout = homeActivity.findViewById(R.id.mini);

        if (layout != null) {

            layout.requestFocus();
            if (oldTestamentBookCount < 30) layout.setVisibility(View.GONE);
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // 0 means no book was saved. The first tab then computes index -1, which selectAndScroll
        // ignores, so nothing is highlighted.
        selectedBook = preferences.getInt("lastBook", 0);
        // restoreTab treats any value other than the two known keys as the first tab.
        currentTab = preferences.getString("lastTab", "agoodnGalil");

        // Counts launches from the two sources checked below; the incremented value is written
        // back there.
        int numRun = preferences.getInt("numRun", 0);
        displayMode = preferences.getInt("modType", 1);
        // The ad code reads the theme under this name: the home screen's native ad layout follows it.
        BibleApplication.homeDisplayMode = displayMode;

        // An empty string means no pending screen; onResume acts only on a non-empty value.
        pendingScreen = preferences.getString("brukShaara", "");

        // A nonzero byieldsBrassNow stops the launch-count rate dialog below, but the toolbar
        // title can still open it.
        int ratePromptDone = preferences.getInt("byieldsBrassNow", 0);

        // The rate_nativo preference overrides the rate_value resource. The result feeds the
        // launch-count rate dialog and the toolbar title's rate dialog.
        int rateValue = preferences.getInt("rate_nativo", adConsentStore.parseIntOrDefault(baseContext.getString(R.string.rate_value), 1));

        interstitialFailed = preferences.getBoolean("ishephiFails", false);

        bannerDisabled = preferences.getBoolean("noBanner", false);

        String savedTranslation = defaultPrefs.getString("pref_bibles", "");

        // A default translation is written only when none is stored, so an existing choice is
        // kept.
        if (savedTranslation.isEmpty()) {
            defaultPrefs.edit().putString("pref_bibles", baseContext.getResources()
                    .getString(R.string.default_translation)).apply();
        }

        // Created only now, after the early return. The listener setup that lets other classes
        // call getPrefsEditor is posted later, so they never see it unset.
        prefsEditor = preferences.edit();

        ImageView imageSearch = findViewById(R.id.img_search);
        searchInput = findViewById(R.id.search_item);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With extras present but no znarroZurisha key, the result is an empty string, which the
        // next check turns back into the default.
        if (extras != null && !extras.isEmpty())
            launchSource = extras.getString("znarroZurisha", "");

        if (launchSource == null || launchSource.isEmpty())
            launchSource = "wshookHizvd";

        if (analytics != null)
            analytics.trackScreen(this, "Home");

        // Only these two sources count as a launch. Other sources leave numRun unchanged and never
        // reach the notification or rate prompts here.
        if (launchSource.equals("judohkTimothe") || launchSource.equals("wnmydsCommonw")) {
            int count = numRun + 1;

            preferences.edit().putInt("numRun", count).apply();

            // With startup tracing off on Android 13 or later and notifications not granted, a
            // permission request is scheduled. In every other case, including while tracing, the
            // shortcut is added when shouldShowRatePrompt allows.
            if (!BibleApplication.traceStartup
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !PermissionX.isGranted(
                    baseContext, Manifest.permission.POST_NOTIFICATIONS)) {

                int iCount = preferences.getInt("ieshbaaGenera", 0);
                int lastNoti = preferences.getInt("sekuboForest", 0);

                // Ask again only while both denial counters are low
                if (iCount <= 2 && lastNoti <= 3) {
                    // Posted so the request runs after onCreate returns: 2000 ms on a low-RAM
                    // device, else 500 ms.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> requestNotificationPermission(),
                            BibleApplication.lowRamDevice ? 2000 : 500);
                }
            } else {

                if (appUtils.shouldShowRatePrompt(baseContext))
                    ShortcutHelper.INSTANCE.addShortcut(baseContext);
            }

            // Runs only on selected launch counts
            if (ratePromptDone == 0 && !BibleApplication.traceStartup) {

                // Example: with byieldsBrassNow at 0, the 5th counted launch can show the rate
                // dialog, the 6th cannot, and no launch after the 45th can. Ads must also be
                // enabled and analytics must exist.
                if ((count == 3 || count == 5 || count == 7 || count == 11
                        || count == 15 || count == 19 || count == 23
                        || count == 27 || count == 33 || count == 39
                        || count == 45)
                        && appUtils.shouldShowAds(baseContext)
                        && launchSource != null && analytics != null) {
                    ratingManager.showRateDialog(baseContext, this, rateValue);
                }
            }
        }


        setupToolbar(rateValue);

        bookGrid = findViewById(R.id.first_grid);

        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        AppBarLayout appBarLayout = findViewById(R.id.appbar);

        if (coordinatorLayout != null) {
            // Pads only the sides, each by the larger of the system-bar and display-cutout inset.
            // For example, a left bar inset of 0 and a left cutout of 80 give 80. Top and bottom
            // are left to the app bar and grid listeners.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                int left = Math.max(systemBars.left, cutout.left);
                int right = Math.max(systemBars.right, cutout.right);

                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });
        }

        if (bookGrid != null) {
            bookGrid.setTextFilterEnabled(true);
            bookGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            ViewCompat.setOnApplyWindowInsetsListener(bookGrid, (v, insets) -> {

                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        systemBars.bottom

                );

                // Returning CONSUMED stops these insets from reaching the grid's children. Only
                // the bottom padding follows the system bars.
                return WindowInsetsCompat.CONSUMED;
            });

        }

        if (appBarLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                // Top padding matches the status bar, so the toolbar sits below it while the
                // window draws edge to edge.
                Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(
                        v.getPaddingLeft(),
                        barInsets.top,
                        v.getPaddingRight(),
                        v.getPaddingBottom());
                return insets;
            });
        }


        // Posted, so listener setup, which also restores the tab and queues the first book load,
        // runs on a later main-loop turn after onCreate returns.
        new Handler(Looper.getMainLooper()).post(() -> setupListeners(imageSearch));

        // Queued behind the listener setup on the same looper, so ads are set up after the
        // listeners exist.
        new Handler(Looper.getMainLooper()).post(this::setupAds);

        if (analytics != null)
            try {
                // A failure to schedule analytics is swallowed here, while the scheduling failures
                // below are reported to Crashlytics.
                scheduler.schedule(() -> initAnalytics(), 15, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }


        if (appUtils.shouldShowAds(baseContext)) {
            int screenWidth = adConsentStore.getDisplayWidthDp(baseContext);
            boolean narrowScreen = screenWidth < 91;

            boolean databaseUsable = false;
            if (preferences != null) {
                // Once the database check has started, its result is used instead of checking
                // again. Null preferences count as unusable, which also forces the long delay.
                databaseUsable = BibleApplication.databaseCheckStarted
                        ? BibleApplication.databaseReady
                        : AdConsentStore.INSTANCE.isDatabaseUsable(baseContext, preferences, false);
            }

            // Timing: the long delay skips the custom tab warm-up and runs the push image task at 35
            // s. Otherwise the warm-up runs at 15 s and the task at 30 s.
            boolean hasLongDelay = (BibleApplication.lowRamDevice) || !databaseUsable || narrowScreen;

            int warmUpDelay = hasLongDelay ? 20 : 15;

            if (!hasLongDelay)
                try {
                    scheduler.schedule(() -> warmUpCustomTabs(), warmUpDelay, TimeUnit.SECONDS);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            try {
                // The push task always runs, 15 s after the warm-up delay: 30 s on the short path
                // and 35 s on the long one.
                scheduler.schedule(() -> runPushImageTask(hasLongDelay), warmUpDelay + 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Group dividers separate the item groups defined in new_menu.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.new_menu, menu);


        MenuItem themeItem = menu.findItem(R.id.menu_theme);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);

        // The store and video items stay visible only while their str and vid flags are on. The
        // same keys open those sections in onOptionsItemSelected.
        if (!appUtils.isFlagEnabled(baseContext, "str"))
            storeItem.setVisible(false);

        if (!appUtils.isFlagEnabled(baseContext, "vid"))
            videoItem.setVisible(false);

        // Any other displayMode keeps the title from the menu resource.
        if (displayMode == 2)
            themeItem.setTitle(baseContext.getResources().getString(R.string.day_t));

        return true;
    }

    // Cleans up resources when activity is destroyed.
    // Shuts down executors, destroys ads when finishing and clears the adapter.

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutdown lets queued loads finish but rejects new submissions; the show methods test
        // isShutdown before execute for that reason.
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        // Ads are destroyed only when the activity is truly finishing, not when it is recreated
        // after a configuration change.
        if (isFinishing() && adManager != null) {
            adManager.destroyAds(homeActivity, interstitialAdHelper, adLoader, adManager);
        }
        pendingScreen = null;

        if (bookGrid != null)
            bookGrid.setAdapter(null);
        if (bookAdapter != null)
            bookAdapter = null;
        // Removing the queued runnable keeps showBannerAd from running after the activity is
        // destroyed.
        if (pendingAdRunnable != null) {
            mainHandler.removeCallbacks(pendingAdRunnable);
            pendingAdRunnable = null;
        }
        // Clears the pending-screen request and the isExitApp flag, so the next launch starts with
        // neither.
        if (preferences != null && prefsEditor != null) {
            prefsEditor.putString("brukShaara", "");
            prefsEditor.putBoolean("isExitApp", false);
            prefsEditor.apply();
        }

    }

    // Handles menu item selections.

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int item_id = item.getItemId();

        // Each branch logs an analytics event when analytics exists, then opens its target.
        // Unknown ids fall through to the same true result.
        if (item_id == R.id.menu_favorites) {
            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Favorites");

            Intent intent = new Intent(this, FavoritesActivity.class);
            adConsentStore.startActivitySafely(MainActivity.this, intent);


        } else if (item_id == R.id.menu_notes) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Notes");

            Intent intent = new Intent(this, MasterVexati.class);
            adConsentStore.startActivitySafely(MainActivity.this, intent);


        } else if (item_id == R.id.menu_marked) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Marked");

            Intent intent = new Intent(this, DoctrHusband.class);
            adConsentStore.startActivitySafely(MainActivity.this, intent);


        } else if (item_id == R.id.search_listing) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Search");

            Intent intent = new Intent(this, SearchActivity.class);
            // Resets the application-wide lastSearchQuery before the search screen starts.
            BibleApplication.lastSearchQuery = "";
            adConsentStore.startActivitySafely(MainActivity.this, intent);


        } else if (item_id == R.id.menu_daily) {

            if (analytics != null)
                analytics.logEvent("Chapter menu", "Click", "Daily");

            // The stored daily list is read by index: 0 chapter count, 1 text, 2 book id, 3 book
            // name, 4 verse, 5 chapter, 7 image; index 6 is skipped. A non-empty list needs at
            // least eight entries.
            ArrayList<String> resultDaily = adConsentStore.loadStoredList(baseContext, "bnvkyCpvgi");

            if (!resultDaily.isEmpty()) {
                int dailyChapterCount = adConsentStore.parseIntOrDefault(resultDaily.get(0), 1);
                int bookIdDaily = adConsentStore.parseIntOrDefault(resultDaily.get(2), 1);

                int dailyVerse = adConsentStore.parseIntOrDefault(resultDaily.get(4), 1);
                int dailyChapter = adConsentStore.parseIntOrDefault(resultDaily.get(5), 1);
                int dailyImage = adConsentStore.parseIntOrDefault(resultDaily.get(7), 0);
                String dailyText = resultDaily.get(1);
                String dailyBookName = resultDaily.get(3);


                adConsentStore.shareVerseImage(baseContext, "Main", dailyChapterCount, dailyText, dailyBookName, dailyVerse, dailyChapter, bookIdDaily, dailyImage);

            } else {
                // Without a stored daily verse, this falls back to the same intent the random item
                // builds.
                Intent intent = new Intent(this, BurdensJudge.class);
                intent.putExtra("znarroZurisha", "Random");
                adConsentStore.startActivitySafely(MainActivity.this, intent);
            }


        } else if (item_id == R.id.menu_random) {

            if (analytics != null)
                analytics.logEvent("Chapter menu", "Click", "Random");

            Intent intent = new Intent(this, BurdensJudge.class);
            intent.putExtra("znarroZurisha", "Random");
            adConsentStore.startActivitySafely(MainActivity.this, intent);


        } else if (item_id == R.id.menu_theme) {


            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Night");

            // toggleNightMode receives the current displayMode and the source tag Main.
            adConsentStore.toggleNightMode(baseContext, displayMode, "Main");


        } else if (item_id == R.id.menu_rate) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Rate Us");

            adConsentStore.openStoreListing(baseContext);


        } else if (item_id == R.id.menu_apps) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "More apps");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(baseContext.getResources().getString(R.string.more_apps)));
            adConsentStore.startActivitySafely(MainActivity.this, intent);

        } else if (item_id == R.id.menu_feedback) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Feedback");

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{baseContext.getResources().getString(R.string.feedback_email)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(R.string.feedback) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            // The chooser is started with startActivity directly rather than through
            // startActivitySafely. The subject carries the feedback label plus the package name.
            startActivity(Intent.createChooser(emailIntent, baseContext.getResources().getString(R.string.send_email)));

        } else if (item_id == R.id.menu_setting) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Settings");

            Intent intent = new Intent(this, SettingsActivity.class);
            adConsentStore.startActivitySafely(MainActivity.this, intent);

        } else if (item_id == R.id.dis_ads) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Remove ads");

            // The subscription screen opens only when the in_intents resource is non-empty;
            // otherwise the tap only logs.
            if (!baseContext.getResources().getString(R.string.in_intents).isEmpty()) {

                Intent intent = new Intent(this, WheatPlainl.class);
                adConsentStore.startActivitySafely(MainActivity.this, intent);
            }


        } else if (item_id == R.id.menu_share) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Share app");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(R.string.share_us_t));
            String shareText = baseContext.getResources().getString(R.string.share_us);
            // The store link is the store's app-details address with this app's package name
            // appended.
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\nhttps://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, baseContext.getResources().getString(R.string.share_via)));


        } else if (item_id == R.id.menu_store) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Store");
            adConsentStore.openSection(baseContext, "str");

        } else if (item_id == R.id.menu_video) {

            if (analytics != null)
                analytics.logEvent("Home menu", "Click", "Video");
            adConsentStore.openSection(baseContext, "vid");

        }
        // Every item, known or not, is reported as handled.
        return true;
    }

    // Pauses activity and pauses related ads.

    @Override
    public void onPause() {

        // Ads pause before the superclass pause and resume after the superclass resume.
        if (adManager != null)
            adManager.pauseAds();

        super.onPause();
    }

    // Restores instance state after recreation. Stores pending screen navigation.

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart and before onResume, so it replaces the value onCreate read from
        // preferences, and onResume acts on this one.
        pendingScreen = savedInstanceState.getString("brukShaara", "");
    }

    // Resumes activity and related ads. Updates selected book if changed,
    // refreshes search suggestions and opens a pending screen.

    @Override
    public void onResume() {

        super.onResume();


        // Finishing is only requested; the rest of onResume still runs.
        if (appUtils.isExitingApp(this))
            adConsentStore.finishActivity(this);

        if (adManager != null)
            adManager.resumeAds(this);

        // Another screen may have changed lastBook; only a change moves the highlight and scrolls.
        int newBook = preferences.getInt("lastBook", 0);
        if (selectedBook != newBook) {
            selectedBook = newBook;
            if (bookAdapter != null && bookGrid != null) {
                int targetIndex = 0;
                // Example with a count of 39: book 45 on jdoorkeMerari gives index 5, and book 10
                // on breapingBlemis gives index 9. A book from the other testament keeps index 0.
                if ("jdoorkeMerari".equals(currentTab)) {
                    if (selectedBook > oldTestamentBookCount) {
                        targetIndex = selectedBook - oldTestamentBookCount - 1;
                    }
                } else if ("breapingBlemis".equals(currentTab)) {
                    if (selectedBook <= oldTestamentBookCount) {
                        targetIndex = selectedBook - 1;
                    }
                } else {
                    targetIndex = selectedBook - 1;
                }
                bookAdapter.selectedId = selectedBook;
                // The id goes to the adapter both directly and again through setSelectedId inside
                // selectAndScroll.
                selectAndScroll(bookGrid, selectedBook, targetIndex);
            }
        }

        // Refresh the search suggestion adapter with latest saved searches
        Set<String> searchSet = new LinkedHashSet<>(preferences.getStringSet("dpeacoEijga", new LinkedHashSet<>()));

        ArrayAdapter<String> adapter_search = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line,
                searchSet.toArray(new String[0]));
        // A new adapter on every resume picks up searches saved while another screen was open.
        searchInput.setAdapter(adapter_search);

        // Handle click on a search suggestion: open search results directly
        searchInput.setOnItemClickListener((parent, view, pos, id) ->
                onSearchSuggestionClick(parent, view, pos, id));

        // Open a pending screen request on the background executor
        if (pendingScreen != null && !pendingScreen.isEmpty()) {
            // The field is emptied before submission, so another resume before the task runs
            // cannot queue the same screen twice.
            String screenName = pendingScreen;
            pendingScreen = "";
            backgroundExecutor.execute(() -> openPendingScreen(screenName));
        }
    }

    // Handles click on a search suggestion. Opens search results immediately.

    private void onSearchSuggestionClick(android.widget.AdapterView<?> parent,
                                         android.view.View view, int pos, long id) {
        // Items come from the string adapter built in onResume, so the cast holds.
        String selectedQuery = (String) parent.getItemAtPosition(pos);
        adConsentStore.openSearch(baseContext, selectedQuery);
    }

    // Opens a screen based on pending navigation name.
    // Launches appropriate activity with stored data.

    private void openPendingScreen(String screenName) {
        Intent nextIntent = null;
        // Looked up for every name, though only Chapters and Verses use it; both cases check it
        // for null.
        BookInfo bookDetails = settingsHelper.getBook(baseContext, selectedBook);

        // Runs on the background executor. An unknown name leaves nextIntent null, so nothing
        // starts and the brukShaara preference is left as stored.
        switch (screenName) {
            case "Random":
                nextIntent = new Intent(baseContext, BurdensJudge.class);
                break;

            case "High":
                nextIntent = new Intent(baseContext, DoctrHusband.class);
                break;

            case "Favorites":
                nextIntent = new Intent(baseContext, FavoritesActivity.class);
                break;

            case "Notes":
                nextIntent = new Intent(baseContext, MasterVexati.class);
                break;


            case "Settings":
                nextIntent = new Intent(baseContext, SettingsActivity.class);
                break;

            case "Suscription":
                nextIntent = new Intent(baseContext, WheatPlainl.class);
                break;

            // Always opens BurdensJudge. A stored daily list, in the same index layout as the
            // daily menu item, adds the verse extras; an empty one opens it with none.
            case "Daily":
                nextIntent = new Intent(baseContext, BurdensJudge.class);
                ArrayList<String> resultDaily = adConsentStore.loadStoredList(baseContext, "bnvkyCpvgi");

                if (!resultDaily.isEmpty()) {
                    int dailyChapterCount = adConsentStore.parseIntOrDefault(resultDaily.get(0), 1);
                    int bookIdDaily = adConsentStore.parseIntOrDefault(resultDaily.get(2), 1);
                    int dailyVerse = adConsentStore.parseIntOrDefault(resultDaily.get(4), 1);
                    int dailyChapter = adConsentStore.parseIntOrDefault(resultDaily.get(5), 1);
                    int dailyImage = adConsentStore.parseIntOrDefault(resultDaily.get(7), 0);
                    String dailyText = resultDaily.get(1);
                    String dailyBookName = resultDaily.get(3);

                    nextIntent.putExtra("ChapQuant", dailyChapterCount);
                    nextIntent.putExtra("v_text", dailyText);
                    nextIntent.putExtra("b_name", dailyBookName);
                    nextIntent.putExtra("v_number", dailyVerse);
                    nextIntent.putExtra("c_number", dailyChapter);
                    nextIntent.putExtra("b_id", bookIdDaily);
                    nextIntent.putExtra("imgBg", dailyImage);
                    nextIntent.putExtra("znarroZurisha", "Daily");
                }
                break;

            case "Remember":
                nextIntent = new Intent(baseContext, AmazemeGenerat.class);

                ArrayList<String> resultRemember = adConsentStore.loadStoredList(baseContext, "rememberVerse");

                // Without a stored list, AmazemeGenerat opens with no extras; a non-empty list
                // needs at least six entries.
                if (!resultRemember.isEmpty()) {
                    int lastChapRemember = adConsentStore.parseIntOrDefault(resultRemember.get(0), 1);
                    int bookIdRemember = adConsentStore.parseIntOrDefault(resultRemember.get(2), 1);
                    int verseNumRemember = adConsentStore.parseIntOrDefault(resultRemember.get(5), 1);
                    int chapNumRemember = adConsentStore.parseIntOrDefault(resultRemember.get(4), 1);
                    String bookNameRemember = resultRemember.get(3);

                    nextIntent.putExtra("Book", bookIdRemember);
                    nextIntent.putExtra("Chap", verseNumRemember);
                    nextIntent.putExtra("Ver", chapNumRemember);
                    nextIntent.putExtra("ChapQuant", lastChapRemember);
                    nextIntent.putExtra("BookName", bookNameRemember);
                    nextIntent.putExtra("Daily", 0);
                    nextIntent.putExtra("znarroZurisha", "Remember");
                }
                break;

            case "Search":
                nextIntent = new Intent(baseContext, SearchActivity.class);

                break;

            case "Config":
                // An intent is built only when preferences and the editor both exist. The stored
                // ydzgXrftj value is handed over and then blanked, and that put is committed by
                // the apply below on the same editor.
                if (preferences != null && prefsEditor != null) {
                    nextIntent = new Intent(baseContext, SettingsActivity.class);

                    String bible = preferences.getString("ydzgXrftj", "");
                    nextIntent.putExtra("ssadlyTemples", "sallonbaAfterwa");

                    nextIntent.putExtra("brukShaaraBiblia", bible);
                    prefsEditor.putString("ydzgXrftj", "");
                    BibleApplication.configPending = false;
                }
                break;

            case "Chapters":
                // Opens the chapter screen for selectedBook with source Main, like a grid tap.
                // Without book details, the name and count extras are left out.
                nextIntent = new Intent(baseContext, VintagHelbah.class);

                nextIntent.putExtra("Book", selectedBook);
                if (bookDetails != null) {
                    nextIntent.putExtra("BookName", bookDetails.getName());
                    nextIntent.putExtra("ChapQuant", bookDetails.getChapterCount());
                }
                nextIntent.putExtra("Daily", 0);
                nextIntent.putExtra("znarroZurisha", "Main");
                break;

            case "Verses":
                nextIntent = new Intent(baseContext, AmazemeGenerat.class);
                nextIntent.putExtra("Book", selectedBook);
                int chap;
                String bookName = bookDetails != null ? bookDetails.getName() : "";
                nextIntent.putExtra("BookName", bookName);

                // The last chapter is stored per book as a string under "last" followed by the
                // book name; a missing entry gives chapter 1.
                String storedChapter = preferences.getString("last" + bookName, "1");
                chap = adConsentStore.parseIntOrDefault(storedChapter, 1);

                nextIntent.putExtra("Chap", chap);
                nextIntent.putExtra("Daily", 0);
                // ChapQuant is 0 when book details are missing.
                nextIntent.putExtra("ChapQuant", bookDetails != null ? bookDetails.getChapterCount() : 0);
                nextIntent.putExtra("Ver", 0);
                nextIntent.putExtra("znarroZurisha", "btxwoApproac");
                break;


        }

        if (nextIntent != null) {
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final Intent finalIntent = nextIntent;
            // Still on the background thread: the field and preference are cleared here, and only
            // the launch moves to the UI thread.
            pendingScreen = null;
            if (prefsEditor != null) {
                prefsEditor.putString("brukShaara", "");
                prefsEditor.apply();
            }
            // The activity may have finished while this task waited on the executor;
            // startActivityIfAlive checks that on the UI thread.
            runOnUiThread(() -> {
                startActivityIfAlive(finalIntent);

            });
        }
    }

    // Starts an activity if the activity is still active (not finishing or destroyed).

    private void startActivityIfAlive(Intent nextIntent) {
        // Called from the runnable queued by openPendingScreen, so the check and the launch happen
        // in the same UI-thread step.
        if (!isFinishing() && !isDestroyed()) {
            adConsentStore.startActivitySafely(MainActivity.this, nextIntent);
        }
    }

    // On start, ends the launch when the app config asks for it.

    @Override
    public void onStart() {

        super.onStart();

        // Same exit check as onResume; on a normal start both run.
        if (appUtils.isExitingApp(this))
            adConsentStore.finishActivity(this);


    }

    // Called when the activity is being stopped.

    @Override
    public void onStop() {
        super.onStop();
    }

    // Loads books for the third tab (New Testament)

    private void loadThirdTabBooks() {
        // Runs on backgroundExecutor: the list is built off the UI thread and applied through
        // runOnUiThread. A failure is reported to Crashlytics, and the grid keeps its previous
        // adapter.
        try {
            ArrayList<BookInfo> bookList = settingsHelper.loadBookList(baseContext, "jdoorkeMerari");
            runOnUiThread(() -> showThirdTabBooks(bookList));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Loads books for the first tab (all books)

    private void loadFirstTabBooks() {
        // Same load-then-post pattern as the third tab, using the agoodnGalil key.
        try {
            ArrayList<BookInfo> bookList = settingsHelper.loadBookList(baseContext, "agoodnGalil");
            runOnUiThread(() -> showFirstTabBooks(bookList));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Loads books for the second tab (Old Testament)

    private void loadSecondTabBooks() {
        // Same load-then-post pattern as the third tab, using the breapingBlemis key.
        try {
            ArrayList<BookInfo> bookList = settingsHelper.loadBookList(baseContext, "breapingBlemis");
            runOnUiThread(() -> showSecondTabBooks(bookList));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Restores tab state based on current tab identifier.

    private void restoreTab(String currentTab) {
        // Any value other than the two named keys, including an unexpected saved one, shows the
        // first tab.
        switch (currentTab) {
            case "jdoorkeMerari":
                showThirdTab();
                break;
            case "breapingBlemis":
                showSecondTab();
                break;
            default:
                showFirstTab();
                break;
        }
    }

    // Switches between tabs.

    private void switchTab(String direction) {
        // Tabs form a ring. next goes agoodnGalil to jdoorkeMerari to breapingBlemis and back, and
        // prev goes the reverse way. An unknown direction or currentTab does nothing.
        switch (direction) {
            case "prev":
                switch (currentTab) {
                    case "jdoorkeMerari":
                        showFirstTab();
                        break;
                    case "breapingBlemis":
                        showThirdTab();
                        break;
                    case "agoodnGalil":
                        showSecondTab();
                        break;
                }
                break;
            case "next":
                switch (currentTab) {
                    case "jdoorkeMerari":
                        showSecondTab();
                        break;
                    case "breapingBlemis":
                        showFirstTab();
                        break;
                    case "agoodnGalil":
                        showThirdTab();
                        break;
                }
                break;
        }
    }

    // Shows all books.

    private void showFirstTab() {

        // The highlight changes first, so the tab looks selected even when the executor is shut
        // down and no list loads.
        firstTab.setBackgroundResource(R.drawable.rounded_background);
        thirdTab.setBackgroundResource(0);
        secondTab.setBackgroundResource(0);

        firstTab.setTextColor(ContextCompat.getColor(baseContext, R.color.header_background));
        thirdTab.setTextColor(Color.WHITE);
        secondTab.setTextColor(Color.WHITE);

        // After onDestroy shuts the executor down, execute would be rejected, so the method
        // returns here and currentTab keeps its old value.
        if (backgroundExecutor.isShutdown())
            return;

        backgroundExecutor.execute(MainActivity.this::loadFirstTabBooks);
        // currentTab changes when the load is queued, before the list arrives. Two quick taps
        // queue two loads; the single thread finishes them in order, so the later tap's list is
        // applied last.
        currentTab = "agoodnGalil";


    }

    // Shows Old Testament books.

    private void showSecondTab() {
        secondTab.setBackgroundResource(R.drawable.rounded_background);
        thirdTab.setBackgroundResource(0);
        firstTab.setBackgroundResource(0);

        firstTab.setTextColor(Color.WHITE);
        thirdTab.setTextColor(Color.WHITE);
        secondTab.setTextColor(ContextCompat.getColor(baseContext, R.color.header_background));

        // Same shutdown guard as the first tab.
        if (backgroundExecutor.isShutdown())
            return;
        backgroundExecutor.execute(MainActivity.this::loadSecondTabBooks);
        currentTab = "breapingBlemis";


    }

    // Shows New Testament books.

    private void showThirdTab() {

        thirdTab.setBackgroundResource(R.drawable.rounded_background);
        firstTab.setBackgroundResource(0);
        secondTab.setBackgroundResource(0);

        firstTab.setTextColor(Color.WHITE);
        thirdTab.setTextColor(ContextCompat.getColor(baseContext, R.color.header_background));
        secondTab.setTextColor(Color.WHITE);
        // Same shutdown guard as the first tab.
        if (backgroundExecutor.isShutdown())
            return;

        backgroundExecutor.execute(MainActivity.this::loadThirdTabBooks);
        currentTab = "jdoorkeMerari";


    }

    // Updates book adapter with loaded book list. Scrolls to selected book in New Testament tab.

    private void showThirdTabBooks(ArrayList<BookInfo> bookList) {
        // The load finishes asynchronously, so the activity may already be gone. Each load
        // replaces the adapter with a new one.
        if (!isFinishing() && !isDestroyed()) {
            bookAdapter = new HighlightAdapter(getLocaleContext(), bookList);
            bookGrid.setAdapter(bookAdapter);
            // Example with a count of 39: selectedBook 45 selects index 5, while selectedBook 10
            // highlights nothing and scrolls to the top.
            if (selectedBook < oldTestamentBookCount) selectAndScroll(bookGrid, 0, 0);
            else
                selectAndScroll(bookGrid, selectedBook, selectedBook - oldTestamentBookCount - 1);
        }
    }

    // Updates book adapter with loaded book list. Scrolls to selected book in all books tab.

    private void showFirstTabBooks(ArrayList<BookInfo> bookList) {
        if (!isFinishing() && !isDestroyed()) {
            bookAdapter = new HighlightAdapter(getLocaleContext(), bookList);
            bookGrid.setAdapter(bookAdapter);
            selectAndScroll(bookGrid, selectedBook, selectedBook - 1);

            // With startup tracing on, the first all-books list attached reports full drawing;
            // later loads skip it.
            if (BibleApplication.traceStartup && !fullyDrawnReported) {
                fullyDrawnReported = true;
                reportFullyDrawn();
            }
        }
    }

    // Updates book adapter with loaded book list. Scrolls to selected book in Old Testament tab.

    private void showSecondTabBooks(ArrayList<BookInfo> bookList) {
        if (!isFinishing() && !isDestroyed()) {
            bookAdapter = new HighlightAdapter(getLocaleContext(), bookList);

            bookGrid.setAdapter(bookAdapter);

            // Example with a count of 39: book 45 highlights nothing and scrolls to the top, while
            // book 10 selects index 9.
            if (selectedBook > oldTestamentBookCount) selectAndScroll(bookGrid, 0, 0);
            else
                selectAndScroll(bookGrid, selectedBook, selectedBook - 1);
        }
    }

    // Selects a book and scrolls GridView to show it. Scrolls to a position near the target

    private void selectAndScroll(GridView gridView, int bookId, int position) {
        // A negative index, such as -1 from selectedBook 0, leaves the highlight and scroll
        // unchanged.
        if (gridView == null || bookAdapter == null || position < 0) {
            return;
        }
        bookAdapter.setSelectedId(bookId);
        // Posted to the grid, so the scroll runs on a later UI-loop pass after setAdapter.
        gridView.post(() -> scrollToPosition(gridView, position));
    }

    // Scrolls GridView to specific position. Offsets by 2 for visibility.

    private void scrollToPosition(GridView gridView, int position) {

        // Example: position 5 sets the selection to 4 and smooth-scrolls so item 3 reaches the top
        // in 20 ms; positions 0 to 2 scroll to item 0.
        gridView.setSelection(position - 1);
        int scrollPos = Math.max(0, position - 2);
        gridView.smoothScrollToPositionFromTop(scrollPos, 0, 20);
        if (bookAdapter != null) {
            // Redraws the grid, so the id given to setSelectedId shows its highlight.
            bookAdapter.notifyDataSetChanged();
        }
    }

    // Sets up the toolbar and its clickable title.

    private void setupToolbar(int rateValue) {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The built-in title is hidden. titleToolBar shows title_sup instead and opens the
            // rate dialog on tap, using the rateValue captured in onCreate.
            ab.setDisplayShowTitleEnabled(false);
            TextView toolbarTitle = findViewById(R.id.titleToolBar);
            toolbarTitle.setText(baseContext.getResources().getString(R.string.title_sup));

            toolbarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (analytics != null)
                        analytics.logEvent("Home title", "Click", "Play");
                    ratingManager.showRateDialog(baseContext, MainActivity.this, rateValue);
                }
            });
        }
    }

    // Sets up ads for the activity.

    private void setupAds() {

        // The singletons are fetched only when unset. The exit dialog listeners read these fields,
        // so they depend on this posted setup having run.
        if (adManager == null)
            adManager = AdManager.getInstance();

        if (nativeAdHelper == null) {
            nativeAdHelper = InterstitialAdManager.getInstance();
        }
        if (interstitialAdHelper == null) {
            interstitialAdHelper = AdMobAdLoader.getInstance();
        }

        if (adLoader == null) {
            adLoader = PangleAdLoader.getInstance();
        }


        if (appUtils.shouldShowAds(baseContext) && !BibleApplication.launchedWithoutAds) {
            // The type picks the path: 1 preloads through PangleAdLoader, 2 loads through
            // AdMobAdLoader, and any other value does nothing.
            int showCount = adManager.getInterstitialType(baseContext);

            switch (showCount) {
                case 1: // Apply consent data if initialized, else disable
                    if (BibleApplication.pangleInitialized)
                        PangleAdLoader.preloadInterstitial(baseContext.getApplicationContext());
                    else
                        BibleApplication.pangleEnabled = false;
                    break;

                case 2: // Show the interstitial now or retry after a delay
                    // Skipped when the inters resource is empty or a load is already flagged as in
                    // progress.
                    if (!baseContext.getResources().getString(R.string.inters).isEmpty() && !BibleApplication.interstitialLoading) {
                        AdMobAdLoader finalInterstitialHelper = AdMobAdLoader.getInstance();

                        // When the loader is ready and initialized, the interstitial loads now.
                        // Otherwise one check is scheduled 5 s later on the scheduler thread.
                        if (BibleApplication.interstitialReady && AdMobAdLoader.adsInitialized.get()) {
                            finalInterstitialHelper.loadInterstitial(baseContext.getApplicationContext(), baseContext.getResources().getString(R.string.pgl_inter), adLoader);
                        } else {
                            try {
                                scheduler.schedule(() -> showDelayedInterstitial(finalInterstitialHelper), 5, TimeUnit.SECONDS);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else {
                        // An empty inters resource resets interstitialLoading; an in-progress load
                        // keeps the flag.
                        if (baseContext.getResources().getString(R.string.inters).isEmpty())
                            BibleApplication.interstitialLoading = false;
                    }
                    break;
                default:
                    break;
            }
        } else {

            // With ads off or launchedWithoutAds set, each flag is reset only when no matching ad
            // is already held.
            if (AdPolicy.getCachedAd() == null) BibleApplication.interstitialLoading = false;
            if (app.ads2.InterstitialAdManager.getAd() == null) BibleApplication.pangleEnabled = false;
        }


        // The app open ad does not depend on shouldShowAds. Only disabled ads or a low-RAM device
        // skip it.
        if (!BibleApplication.launchedWithoutAds && !BibleApplication.lowRamDevice) {
            PangleAppOpenAdManager.getInstance().showAd(homeActivity);
        }
    }

    // Shows a delayed interstitial ad.

    private void showDelayedInterstitial(AdMobAdLoader finalInterstitialHelper) {
        // Same readiness test as the immediate path in setupAds. If it still fails, nothing is
        // retried.
        if (BibleApplication.interstitialReady && AdMobAdLoader.adsInitialized.get()) {
            finalInterstitialHelper.loadInterstitial(baseContext.getApplicationContext(), baseContext.getResources().getString(R.string.pgl_inter), adLoader);
        }
    }

    // Runs the push image task; scheduled after a delay.

    private void runPushImageTask(boolean longDelay) {
        // longDelay is hasLongDelay from onCreate, passed through unchanged.
        new PushImageTask(getApplicationContext(), longDelay).execute();
    }

    // Initializes analytics; scheduled 15 seconds after launch.

    private void initAnalytics() {
        // Runs on the scheduler thread, and is scheduled only when analytics existed during
        // onCreate.
        analytics.init(getApplicationContext());
    }

    // Runs after a delay, only when the device and database state allow it.

    private void warmUpCustomTabs() {
        // Runs on the scheduler thread and binds with the application context.
        CustomTabLauncher.INSTANCE.bindCustomTabService(getApplicationContext());
    }

    // Called when the request is forwarded to settings. Increments the denial counter in shared preferences.

    private void onPermissionDenied(ForwardScope deniedCallback, List<String> permissionList) {
        // Adds 1 to ieshbaaGenera, and onCreate stops asking once it passes 2. For example, a
        // stored 2 becomes 3, and later launches skip the request.
        preferences.edit().putInt("ieshbaaGenera", preferences.getInt("ieshbaaGenera", 0) + 1).apply();
    }

    // Shows the permission rationale dialog for notifications before the request.

    private void showPermissionRationale(ExplainScope callback,
                                         List<String> permissions,
                                         boolean hasPermissionPermanentlyDenied) {
        // The reason dialog appears only when PermissionX passes true for this flag; otherwise no
        // explanation is shown for that round.
        if (hasPermissionPermanentlyDenied) {
            String title = getString(R.string.p_d);
            String shortText = getString(R.string.short_n);
            String sMsg = getString(R.string.n_p);
            callback.showRequestReasonDialog(permissions, title, shortText, sMsg);
        }
    }

    // Called when permission result is received.
    // Shows the rate prompt if granted and enabled, increments denial counters if denied.

    private void onPermissionResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        // A grant adds the shortcut under the same rate-prompt check as onCreate. A denial raises
        // both counters in one edit; for example, sekuboForest 3 becomes 4, past the limit of 3,
        // so onCreate stops asking.
        if (allGranted) {
            if (appUtils.shouldShowRatePrompt(baseContext))
                ShortcutHelper.INSTANCE.addShortcut(baseContext);
        } else {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("sekuboForest", preferences.getInt("sekuboForest", 0) + 1);
            editor.putInt("ieshbaaGenera", preferences.getInt("ieshbaaGenera", 0) + 1);
            editor.apply();
        }
    }

    // Requests POST_NOTIFICATIONS permission for Android 13 and higher.

    private void requestNotificationPermission() {
        // The request is posted with a delay from onCreate, so the activity may already be
        // finishing; in that case it is dropped.
        if (isFinishing() || isDestroyed()) return;
        PermissionX.init(this)
                .permissions(Manifest.permission.POST_NOTIFICATIONS)
                .onExplainRequestReason(this::showPermissionRationale)
                .onForwardToSettings(this::onPermissionDenied)
                .request(this::onPermissionResult);
    }


    // Sets up all click listeners for UI elements.

    private void setupListeners(ImageView imageSearch) {

        // Applies the defaults from the settings XML only when that has not been done before,
        // because readAgain is false.
        PreferenceManager.setDefaultValues(MainActivity.this, R.xml.settings, false);

        // Restoring the tab queues the first book load before any tab listener is attached.
        restoreTab(currentTab);

        firstTab.setOnClickListener(new FirstTabClickListener(MainActivity.this));
        secondTab.setOnClickListener(new SecondTabClickListener(MainActivity.this));
        thirdTab.setOnClickListener(new ThirdTabClickListener(MainActivity.this));

        bookGrid.setOnItemClickListener(new BookItemClickListener(MainActivity.this));

        // Swipes on the grid change tabs through switchTab, which does not save lastTab.
        bookGrid.setOnTouchListener(new SwipeTabListener(MainActivity.this, MainActivity.this));

        searchInput.setOnEditorActionListener(new SearchEditorActionListener(MainActivity.this));

        imageSearch.setOnClickListener(new SearchClickListener(MainActivity.this));

        // Enabled from the start, so the exit dialog replaces the default back action. Binding it
        // to this lifecycle owner removes it when the activity is destroyed.
        ExitBackPressedCallback backCallback = new ExitBackPressedCallback(MainActivity.this, true);

        getOnBackPressedDispatcher().addCallback(MainActivity.this, backCallback);
    }

}
