/*
 * Shows one book's chapters as a grid of numbers. Tapping a chapter opens AmazemeGenerat with the
 * book and chapter, and stores it as the book's last read chapter. onCreate takes the book from
 * the intent extras and builds the grid. It posts consent and ad setup and listener wiring to run
 * after it returns, and starts two plain background threads. onResume re-syncs with the stored
 * "lastBook" and reloads the search suggestions. Static flags on BibleApplication are shared
 * between instances: they let the ad flow start at most once, and internalNavigation tells
 * onRestart whether to keep this screen or rebuild it.
 */
package contemporary.english.bible.playedsajzf;

import app.ads.AdManager;
import app.ads.AdMobAdLoader;
import app.ads.PangleAdLoader;
import app.ads.ShortcutHelper;

import app.ads2.AdConsentStore;
import app.ads2.BookmarkIndexTask;
import app.ads2.ConsentManager;

import app.BaseActivity;
import app.R;

import adapters.SimpleTextAdapter;

import models.BookInfo;

import app.backup.BookPickerDialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;
import contemporary.english.bible.database.RealmManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.activities.FavoritesActivity;

/**
 * Holds the state of the book on screen; the grid, title and click handlers all read these fields
 * rather than the intent.
 */
public class VintagHelbah extends BaseActivity {

    /**
     * Number of chapters in the current book, from the "ChapQuant" extra or the repository; zero
     * makes buildChapterGrid return without building anything.
     */
    private int chapterCount;
    /**
     * Read from "modType" with MODE_NIGHT_NO as default; sets the night menu title and is passed
     * to toggleNightMode.
     */
    private int themeMode;
    /**
     * Stays null when the screen starts without extras, which makes onResume skip book switching.
     */
    private Integer bookNumber;
    /**
     * From the "Daily" extra; a non-zero value makes the screen finish itself when a chapter is
     * opened.
     */
    private Integer dailyFlag;
    private String bookName;
    /**
     * Last read chapter text for the current book; a grid cell whose label equals it is drawn as
     * selected.
     */
    private String bookSlug;
    /**
     * From the "znarroZurisha" extra; "Remember" changes back handling and "Main" clears the
     * exiting-app flag.
     */
    private String source;
    private TextView titleView;
    private GridView chapterGrid;
    private SimpleTextAdapter chapterAdapter;
    /**
     * Overwritten on every cell bind, so it only ever refers to the most recently bound cell;
     * cleared in onDestroy.
     */
    private SimpleTextAdapter.TextViewHolder lastBoundHolder;
    /**
     * From the "ishephiFails" preference; when true, consent is still recorded but no ads are
     * started.
     */
    private boolean adsBlocked;
    private ConsentManager consentHelper;
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Asks ConsentManager for consent. The callback splits on whether GDPR applies: if it does,
     * the consent status gates everything after it; if it does not, consent counts as given. Both
     * branches may start the ad flow. An interstitial type of 1 preloads through PangleAdLoader
     * when it is initialized, and otherwise sets pangleEnabled to false. A type of 2 goes to
     * showAdWithDelay. Any other value starts nothing, though the start flags are already set.
     */
    private void requestConsent() {
        consentHelper.requestConsent(this, new ConsentManager.ConsentListener() {
            @Override
            public void onConsentObtained() {
                if (AdConsentStore.gdprApplies(baseContext)) {
                    int consentStatus = consentHelper.getConsentStatus();
                    // Logged before the status check, so the result is recorded even when the
                    // callback returns early below.
                    analytics.logEvent("Consent", "Result", consentHelper.canRequestAds() ? "Yes" : "No");
                    // continue only when consent is obtained (3) or not required (1)
                    if (consentStatus != 3 && consentStatus != 1) {
                        // Any other status clears the global consent flag and stops here, so no ad
                        // code runs.
                        BibleApplication.adConsentGiven = false;
                        return;
                    }
                    BibleApplication.adConsentGiven = consentHelper.canRequestAds();
                    String currentProcessName = BibleApplication.getCurrentProcessName(baseContext.getApplicationContext());
                    // Ads are initialised only in the process whose name equals the package name,
                    // and never when ads are blocked.
                    if (currentProcessName != null && currentProcessName.equals(baseContext.getPackageName()) && !adsBlocked) {
                        AdManager adManagerInstance = AdManager.getInstance();
                        adManagerInstance.initAds(baseContext);
                        // The ad start flags are static on BibleApplication, and adsStarted is set
                        // before any branch. This block therefore runs at most once per process,
                        // even when several instances of this screen get a consent callback.
                        if (appUtils.shouldShowAds(baseContext) && !BibleApplication.adsStarted) {
                            BibleApplication.adsStarted = true;
                            BibleApplication.adsLoaded = false;
                            BibleApplication.adStage = 2;
                            BibleApplication.consentAdsChecked = true;
                            BibleApplication.consentAdsApplied = true;
                            PangleAdLoader pangleAdLoaderInstance = PangleAdLoader.getInstance();
                            // The returned value is used only as a selector, compared with 1 and
                            // 2.
                            int interstitialCount = adManagerInstance.getInterstitialType(baseContext);
                            if (interstitialCount == 1) {
                                if (BibleApplication.pangleInitialized) {
                                    PangleAdLoader.preloadInterstitial(baseContext.getApplicationContext());
                                    return;
                                } else {
                                    BibleApplication.pangleEnabled = false;
                                    return;
                                }
                            } else if (interstitialCount == 2) {
                                showAdWithDelay(pangleAdLoaderInstance);
                            }
                        }
                    }
                } else {
                    // Without GDPR, consent is set true unconditionally. This branch runs the same
                    // start sequence without the process check, without initAds and without
                    // setting the two consentAds flags.
                    BibleApplication.adConsentGiven = true;
                    if (!adsBlocked && appUtils.shouldShowAds(baseContext) && !BibleApplication.adsStarted) {
                        BibleApplication.adsStarted = true;
                        BibleApplication.adsLoaded = false;
                        BibleApplication.adStage = 2;
                        AdManager adManagerInstance = AdManager.getInstance();
                        PangleAdLoader pangleAdLoaderInstance = PangleAdLoader.getInstance();
                        int interstitialCount = adManagerInstance.getInterstitialType(baseContext);
                        if (interstitialCount == 1) {
                            if (BibleApplication.pangleInitialized) {
                                PangleAdLoader.preloadInterstitial(baseContext.getApplicationContext());
                                return;
                            } else {
                                BibleApplication.pangleEnabled = false;
                                return;
                            }
                        } else if (interstitialCount == 2) {
                            showAdWithDelay(pangleAdLoaderInstance);
                        }
                    }
                }
            }

            @Override
            public void onConsentFailed(String errorDescription) {
                // A failure is only logged; adConsentGiven keeps its previous value and no ads
                // start.
                analytics.logEvent("Consent", "Error", errorDescription);
            }
        });
    }

    /**
     * Runs from a main-thread post in onCreate, so the activity may already be finishing; the
     * guard stops consent work for a dead screen. consentHelper must be set before requestConsent,
     * because the callback reads it.
     */
    private void loadPreferencesAndConsent() {
        if (isFinishing() || isDestroyed()) return;
        this.adsBlocked = preferences.getBoolean("ishephiFails", false);
        this.consentHelper = ConsentManager.getInstance();
        requestConsent();
    }

    private void refreshChapterData() {
        // Runs on a background thread started by onCreate. The index task runs when no summary is
        // stored, or when the number after the first "@" differs from the count of version names.
        // For example, a stored second field of 3 with 4 version names triggers a rebuild.
        String bookmarkSummary = preferences.getString("kenchanFulfill", null);
        if (bookmarkSummary == null) {
            (new BookmarkIndexTask()).execute();
        } else {
            if (adConsentStore.getVersionNames().size() != Integer.parseInt(bookmarkSummary.split("@")[1])) {
                (new BookmarkIndexTask()).execute();
            }
        }
    }

    private void offerShortcut() {
        // Posted from onCreate, so it rechecks that the screen is still alive before adding the
        // shortcut.
        if (isFinishing() || isDestroyed()) return;
        ShortcutHelper.INSTANCE.addShortcut(baseContext);
    }

    /**
     * Posted from onCreate after the grid and title are set up, so titleView and chapterGrid are
     * already assigned when the listeners are attached.
     */
    private void setupListeners(ImageView searchImage) {
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current book number so the picker knows which book is open.
                    BookPickerDialog.INSTANCE.showBookPicker(baseContext, bookNumber);
                }
            });
        }

        Runnable selectChapterRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        if (this.bookSlug != null) {
            this.chapterGrid.post(selectChapterRunnable);
        }
        // Screens opened from "Remember" return to MainActivity with the same source extra instead
        // of just finishing.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (source != null && source.equals("Remember")) {
                    Intent intent = new Intent(VintagHelbah.this, MainActivity.class);
                    intent.putExtra("znarroZurisha", "Remember");
                    adConsentStore.startActivitySafely(VintagHelbah.this, intent);
                } else {
                    adConsentStore.finishActivity(VintagHelbah.this);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        if (searchInput != null) {
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public final boolean onEditorAction(TextView currentTextView, int actionId, KeyEvent event) {
                    // Only the search action is consumed; returning false leaves other editor
                    // actions to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String searchText = String.valueOf(searchInput.getText()).trim();
                        adConsentStore.openSearch(baseContext, searchText);
                        // Only the keyboard path closes the suggestion dropdown; the icon path
                        // below leaves it as it is.
                        searchInput.dismissDropDown();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (searchImage != null) {
            searchImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String searchText = String.valueOf(searchInput.getText()).trim();
                    adConsentStore.openSearch(baseContext, searchText);
                }
            });
        }
    }

    /**
     * The adapter set in onResume holds the suggestion strings, so the item at the clicked
     * position can be cast to String.
     */
    private void onSuggestionClicked(AdapterView<?> parent, View view, int position, long id) {
        String selectedSearch = (String) parent.getItemAtPosition(position);
        adConsentStore.openSearch(baseContext, selectedSearch);
    }

    /**
     * Loads an interstitial only when the chupanga string is non-empty and interstitials are not
     * suppressed. If hasTitleFlag is set and AdMob reports it is initialised, the load starts at
     * once. Otherwise one retry is scheduled 5 seconds later, and if the conditions still fail
     * then, nothing is loaded. An empty chupanga string resets the suppression flag instead.
     */
    private void showAdWithDelay(final PangleAdLoader pangleAdLoaderInstance) {
        if (!baseContext.getResources().getString(R.string.chupanga).isEmpty() && !BibleApplication.interstitialSuppressed) {
            final AdMobAdLoader adManagerInstance = AdMobAdLoader.getInstance();
            if (BibleApplication.hasTitleFlag && AdMobAdLoader.adsInitialized.get()) {
                adManagerInstance.loadInterstitial(baseContext.getApplicationContext(), baseContext.getResources().getString(R.string.firm_shirts),  pangleAdLoaderInstance);
            } else {
                try {
                    // Each call makes its own scheduler; the task shuts it down after its single
                    // run so the thread does not linger.
                    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    final Runnable runnable = () -> {
                        if (BibleApplication.hasTitleFlag && AdMobAdLoader.adsInitialized.get()) {
                            adManagerInstance.loadInterstitial(baseContext.getApplicationContext(), baseContext.getResources().getString(R.string.firm_shirts),  pangleAdLoaderInstance);
                        }
                        scheduler.shutdown();
                    };
                    scheduler.schedule(runnable, 5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if (baseContext.getResources().getString(R.string.chupanga).isEmpty()) {
            BibleApplication.interstitialSuppressed = false;
        }
    }

    /**
     * Rebuilds the grid only when the id differs from the current book. If the repository has no
     * such book, chapterCount keeps its old value. The title is updated on every call with a
     * non-null name, even for the same book. Example: on book 3, selectBook(5, name) loads book
     * 5's chapter count and rebuilds the grid.
     */
    public void selectBook(int bookId, String shortName) {
        if (bookNumber != bookId) {
            bookNumber = bookId;
            bookName = shortName;
            BookInfo bookInfo = settingsHelper.getBook(baseContext, bookId);
            if (bookInfo != null) {
                chapterCount = bookInfo.getChapterCount();
            }
            buildChapterGrid(baseContext, bookId);
        }
        if (titleView != null && shortName != null) {
            titleView.setText(shortName);
        }
    }

    /**
     * Returns with the previous adapter still in place when the context is null or the book has no
     * chapters. Otherwise it lists the chapters 1 to chapterCount, so chapter n sits at position n
     * - 1; a count of 4 gives [1, 2, 3, 4]. Expects chapterGrid to be assigned already.
     */
    public void buildChapterGrid(final Context context, final int bookId) {
        if (context == null) return;
        if (this.chapterCount == 0) return;
        ArrayList chapters = new ArrayList<>();
        for (int chapter = 1; chapter <= this.chapterCount; chapter++) {
            chapters.add(Integer.valueOf(chapter));
        }
        // Drawables and colours are fetched once per build and reused for every cell bind.
        final Drawable selectedBackground = ContextCompat.getDrawable(context, R.drawable.et_poeti);
        final Drawable normalBackground = ContextCompat.getDrawable(context, R.drawable.pytoni);
        final int selectedTextColor = ContextCompat.getColor(context, android.R.color.white);
        final int normalTextColor = ContextCompat.getColor(context, R.color.black);
        this.chapterAdapter = new SimpleTextAdapter(getLocaleContext(), chapters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Grid cells are recycled. Each bind therefore sets the background and colour in
                // both branches, or a reused cell would keep the selected look.
                View itemView = super.getView(position, convertView, parent);
                lastBoundHolder = (SimpleTextAdapter.TextViewHolder) itemView.getTag();
                if (lastBoundHolder != null) {
                    TextView textView = lastBoundHolder.label;
                    if (textView.getText().toString().equals(bookSlug)) {
                        // Also records the position as the grid's single checked item, which
                        // relies on CHOICE_MODE_SINGLE set in onCreate.
                        chapterGrid.setItemChecked(position, true);
                        textView.setBackground(selectedBackground);
                        textView.setTextColor(selectedTextColor);
                    } else {
                        textView.setBackground(normalBackground);
                        textView.setTextColor(normalTextColor);
                    }
                }
                return itemView;
            }
        };
        this.chapterGrid.setAdapter(this.chapterAdapter);
        this.chapterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextView textView = view.findViewById(R.id.label);
                // The chapter is read back from the cell text rather than the position, so the
                // label must hold the plain number.
                Integer chapter = Integer.valueOf(textView.getText().toString());
                view.setSelected(true);
                // Gives the tapped cell its own highlight at once, before the next screen opens.
                textView.setBackgroundResource(R.drawable.alisha);
                textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                SharedPreferences sharedPreferences = preferences;
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The key is "last" followed by the book name. For a book named X and chapter
                    // 7, it stores "7" under "lastX".
                    editor.putString("last" + bookName, String.valueOf(chapter));
                    editor.apply();
                }
                Intent intent = new Intent(VintagHelbah.this, AmazemeGenerat.class);
                intent.putExtra("Book", bookId);
                intent.putExtra("Chap", chapter);
                intent.putExtra("ChapQuant", chapterCount);
                intent.putExtra("BookName", bookName);
                intent.putExtra("znarroZurisha", "Chap");
                // Screens opened for the daily reading close themselves before the chapter screen
                // starts.
                if (dailyFlag != 0) {
                    adConsentStore.finishActivity(VintagHelbah.this);
                }
                // Set before starting the chapter screen, so that onRestart here skips its
                // relaunch when the user comes back.
                BibleApplication.internalNavigation = true;
                adConsentStore.startActivitySafely(VintagHelbah.this, intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Draws edge to edge, so the inset listeners below must add the system bar padding
        // themselves. The false appearance flag asks for light status bar icons.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        setContentView(R.layout.chapter_simple_list);
        // Without a ready database the screen hands off to ShadowProlo and returns before any
        // field or view is set up.
        if (!BibleApplication.databaseReady) {
            Intent intent = new Intent(this, ShadowProlo.class);
            adConsentStore.startActivitySafely(this, intent);
            adConsentStore.finishActivity(this);
            return;
        }
        // Consent and ads run after onCreate finishes instead of delaying the first layout.
        new Handler(Looper.getMainLooper()).post(() -> {
            loadPreferencesAndConsent();
        });

        ImageView imageView = findViewById(R.id.search_jot);
        this.searchInput = findViewById(R.id.poeti);

        if (analytics != null) analytics.trackScreen(this, "Chapters");
        // The bookmark index check reads preferences and the version list on a raw thread, off the
        // main thread.
        new Thread(() -> {
            refreshChapterData();
        }).start();

        Bundle extras = getIntent().getExtras();
        // Without extras no book, toolbar title or grid is set up; only the search listeners get
        // attached later.
        if (extras != null) {
            // The book defaults to 1. A ChapQuant of 0 falls back to the repository, and if that
            // also finds nothing the grid stays empty.
            this.bookNumber = extras.getInt("Book", 1);
            this.bookName = extras.getString("BookName", "");
            this.dailyFlag = extras.getInt("Daily", 0);
            this.source = extras.getString("znarroZurisha", "");
            this.chapterCount = extras.getInt("ChapQuant", 0);
            if (chapterCount == 0) {
                BookInfo bookInfo = settingsHelper.getBook(baseContext, this.bookNumber);
                if (bookInfo != null) this.chapterCount = bookInfo.getChapterCount();
            }
            this.bookSlug = adConsentStore.getLastReadChapter(baseContext, this.bookName);
            themeMode = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
            int shortcutNum = preferences.getInt("shorcutInstalled", 0);
            int numRun = preferences.getInt("numRun", 0);
            if (this.source != null && this.source.equals("Main") && appUtils.isExitingApp(baseContext)) {
                appUtils.setExitingApp(false, baseContext);
            }
            // Offered only when numRun is at least 2 and even, no offer was made yet in this
            // process, and the stored build number differs from the current one. Example: numRun
            // 4, stored 0 and current build 12 gives an offer; numRun 3 never does.
            if (numRun >= 2 && !BibleApplication.shortcutPrompted && numRun % 2 == 0) {
                if (shortcutNum != appUtils.getBuildNumber(baseContext)) {
                    if (ShortcutHelper.INSTANCE.isShortcutEnabled(baseContext)) {
                        // Set before the post, so another instance created in the same process
                        // cannot queue a second offer.
                        BibleApplication.shortcutPrompted = true;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            offerShortcut();
                        });
                    }
                }
            }
            Toolbar toolbar = findViewById(R.id.toolbar_razum);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                this.titleView = findViewById(R.id.haelyinValt);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                if (titleView != null) {
                    titleView.setText(bookName);
                }
            }
            this.chapterGrid = findViewById(R.id.sadah);
            CoordinatorLayout coordinatorLayout = findViewById(R.id.shadowVex);
            AppBarLayout appBarLayout = findViewById(R.id.chapter_appbar_layout);
            // Side padding takes the larger of the system bar and the cutout, so a 0 bar with an
            // 80 pixel cutout on the left gives 80. The insets are returned unconsumed so that
            // children still receive them.
            if (coordinatorLayout != null) ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int leftPadding = Math.max(insets.left, cutoutInsets.left);
                int rightPadding = Math.max(insets.right, cutoutInsets.right);
                view.setPadding(leftPadding, view.getPaddingTop(), rightPadding, view.getPaddingBottom());
                return windowInsets;
            });
            if (chapterGrid != null) {
                chapterGrid.setTextFilterEnabled(true);
                // Single choice keeps at most one checked cell for setItemChecked; clearChoices
                // drops any earlier choice.
                chapterGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                chapterGrid.clearChoices();
                // The grid takes the bottom system bar height as padding so the last rows can
                // scroll above the bar; consuming the insets stops further dispatch.
                ViewCompat.setOnApplyWindowInsetsListener(chapterGrid, (view, windowInsets) -> {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
            }
            // The app bar is pushed below the status bar by its height.
            if (appBarLayout != null) ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                view.setPadding(view.getPaddingLeft(), insets.top, view.getPaddingRight(), view.getPaddingBottom());
                return windowInsets;
            });
            // Built only after chapterGrid is found, since the adapter and click listener are set
            // on it.
            buildChapterGrid(baseContext, bookNumber);
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            // Uses the search icon found above; posted so that the listeners attach after the rest
            // of onCreate.
            setupListeners(imageView);
        });
        new Thread(() -> {
            // The result goes into a static flag for other screens; this screen only writes it.
            BibleApplication.commentaryAvailable = RealmManager.INSTANCE.hasRecords("extras", "WhoreEnteri");
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem nightItem = menu.findItem(R.id.altasBul);
        MenuItem homeItem = menu.findItem(R.id.haidez);
        MenuItem storeItem = menu.findItem(R.id.terlech);
        MenuItem videoItem = menu.findItem(R.id.soybtaChairs);
        homeItem.setVisible(true);
        if (!appUtils.isFlagEnabled(baseContext, "str")) storeItem.setVisible(false);
        if (!appUtils.isFlagEnabled(baseContext, "vid")) videoItem.setVisible(false);
        if (themeMode == AppCompatDelegate.MODE_NIGHT_YES) nightItem.setTitle(baseContext.getResources().getString(R.string.uthwasts));
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
        if (chapterGrid != null) {
            chapterGrid.setAdapter(null);
        }
        if (chapterAdapter != null) {
            chapterAdapter = null;
        }
        if (lastBoundHolder != null) {
            lastBoundHolder = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int bookId = extras.getInt("Book", 1);
            this.bookName = extras.getString("BookName", "");
            this.chapterCount = extras.getInt("ChapQuant", 0);
            if (chapterCount == 0) {
                BookInfo bookInfo = settingsHelper.getBook(baseContext, bookId);
                if (bookInfo != null) this.chapterCount = bookInfo.getChapterCount();
            }
            if (this.bookNumber != bookId) {
                this.bookNumber = bookId;
                buildChapterGrid(baseContext, bookId);
            }
            if (this.titleView != null && this.bookName != null) {
                this.titleView.setText(this.bookName);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.haidez) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Home");
            Intent homeIntent = new Intent(this, MainActivity.class);
            adConsentStore.startActivitySafely(this, homeIntent);
        } else if (itemId == R.id.godeniAdopt) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Favorites");
            Intent favoritesIntent = new Intent(this, FavoritesActivity.class);
            adConsentStore.startActivitySafely(this, favoritesIntent);
        } else if (itemId == R.id.lesdamDon) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Notes");
            Intent notesIntent = new Intent(this, MasterVexati.class);
            adConsentStore.startActivitySafely(this, notesIntent);
        } else if (itemId == R.id.hemogusBul) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Marked");
            Intent markedIntent = new Intent(this, DoctrHusband.class);
            adConsentStore.startActivitySafely(this, markedIntent);
        } else if (itemId == R.id.betBul) {
            if (analytics != null) analytics.logEvent("Home menu", "Click", "Search");
            Intent searchIntent = new Intent(this, SearchActivity.class);
            // Clears the last query so the search screen opens empty.
            BibleApplication.lastSearchQuery = "";
            adConsentStore.startActivitySafely(this, searchIntent);
        } else if (itemId == R.id.addreAdopt) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Daily");
            // Reads positions 0 to 5 and 7, so a non-empty list needs at least eight entries;
            // position 6 is not read. Numbers that do not parse become 0.
            ArrayList<String> dailyList = adConsentStore.loadStoredList(baseContext, "bnvkyCpvgi");
            if (!dailyList.isEmpty()) {
                int bookVal = adConsentStore.parseIntOrDefault(dailyList.get(0), 0);
                String bookName = dailyList.get(1);
                int chapterVal = adConsentStore.parseIntOrDefault(dailyList.get(2), 0);
                String chapterTitle = dailyList.get(3);
                int chapStart = adConsentStore.parseIntOrDefault(dailyList.get(4), 0);
                int chapEnd = adConsentStore.parseIntOrDefault(dailyList.get(5), 0);
                int daily = adConsentStore.parseIntOrDefault(dailyList.get(7), 0);
                adConsentStore.shareVerseImage(baseContext, "Chap", bookVal, bookName, chapterTitle, chapStart, chapEnd, chapterVal, daily);
            }
        } else if (itemId == R.id.dhygs2) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Random");
            Intent randomIntent = new Intent(this, BurdensJudge.class);
            randomIntent.putExtra("znarroZurisha", "Random");
            adConsentStore.startActivitySafely(this, randomIntent);
        } else if (itemId == R.id.altasBul) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Night");
            adConsentStore.toggleNightMode(baseContext, themeMode, "Chapters");
        } else if (itemId == R.id.behBul) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Rate Us");
            adConsentStore.openStoreListing(baseContext);
        } else if (itemId == R.id.gurdh1) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "More apps");
            Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
            moreAppsIntent.setData(Uri.parse(baseContext.getResources().getString(R.string.trevghasti)));
            adConsentStore.startActivitySafely(this, moreAppsIntent);
        } else if (itemId == R.id.kaenAdopt) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Feedback");
            Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
            feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{baseContext.getResources().getString(R.string.hechakDatas)});
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(R.string.datHadra) + ": " + getPackageName());
            // The rfc822 type makes the chooser offer apps that handle email messages.
            feedbackIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(feedbackIntent, baseContext.getResources().getString(R.string.shehechalidVerso)));
        } else if (itemId == R.id.swrdAdopt) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Settings");
            Intent intentSettings = new Intent(this, SettingsActivity.class);
            adConsentStore.startActivitySafely(this, intentSettings);
        } else if (itemId == R.id.myBul) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Remove ads");
            // With an empty batWin string the item does nothing, yet the click is still consumed.
            if (!baseContext.getResources().getString(R.string.batWin).isEmpty()) {
                Intent subscriptionIntent = new Intent(this, WheatPlainl.class);
                adConsentStore.startActivitySafely(this, subscriptionIntent);
            }
        } else if (itemId == R.id.bulZurtime) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Share app");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(R.string.othWhor));
            // Appends a Play Store link built from this app's package name to the share text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, baseContext.getResources().getString(R.string.hal_imgz) + "\nhttps://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, baseContext.getResources().getString(R.string.yecSon)));
        } else if (itemId == R.id.terlech) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Store");
            adConsentStore.openSection(baseContext, "str");
        } else if (itemId == R.id.soybtaChairs) {
            if (analytics != null) analytics.logEvent("Chapter menu", "Click", "Video");
            adConsentStore.openSection(baseContext, "vid");
        } else if (itemId == android.R.id.home) {
            adConsentStore.finishActivity(this);
            return super.onOptionsItemSelected(menuItem);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (BibleApplication.internalNavigation) {
            BibleApplication.internalNavigation = false;
            return;
        }
        adConsentStore.finishActivity(this);
        Intent restartIntent = getIntent();
        if (restartIntent != null) {
            adConsentStore.startActivitySafely(this, restartIntent);
        }
    }

    @Override
    public void onResume() {
        // selectBook rebuilds the grid and title for the stored book, and then the last read
        // chapter is looked up for the new name.
        super.onResume();
        // A missing lastBook reads as 0. The screen switches book only when the stored id differs
        // and the repository knows it.
        // Started without extras, the screen has no book and no grid to switch.
        int newBookId = preferences.getInt("lastBook", 0);
        if (this.bookNumber != null && newBookId != this.bookNumber) {
            BookInfo bookInfo = settingsHelper.getBook(baseContext, newBookId);
            if (bookInfo != null) {
                this.bookName = bookInfo.getName();
                selectBook(newBookId, this.bookName);
                this.bookNumber = newBookId;
                String slug = adConsentStore.getLastReadChapter(baseContext, this.bookName);
                // Scrolls only when the last read chapter changed, and posts the scroll so it runs
                // after the new grid is laid out.
                if (slug != null && !slug.equals(this.bookSlug)) {
                    this.bookSlug = slug;
                    Runnable selectionRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (bookSlug != null && !bookSlug.isEmpty()) {
                                try {
                                    // An unparseable slug falls back to 1 before the grid is
                                    // scrolled.
                                    // Chapter n stands at position n - 1.
                                    int numChapter = adConsentStore.parseIntOrDefault(bookSlug, 1);
                                    chapterGrid.setSelection(numChapter - 1);
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    };
                    chapterGrid.post(selectionRunnable);
                }
            }
        }
        // Copies the stored set into a new LinkedHashSet, because the set returned by getStringSet
        // must not be modified. The suggestions are reloaded on every resume so that new searches
        // appear.
        Set<String> suggestions = new LinkedHashSet<>(preferences.getStringSet("dpeacoEijga", new LinkedHashSet<>()));
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggestions.toArray(new String[0]));
        this.searchInput.setAdapter(arrayAdapter);
        this.searchInput.setOnItemClickListener((parent, view, position, id) -> onSuggestionClicked(parent, view, position, id));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
