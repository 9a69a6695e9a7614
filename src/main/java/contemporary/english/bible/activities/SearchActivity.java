/*
 * Searches verse text in the app's Realm databases by whole word or by phrase, pages the matches
 * 50 at a time and shows each hit highlighted. Every trigger (search button, IME search key,
 * suggestion, mode radio, arrows or swipes) goes through startSearch, which checks the query,
 * resets to page 1 on a new query or mode, saves history and starts a SearchTask. The task opens
 * the Realms on a dedicated HandlerThread and runs searchAndHighlight, and through it queryVerses,
 * on that thread, waiting for the result, then builds the status line and a new list adapter in
 * onPostExecute. The page state (currentPage, totalPages, totalCount, rangeStart, rangeEnd,
 * results) is written by the search and read by the navigation code, and isSearching blocks
 * further input until a run completes. The chosen mode and the last query live in static fields of
 * BibleApplication, so they carry over to the next time the screen opens.
 */
package contemporary.english.bible.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import androidx.activity.OnBackPressedCallback;

import app.BaseActivity;

import adapters.ItemAdapter;

import models.Verse;
import models.VerseRow;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.content.ContextCompat;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;
import contemporary.english.bible.database.RealmManager;

import androidx.core.graphics.Insets;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import app.ads2.AdConsentStore;
import app.ads2.BackgroundTask;
import app.ads2.ListAdapterFactory;
import app.ads2.SnackbarHelper;
import app.ads2.SwipeTouchListener;

import androidx.core.text.HtmlCompat;

import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import contemporary.english.bible.playedsajzf.WheatPlainl;
import contemporary.english.bible.playedsajzf.SettingsActivity;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.playedsajzf.DoctrHusband;

/**
 * Screen with the search box, the word and phrase mode radios, the paged result list and its
 * previous and next arrows; all search paths end in startSearch, and SearchTask does the loading
 * and rendering.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Runs one search: onPreExecute clears the list and shows the loading row, doInBackground
     * opens the Realms on the activity's worker thread and queries there, and onPostExecute
     * renders the status line and a new adapter. It holds the activity weakly so a pending task
     * does not keep a finished activity alive, and each callback first checks that the activity is
     * still there.
     */
    private static class SearchTask extends BackgroundTask {
        private final WeakReference<SearchActivity> activityRef;
        /**
         * Query text fixed at construction; page and mode are read from the activity when the
         * search actually runs.
         */
        private final String query;

        SearchTask(SearchActivity activity, String query) {
            this.activityRef = new WeakReference<>(activity);
            this.query = query;
        }

        @Override
        protected Object doInBackground(Object unused) {
            SearchActivity activity = activityRef.get();
            // With the activity already collected there is nothing to search into, so the task
            // ends with no result.
            if (activity == null) return null;
            // Blocks until the worker thread has opened the Realms; any previous worker is
            // released first.
            activity.startWorkerThread();
            // The search runs on the worker because the Realms were opened there, and a Realm
            // instance may only be used on the thread that opened it. A null from
            // runOnWorkerThread (no handler, or an exception) becomes an empty list, which
            // onPostExecute shows as no results.
            java.util.ArrayList matches = (java.util.ArrayList) activity.runOnWorkerThread(() -> runSearch(activity));
            activity.results = matches != null ? matches : new java.util.ArrayList();
            return null;
        }

        @Override
        protected void onPostExecute(Object unused) {
            SearchActivity activity = activityRef.get();
            // If the activity is gone or going away, the task only shuts itself down and leaves
            // the views alone.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                shutdown();
                return;
            }

            Context context = activity.baseContext;
            AdConsentStore store = AdConsentStore.INSTANCE;
            // No results: the empty view and hint fade in with the no-results text, the status
            // line is cleared and both arrows fade out.
            if (activity.results.isEmpty()) {
                store.animateVisibility(activity.emptyView, View.VISIBLE, 300L);
                store.animateVisibility(activity.hintIcon, View.VISIBLE, 300L);
                activity.emptyView.setText(context.getResources().getString(
                        app.StringResIds.noResults));
                activity.statusText.setText("");
                store.animateVisibility(activity.prevButton, View.INVISIBLE, 300L);
                store.animateVisibility(activity.nextButton, View.INVISIBLE, 300L);
            } else {
                // Locale for digit grouping: API 24 and later read the first configured locale,
                // older versions the single legacy locale field.
                java.util.Locale locale = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                        ? context.getResources().getConfiguration().getLocales().get(0)
                        : context.getResources().getConfiguration().locale;
                // Highlight color as RGB hex without alpha; for example 0xFF3366CC masks to
                // 0x3366CC and prints as "3366cc".
                String colorHex = Integer.toHexString(
                        ContextCompat.getColor(context, app.StringIds.searchHighlightText)
                                & 0x00ffffff);
                // The "%,d" pattern adds locale grouping separators, so with an English locale
                // page 21 of 1234 matches reads "1,001-1,050" and "1,234".
                String from = String.format(locale, "%,d",
                        activity.rangeStart);
                String to = String.format(locale, "%,d", activity.rangeEnd);
                String range = from + "-" + to;
                String total = String.format(locale, "%,d",
                        activity.totalCount);

                // The pattern is the formatted text itself, so it matches the whole string, and $0
                // puts that string back inside a font tag in the highlight color; the range and
                // the total are colored while the label stays plain.
                range = range.replaceAll("(?i)" + range, "<span><font color='#"
                        + colorHex + "'>$0</font></span>");
                total = total.replaceAll("(?i)" + total, "<span><font color='#"
                        + colorHex + "'>$0</font></span>");

                // Status line: the results label, then the colored range and the colored total
                // joined by " de ", parsed as HTML with flag 0 (legacy mode).
                activity.statusText.setText(HtmlCompat.fromHtml(
                        context.getResources().getString(app.StringResIds.resultsLabel)
                                + ": " + range + " de " + total,
                        0));
                // The arrows are made visible here, and updateNavigationButtons then enables or
                // greys out each one by page position.
                activity.prevButton.setVisibility(View.VISIBLE);
                activity.nextButton.setVisibility(View.VISIBLE);
                activity.updateNavigationButtons();
            }

            // The loading row is hidden and detached so the next onPreExecute can add it back
            // without it already having a parent.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.loadingLayout.setVisibility(View.INVISIBLE);
                activity.listContainer.removeView(activity.loadingLayout);
            }

            // Falls back to the base context when no locale context was obtained in onCreate or
            // onResume.
            if (activity.localeContext == null) {
                activity.localeContext = context;
            }

            ListView listView = activity.wordList;
            // A fresh adapter is built for each page from results, with loadingLayout and the tag
            // "Search"; isSearching is cleared only after the list is set, so navigation stays
            // blocked until this page is on screen.
            ItemAdapter adapter = ListAdapterFactory.INSTANCE.createAdapter(
                    activity.localeContext, activity.results, null,
                    activity.loadingLayout, "Search");
            activity.resultAdapter = adapter;
            listView.setAdapter(adapter);
            activity.isSearching = false;
            shutdown();
        }

        /**
         * Called on the worker thread; reads the activity's Realms, current page and the global
         * mode at run time, not when the task was created.
         */
        private java.util.ArrayList runSearch(SearchActivity activity) {
            return activity.searchAndHighlight(activity.baseContext, query,
                    activity.currentPage, BibleApplication.searchMode,
                    activity.mainRealm, activity.settingsRealm, activity.userRealm);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SearchActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;
            // Set here as well as in startSearchTask, so the flag stays up for the whole run.
            activity.isSearching = true;
            AdConsentStore store = AdConsentStore.INSTANCE;
            store.animateVisibility(activity.emptyView, View.GONE, 300L);
            store.animateVisibility(activity.hintIcon, View.GONE, 300L);
            // Detaches the previous page's adapter so no stale rows show while loading.
            activity.wordList.setAdapter(null);
            activity.wordList.deferNotifyDataSetChanged();
            // addView fails on a view that already has a parent, so the loading row is added only
            // while detached; onPostExecute detaches it again.
            if (!activity.isFinishing() && !activity.isDestroyed()
                    && activity.loadingLayout.getParent() == null) {
                activity.listContainer.addView(activity.loadingLayout);
            }
            activity.loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Realm handles opened by openRealms and closed by closeRealms, both on workerThread; null
     * before the first search, after releaseWorkerThread, and whenever opening fails.
     */
    private Realm mainRealm = null;
    private Realm settingsRealm = null;
    private Realm userRealm = null;

    // Worker thread for the Realm searches
    private android.os.HandlerThread workerThread;
    /**
     * Handler on workerThread's looper; null when no worker is running, in which case
     * runOnWorkerThread returns null without running anything.
     */
    private android.os.Handler workerHandler;
    /**
     * previousQuery and previousMode hold the last searched query and mode so startSearch can go
     * back to page 1 when either changes; currentQuery is the query that paging reruns.
     */
    private String previousQuery, currentQuery, previousMode;
    private ImageView hintIcon;
    private LinearLayout listContainer;
    private TextView statusText;
    /**
     * True from startSearchTask until onPostExecute; the buttons, radios, swipes and editor action
     * check it, and startSearchTask returns early while it is set.
     */
    private boolean isSearching;
    private TextView emptyView;
    private ImageView prevButton, nextButton;
    private RelativeLayout loadingLayout;
    /**
     * Highlighted verses of the current page only, at most 50; written by SearchTask and read by
     * navigation, onNewIntent and updateNavigationButtons.
     */
    private ArrayList results = new ArrayList();
    /**
     * currentPage is 1-based; totalPages is ceil(total / 50) from the last queryVerses run.
     */
    private int currentPage, totalPages;
    /**
     * Preference key under which the set of past queries is stored.
     */
    private final String historyKey = "dpeacoEijga";
    private ViewGroup contentRoot;
    private SearchTask searchTask;
    /**
     * totalCount is the number of matches on all pages; rangeStart and rangeEnd are the 1-based
     * first and last positions shown, e.g. 51 and 100 on a full page 2.
     */
    private int totalCount, rangeStart, rangeEnd;
    private RadioButton wordRadio, phraseRadio;
    private AutoCompleteTextView queryInput;
    private RelativeLayout searchPanel;
    private Set savedQueries;
    private ItemAdapter resultAdapter;
    private ItemAdapter.ItemViewHolder selectedHolder;
    private BottomSheetDialog bottomSheet;

    /**
     * List scroll state saved in onPause and restored in onResume.
     */
    private Parcelable listState;
    /**
     * Context passed to the result adapter; refreshed from getLocaleContext in onCreate and
     * onResume.
     */
    private Context localeContext;

    /**
     * Attached to the result list; both callbacks are empty, so scrolling does no work here.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localeContext = getLocaleContext();
        // The window draws behind the system bars, so the inset listeners below pad the views
        // themselves; status bar icons are set to the light style for a dark background.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(app.AnimIds.activity_search);

        Toolbar toolbar = findViewById(app.IdIds.searchToolbar);
        // The toolbar becomes the action bar; its built-in title is hidden and the custom title
        // view shows the search title, with the up arrow handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            TextView tvTitle = findViewById(app.IdIds.searchToolbarTitle);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            if (tvTitle != null) {
                tvTitle.setText(baseContext.getResources().getString(
                        app.StringResIds.searchTitle));
            }

        }

        if (analytics != null)
            analytics.trackScreen(this, "Search");
        queryInput = findViewById(app.IdIds.searchQueryInput);
        wordRadio = findViewById(app.IdIds.wordRadio);
        phraseRadio = findViewById(app.IdIds.phraseRadio);
        listContainer = findViewById(app.IdIds.listContainer);

        queryInput.requestFocus();
        // With no mode chosen yet, phrase mode (StringResIds.searchModePhrase) is the default; StringResIds.searchModeWord
        // means word mode. The mode is compared by its resource string everywhere.
        if (BibleApplication.searchMode == null) {
            BibleApplication.searchMode = baseContext.getResources().getString(
                    app.StringResIds.searchModePhrase);
        }
        if (BibleApplication.searchMode.equals(baseContext.getResources().getString(
                app.StringResIds.searchModePhrase))) {
            phraseRadio.setChecked(true);
        } else {
            wordRadio.setChecked(true);
        }

        // A non-empty query kept from an earlier visit becomes currentQuery and is searched again
        // at the end of onCreate; otherwise the keyboard is hidden whenever the field loses focus.
        if (BibleApplication.lastSearchQuery != null
                && !BibleApplication.lastSearchQuery.isEmpty()) {
            currentQuery = BibleApplication.lastSearchQuery;
        } else {
            queryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus == false) {
                        adConsentStore.hideKeyboard(SearchActivity.this);
                    }
                }
            });

        }

        // Seeds previousMode with the current mode so the first startSearch does not count as a
        // mode change.
        previousMode = BibleApplication.searchMode;
        // Copied into a new set because the set returned by SharedPreferences.getStringSet must
        // not be modified, and saveSearchHistory adds to it.
        savedQueries = new HashSet<>(preferences.getStringSet(
                historyKey, new HashSet<String>()));
        refreshSuggestions();
        statusText = findViewById(app.IdIds.searchStatusText);
        // Starts on page 1; previousQuery starts empty, so the first real query always counts as
        // new.
        currentPage = 1;
        previousQuery = "";
        contentRoot = findViewById(android.R.id.content);

        emptyView = findViewById(android.R.id.empty);
        ImageView btnSearch = findViewById(app.IdIds.searchStartButton);
        wordList = findViewById(app.IdIds.searchResultList);
        androidx.coordinatorlayout.widget.CoordinatorLayout root = findViewById(app.IdIds.searchCoordinator);
        com.google.android.material.appbar.AppBarLayout headerCard = findViewById(app.IdIds.searchAppBar);
        if (root != null) {
            // Left and right padding take the larger of the system bar and display cutout inset on
            // each side, keeping results clear of a notch in landscape; top and bottom padding
            // stay, and the insets pass on to children.
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(systemBars.left, cutout.left);
                int right = Math.max(systemBars.right, cutout.right);
                view.setPadding(left,
                        view.getPaddingTop(), right,
                        view.getPaddingBottom());
                return insets;
            });

        }

        if (wordList != null) {
            wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            wordList.setSelector(app.StringIds.listSelector);
            // The list pads its bottom by the system bar height so the last row can scroll above
            // the navigation bar, and consumes the insets so its rows receive none.
            ViewCompat.setOnApplyWindowInsetsListener(wordList, (listView, insets) -> {
                listView.setPadding(
                        listView.getPaddingLeft(), listView.getPaddingTop(),
                        listView.getPaddingRight(),
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return WindowInsetsCompat.CONSUMED;
            });

        }

        if (headerCard != null) {
            // The app bar pads its top by the status bar height, since the window draws behind the
            // status bar.
            ViewCompat.setOnApplyWindowInsetsListener(headerCard, (view, insets) -> {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                view.setPadding(view.getPaddingLeft(),
                        statusBars.top, view.getPaddingRight(),
                        view.getPaddingBottom());
                return insets;
            });

        }
        // The loading row is created once and reused; SearchTask attaches it to listContainer
        // while searching and detaches it afterwards.
        loadingLayout = adConsentStore.createLoadingLayout(baseContext, this, wordList);

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isSearching == false) {
                    currentQuery = String.valueOf(queryInput.getText()).trim();
                    // The search button always starts at page 1, even for the query already shown.
                    currentPage = 1;
                    startSearch(currentQuery);
                }
            }
        });

        queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                    KeyEvent event) {
                if (isSearching == false) {
                    // Only the IME search action starts a search; other actions return false so
                    // their default handling still applies.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        currentQuery = String.valueOf(queryInput.getText())
                                .trim();
                        startSearch(currentQuery);
                        queryInput.dismissDropDown();
                        return true;
                    }
                }
                return false;
            }
        });

        phraseRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isSearching == false) {
                    currentQuery = String.valueOf(queryInput.getText()).trim();
                    phraseRadio.setChecked(true);
                    // The chosen mode goes into the global BibleApplication.searchMode and the
                    // current text is searched again; startSearch sees the mode change and returns
                    // to page 1.
                    BibleApplication.searchMode = baseContext.getResources()
                            .getString(app.StringResIds.searchModePhrase);
                    startSearch(currentQuery);
                }

            }
        });

        wordRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isSearching == false) {
                    currentQuery = String.valueOf(queryInput.getText()).trim();
                    wordRadio.setChecked(true);
                    // Same as the phrase radio, with the word-mode string.
                    BibleApplication.searchMode = baseContext.getResources()
                            .getString(app.StringResIds.searchModeWord);
                    startSearch(currentQuery);
                }
            }
        });

        hintIcon = findViewById(app.IdIds.hintIcon);
        prevButton = findViewById(app.IdIds.searchPrevButton);
        nextButton = findViewById(app.IdIds.searchNextButton);
        searchPanel = findViewById(app.IdIds.searchPanel);
        // Runs before any search, when results is empty, so both arrows start hidden and disabled.
        updateNavigationButtons();

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isSearching == false) {
                    handleNavigation("prev");
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isSearching == false) {
                    handleNavigation("next");
                }

            }
        });

        // A tapped row is only marked selected; item clicks open nothing.
        wordList.setOnItemClickListener((adapterView, clickedView, position, rowId) -> clickedView.setSelected(true));
        wordList.setOnScrollListener(scrollListener);
        // A right swipe goes to the previous page and a left swipe to the next, with the same
        // isSearching guard as the arrow buttons.
        wordList.setOnTouchListener(new SwipeTouchListener(baseContext) {

            @Override
            public void onSwipeRight() {
                if (isSearching == false) {
                    handleNavigation("prev");
                }
            }

            @Override
            public void onSwipeLeft() {
                if (isSearching == false) {
                    handleNavigation("next");
                }
            }
        });

        // With a restored query the field is filled and the search reruns at once; otherwise the
        // keyboard opens, delayed 200 ms on Android 13 and later.
        if (currentQuery != null && currentQuery.isEmpty() == false) {
            queryInput.setText(currentQuery);
            startSearch(currentQuery);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                adConsentStore.showKeyboard(this, queryInput);
            } else {
                queryInput.postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                adConsentStore.showKeyboard(SearchActivity.this,
                                        queryInput);
                            }
                        }, 200);
            }
        }

        // Back is routed through adConsentStore.finishActivity instead of the default back
        // handling.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                adConsentStore.finishActivity(SearchActivity.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows dividers between menu groups.
        MenuCompat.setGroupDividerEnabled(menu, true);

        getMenuInflater().inflate(app.AnimatorIds.main_menu,
                menu);

        MenuItem menuItem = menu.findItem(app.IdIds.menu_search);
        MenuItem str = menu.findItem(app.IdIds.menu_store);
        MenuItem vid = menu.findItem(app.IdIds.menu_video);

        // The store and video items show only when their feature is enabled; the menu_search item is always
        // hidden.
        if (appUtils.isFlagEnabled(baseContext, "str") == false) {
            str.setVisible(false);
        }
        if (appUtils.isFlagEnabled(baseContext, "vid") == false) {
            vid.setVisible(false);
        }
        menuItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realms on the worker thread and stops it before the views and holders are
        // dropped.
        releaseWorkerThread();
        if (resultAdapter != null) {
            resultAdapter = null;
        }
        if (wordList != null) {
            wordList.setAdapter(null);
        }
        if (selectedHolder != null) {
            selectedHolder = null;
        }
        // Any exception while dismissing the sheet is ignored, and the reference is cleared
        // regardless.
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {
            }
            bottomSheet = null;
        }
        // Shuts down the last search task, if one was started.
        if (searchTask != null) {
            searchTask.shutdown();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one that launched the
        // activity.
        setIntent(intent);
        android.os.Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // An absent extra reads as 0 and shows nothing. A value of 1 picks noteSavedMessage and any
            // other value picks noteDeletedMessage. The message appears only over existing results, 50 ms after
            // the intent arrives.
            int type = bundle.getInt("znarroZurisha", 0);
            if (type != 0) {
                int msgRes = (type == 1) ? app.StringResIds.noteSavedMessage
                        : app.StringResIds.noteDeletedMessage;
                if (!results.isEmpty()) {
                    contentRoot.postDelayed(() -> showSnackbarMessage(msgRes), 50);

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each app menu item logs an analytics event when analytics is available and opens its
        // screen through adConsentStore, returning true.
        int id = item.getItemId();
        if (id == app.IdIds.menu_notes) {
            if (analytics != null)
                analytics.logEvent("Fav menu", "Click", "Notes");
            Intent intent = new Intent(this, MasterVexati.class);
            adConsentStore.startActivitySafely(this, intent);

            return true;

        } else if (id == app.IdIds.menu_favorites) {
            if (analytics != null)
                analytics.logEvent("High menu", "Click", "Favorites");
            Intent intent = new Intent(this, FavoritesActivity.class);
            adConsentStore.startActivitySafely(this, intent);

            return true;
        } else if (id == app.IdIds.menu_highlights) {
            if (analytics != null)
                analytics.logEvent("Fav menu", "Click", "Marked");
            Intent intent = new Intent(this, DoctrHusband.class);
            adConsentStore.startActivitySafely(this, intent);

            return true;
        } else if (id == app.IdIds.menu_feedback) {
            if (analytics != null)
                analytics.logEvent("Fav menu", "Click", "Feedback");
            // Feedback opens a chooser for a message to the my_email address with the feedback
            // label and package name as subject; the message/rfc822 type asks for apps that send
            // email.
            Intent feedback = new Intent(Intent.ACTION_SEND);
            feedback.putExtra(Intent.EXTRA_EMAIL, new String[] { baseContext.getResources()
                    .getString(app.StringResIds.my_email) });
            feedback.putExtra(
                    Intent.EXTRA_SUBJECT,
                    baseContext.getResources().getString(
                            app.StringResIds.feedback)
                            + ": " + this.getPackageName());
            feedback.setType("message/rfc822");
            startActivity(Intent.createChooser(
                    feedback,
                    baseContext.getResources().getString(
                            app.StringResIds.send_email)));
            return true;
        } else if (id == app.IdIds.menu_settings) {
            if (analytics != null)
                analytics.logEvent("Fav menu", "Click", "Settings");
            Intent intent = new Intent(this, SettingsActivity.class);
            adConsentStore.startActivitySafely(this, intent);
            return true;
        } else if (id == app.IdIds.menu_store) {
            if (analytics != null)
                analytics.logEvent("Fav menu", "Click", "Store");
            adConsentStore.openSection(baseContext, "str");
            return true;
        } else if (id == app.IdIds.menu_video) {
            if (analytics != null)
                analytics.logEvent("Fav menu", "Click", "Video");
            adConsentStore.openSection(baseContext, "vid");
            return true;
        } else if (id == app.IdIds.menu_remove_ads) {
            if (analytics != null)
                analytics.logEvent("Fav menu", "Click", "Remove ads");
            // The remove-ads screen opens only when StringResIds.remove_ad is non-empty; the item is
            // consumed either way.
            if (!baseContext.getResources().getString(
                    app.StringResIds.remove_ad)
                    .isEmpty()) {
                Intent intent = new Intent(this, WheatPlainl.class);
                adConsentStore.startActivitySafely(this, intent);

                return true;
            } else {
                return true;
            }

        } else if (id == app.IdIds.menu_home) {
            if (analytics != null)
                analytics.logEvent("Fav menu", "Click", "Home");
            Intent intent = new Intent(this, MainActivity.class);
            adConsentStore.startActivitySafely(this, intent);

            return true;
        } else if (id == android.R.id.home) {
            // The up arrow finishes through adConsentStore, then still passes the item to the
            // superclass.
            adConsentStore.finishActivity(this);
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        // An empty field clears the remembered query so the next onCreate opens with the keyboard
        // instead of searching; a non-empty field keeps the query startSearch last stored, which
        // may differ from the text now in the field.
        final String query = queryInput.getText().toString().trim();
        if (query.isEmpty()) {
            BibleApplication.lastSearchQuery = "";
        }
        adConsentStore.hideKeyboard(SearchActivity.this);
        // Saves the scroll position before pausing so onResume can restore it.
        listState = wordList.onSaveInstanceState();
        super.onPause();
        // A shown bottom sheet is closed and dropped on pause, so it does not reappear on return.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the locale context on every resume.
        localeContext = getLocaleContext();
        // Resets the "brukShaara" preference to an empty string on every resume.
        preferences.edit()
                .putString("brukShaara", "").apply();
        if (listState != null) {
            wordList.onRestoreInstanceState(listState);
        }
    }

    /**
     * Called from SearchTask.doInBackground before each search, so each search gets a new thread
     * and freshly opened Realms.
     */
    private void startWorkerThread() {
        // The worker of the previous search closes its Realms and quits first.
        releaseWorkerThread();
        // A HandlerThread supplies a looper, so all Realm work can be posted to one fixed thread.
        workerThread = new android.os.HandlerThread("dsoreUzzie");
        workerThread.start();
        workerHandler = new android.os.Handler(workerThread.getLooper());
        // The latch makes the caller wait until openRealms has run; it is counted down in a
        // finally block, so the wait ends even when opening fails.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        workerHandler.post(() -> openRealms(latch));
        try {
            latch.await();
        } catch (InterruptedException e) { /* go on without the Realms */ }
    }

    /**
     * Replaces the suggestion adapter with one built from the current saved set; a HashSet has no
     * defined order, so suggestions are not sorted.
     */
    private void refreshSuggestions() {
        ArrayAdapter suggestionAdapter = new ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                savedQueries.toArray(new String[0]));
        queryInput.setAdapter(suggestionAdapter);
        queryInput.setOnItemClickListener((parent, view, position,
                id) -> {
            onSuggestionSelected(parent, view, position, id);
        });
    }

    /**
     * Picking a suggestion searches it at once; while a search is running, startSearchTask ignores
     * the request.
     */
    private void onSuggestionSelected(AdapterView parent, View view,
            int position, long id) {
        currentQuery = (String) parent.getItemAtPosition(position);
        startSearch(currentQuery);
    }

    /**
     * Posts the callable to the worker and blocks the caller until it has run, returning its
     * value. Any exception, including one thrown inside the callable, is recorded and turns into
     * null, and with no worker the callable never runs. Calling this from the worker thread itself
     * would wait on a task queued behind the current one.
     */
    private Object runOnWorkerThread(java.util.concurrent.Callable callable) {
        java.util.concurrent.FutureTask task = new java.util.concurrent.FutureTask(callable);
        if (workerHandler != null) {
            workerHandler.post(task);
            try {
                return task.get();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Runs on the worker thread. The main Realm key comes from preferences when they are
     * available, otherwise from StringResIds.default_translation. The settings Realm is opened only when
     * BibleApplication.settingsRealmEnabled is set, with the StringResIds.searchSettingsRealmName key.
     */
    private void openRealms(java.util.concurrent.CountDownLatch latch) {
        try {
            String encryptKey = baseContext
                    .getString(app.StringResIds.default_translation);
            // The third argument to openRealm comes from the "jdivinatBlemi" preference, falling
            // back to the default_translation string when the key is unset or preferences is null.
            if (preferences != null) {
                encryptKey = preferences.getString(
                        "jdivinatBlemi",
                        baseContext.getString(app.StringResIds.default_translation));
            }
            RealmManager dp = RealmManager.INSTANCE;
            AdConsentStore ds = AdConsentStore.INSTANCE;

            // The first argument to openRealm is computed through AdConsentStore from
            // RealmManager.getEncryptionKey and derived key material; the settings Realm repeats
            // the same computation.
            mainRealm = Realm.getInstance(dp.openRealm(
                    ds.decrypt(dp.getEncryptionKey(), ds.deriveKey(ds.getKeyMaterial())),
                    baseContext, encryptKey));

            if (BibleApplication.settingsRealmEnabled) {
                String settingsName = ds.decrypt(dp.getEncryptionKey(),
                        ds.deriveKey(ds.getKeyMaterial()));
                settingsRealm = Realm.getInstance(dp.openRealm(
                        settingsName,
                        baseContext, baseContext.getResources()
                                .getString(app.StringResIds.searchSettingsRealmName)));
            }
            // The user Realm uses the shared configuration held in BibleApplication.userRealm.
            userRealm = Realm.getInstance(BibleApplication.userRealm);

        } catch (RuntimeException e) {
            // A Realm that fails to open stays null, and so do those after it; the search goes on.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Runs the Realm query for the mode, caps, merges and sorts the matches, and returns only the
     * slice for the requested page. As a side effect it sets totalCount, totalPages, rangeStart
     * and rangeEnd for the status line and arrows.
     */
    private java.util.ArrayList queryVerses(Context context, String query,
            int page, String mode, Realm main, Realm sett) {
        // Page p covers zero-based indices 50p - 50 through 50p - 1, so page 3 gives 100 to 149.
        // These locals shadow the fields of the same names, which are set from them at the end.
        int pageStart = page * 50;
        int rangeEnd = pageStart - 1;
        int rangeStart = pageStart - 50;
        java.util.ArrayList rawResults = new java.util.ArrayList();
        // Orders by book, then chapter, then verse number, with nulls last, so matches merged from
        // both Realms read in canonical order.
        Comparator comparator = (java.util.Comparator<Verse>) (a, b) -> {
            if (a == null || b == null) {
                if (a == null && b == null)
                    return 0;
                return a == null ? 1 : -1;
            }
            int bookA = a.getBook();
            int bookB = b.getBook();
            if (bookA != bookB)
                return Integer.compare(bookA, bookB);
            int chapA = a.getChapter();
            int chapB = b.getChapter();
            if (chapA != chapB)
                return Integer.compare(chapA, chapB);
            return Integer.compare(a.getVerse(), b.getVerse());
        };

        try {
            java.util.ArrayList found = new java.util.ArrayList();

            // The mode is compared with the word-mode resource string; any other value, including
            // the phrase string, runs the phrase query.
            if (mode.equals(context.getResources().getString(
                    app.StringResIds.searchModeWord))) { // by word

                if (main != null) {
                    RealmQuery<VerseRow> rv = main.where(VerseRow.class);
                    final RealmResults<VerseRow> verses = rv
                            .contains("remembranZpxe", " " + query + " ", Case.INSENSITIVE)
                            .or()
                            .beginsWith("remembranZpxe", query + " ", Case.INSENSITIVE)
                            .or()
                            .endsWith("remembranZpxe", " " + query, Case.INSENSITIVE)
                            .or()
                            .contains("remembranZpxe", " " + query + ",",
                                    Case.INSENSITIVE)
                            .or()
                            .contains("remembranZpxe", " " + query + ".",
                                    Case.INSENSITIVE)
                            .or()
                            .contains("remembranZpxe", " " + query + ":",
                                    Case.INSENSITIVE)
                            .or()
                            .contains("remembranZpxe", " " + query + ";",
                                    Case.INSENSITIVE)
                            .or()
                            .contains("justifiedJourneyed", " " + query + " ",
                                    Case.INSENSITIVE)
                            .or()
                            .beginsWith("justifiedJourneyed", query + " ",
                                    Case.INSENSITIVE)
                            .or()
                            .endsWith("justifiedJourneyed", " " + query,
                                    Case.INSENSITIVE)
                            .or()
                            .equalTo("justifiedJourneyed", query,
                                    Case.INSENSITIVE)
                            .findAll();

                    int versesSize = verses.size();
                    int maxResults = 1000;
                    // At most 1000 rows per Realm are taken, in the order Realm returns them and
                    // before sorting, so the merged list holds at most 2000.
                    int actualMax = Math.min(versesSize, maxResults);

                    for (int r = 0; r < actualMax; r++) {
                        VerseRow verse = verses.get(r);
                        if (verse != null) {
                            // Each managed row is copied into a new Verse, which does not depend
                            // on the worker's Realm staying open or on being read from its thread.
                            Verse splitVerse = new Verse();
                            splitVerse.setBook(verse.getBook());
                            splitVerse.setChapter(verse.getChapter());
                            splitVerse.setVerse(verse.getVerse());
                            splitVerse.setText(verse.getText());
                            found.add(splitVerse);
                        }
                    }

                }

                // The settings Realm is searched only when the flag is on and the Realm opened;
                // its word query also accepts the query followed by a period at the very end.
                if (BibleApplication.settingsRealmEnabled
                        && sett != null) {
                    RealmQuery<VerseRow> rv = sett.where(VerseRow.class);
                    final RealmResults<VerseRow> verses = rv
                            .contains("remembranZpxe", " " + query + " ", Case.INSENSITIVE)
                            .or()
                            .beginsWith("remembranZpxe", query + " ", Case.INSENSITIVE)
                            .or()
                            .endsWith("remembranZpxe", " " + query + ".",
                                    Case.INSENSITIVE)
                            .or()
                            .endsWith("remembranZpxe", " " + query, Case.INSENSITIVE)
                            .or()
                            .contains("remembranZpxe", " " + query + ",",
                                    Case.INSENSITIVE)
                            .or()
                            .contains("remembranZpxe", " " + query + ".",
                                    Case.INSENSITIVE)
                            .or()
                            .contains("remembranZpxe", " " + query + ":",
                                    Case.INSENSITIVE)
                            .or()
                            .contains("remembranZpxe", " " + query + ";",
                                    Case.INSENSITIVE)
                            .or()
                            .contains("justifiedJourneyed", " " + query + " ",
                                    Case.INSENSITIVE)
                            .or()
                            .beginsWith("justifiedJourneyed", query + " ",
                                    Case.INSENSITIVE)
                            .or()
                            .endsWith("justifiedJourneyed", " " + query,
                                    Case.INSENSITIVE)
                            .or()
                            .equalTo("justifiedJourneyed", query,
                                    Case.INSENSITIVE)
                            .findAll();

                    int verseCount = verses.size();
                    int maxVerses = 1000;
                    int count = Math.min(verseCount, maxVerses);

                    for (int s = 0; s < count; s++) {
                        VerseRow verse = verses.get(s);
                        if (verse != null) {
                            Verse splitVerse = new Verse();
                            splitVerse.setBook(verse.getBook());
                            splitVerse.setChapter(verse.getChapter());
                            splitVerse.setVerse(verse.getVerse());
                            splitVerse.setText(verse.getText());
                            found.add(splitVerse);
                        }
                    }

                }

            } else { // by phrase
                // Phrase mode is a plain case-insensitive substring test on either field, so
                // "love" also matches "beloved".
                if (main != null) {
                    RealmQuery<VerseRow> rv = main.where(VerseRow.class);
                    RealmResults<VerseRow> verses = rv
                            .contains("remembranZpxe", query,
                                    Case.INSENSITIVE)
                            .or()
                            .contains("justifiedJourneyed", query,
                                    Case.INSENSITIVE)
                            .findAll();

                    int versesSize = verses.size();
                    int maxResults = 1000;
                    int actualMax = Math.min(versesSize, maxResults);

                    for (int r = 0; r < actualMax; r++) {
                        VerseRow verse = verses.get(r);
                        if (verse != null) {
                            Verse splitVerse = new Verse();
                            splitVerse.setBook(verse.getBook());
                            splitVerse.setChapter(verse.getChapter());
                            splitVerse.setVerse(verse.getVerse());
                            splitVerse.setText(verse.getText());
                            found.add(splitVerse);
                        }
                    }

                }

                // Same phrase query on the settings Realm, under the same flag-and-open condition.
                if (BibleApplication.settingsRealmEnabled
                        && sett != null) {
                    RealmQuery<VerseRow> rv = sett.where(VerseRow.class);
                    RealmResults<VerseRow> verses = rv
                            .contains("remembranZpxe", query,
                                    Case.INSENSITIVE)
                            .or()
                            .contains("justifiedJourneyed", query,
                                    Case.INSENSITIVE)
                            .findAll();

                    int versesSize = verses.size();
                    int maxResults = 1000;
                    int actualMax = Math.min(versesSize, maxResults);

                    for (int r = 0; r < actualMax; r++) {
                        VerseRow verse = verses.get(r);
                        if (verse != null) {
                            Verse splitVerse = new Verse();
                            splitVerse.setBook(verse.getBook());
                            splitVerse.setChapter(verse.getChapter());
                            splitVerse.setVerse(verse.getVerse());
                            splitVerse.setText(verse.getText());
                            found.add(splitVerse);
                        }
                    }
                }

            }
            // Sorting comes before slicing so every page is a fixed window of one ordered list.
            Collections.sort(found, comparator);
            totalCount = found.size();
            // For 123 matches totalPages is ceil(123 / 50) = 3.
            totalPages = (int) Math
                    .ceil((double) found.size() / 50);
            int foundSize = found.size();
            // Clamps the window into the list: for 123 matches on page 3, rangeStart stays 100 and
            // rangeEnd drops from 149 to 122.
            if (foundSize != 0) {
                rangeStart = Math.max(0,
                        Math.min(rangeStart, foundSize - 1));
                rangeEnd = Math.max(rangeStart, Math.min(rangeEnd,
                        foundSize - 1));

                // On the last page rangeEnd becomes foundSize - 1, e.g. 122, so the loop adds
                // indices 100 to 122, 23 verses.
                if (page == totalPages) {
                    rangeEnd = foundSize - rangeStart - 1 + rangeStart;
                }
                for (int i = rangeStart; i <= rangeEnd; i++) {
                    rawResults.add(found.get(i));
                }
            }

        } catch (Exception | OutOfMemoryError e) {
            // Any failure, out-of-memory included, is recorded and yields an empty page; the
            // rangeStart and rangeEnd fields are then not updated.
            FirebaseCrashlytics.getInstance().recordException(e);
            return new java.util.ArrayList();
        }

        // Converts to 1-based display values: a full page 2 gives 51 and 99 + 1 = 100; the short
        // last page above gives 101 and 100 + 23 = 123.
        this.rangeStart = rangeStart + 1;
        if (rawResults.size() < 50) {
            this.rangeEnd = rangeStart + rawResults.size();
        } else {
            this.rangeEnd = rangeEnd + 1;
        }
        return rawResults;
    }

    /**
     * Folds accents and case out of the query, gets the page of verses from queryVerses, and wraps
     * each accepted occurrence in each verse in highlight markup; verses with no accepted
     * occurrence are left out. Runs on the worker thread with its Realms.
     */
    private java.util.ArrayList searchAndHighlight(
            Context context, String query, int page, String searchMode,
            Realm mainRealm,
            Realm settingsRealm,
            Realm userRealm) {
        java.util.ArrayList verseResults = new java.util.ArrayList();
        // queryLength comes from the original query but serves as the match length in the
        // normalized text, so the two are expected to have the same length; "Jesús" stays five
        // characters as "jesus".
        int queryLength = query.length();
        // NFKD splits accented letters into a base letter plus combining marks, the regex drops
        // the marks and lowercasing finishes the folding, so "Éxodo" becomes "exodo".
        StringBuilder normalizedQuery = new StringBuilder(Normalizer.normalize(query, Normalizer.Form.NFKD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase());
        String highlightColor = Integer.toHexString(
                ContextCompat.getColor(
                        this,
                        app.StringIds.searchHighlightText)
                        & 0x00ffffff);
        // Opening tag: a span with the highlight background color around a font tag in the
        // highlight text color, both as RGB hex.
        String highlightTag = "<span style='background-color:#"
                + Integer.toHexString(
                        ContextCompat.getColor(
                                this,
                                app.StringIds.searchHighlightBackground)
                                & 0x00ffffff)
                + "'><font color='#"
                + highlightColor + "'>";
        // length of the opening tag plus the closing "</font></span>"
        int insertedTagLength = highlightTag.length() + 14;

        // The Realm query receives the normalized query; highlighting below runs against verse
        // text normalized the same way.
        java.util.ArrayList matchingVerses = queryVerses(context,
                normalizedQuery.toString(), page, searchMode, mainRealm,
                settingsRealm);

        try {
            for (Object element : matchingVerses) {
                Verse verse = (Verse) element;
                String verseText = verse.getText();
                // Hits are found in the normalized text but inserted into the original verseText,
                // so their positions carry over only where normalization kept every character in
                // place.
                String normalizedText = Normalizer.normalize(verseText, Normalizer.Form.NFKD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                        .toLowerCase();
                StringBuilder highlighted = new StringBuilder(verseText);

                int matchIndex = -1;
                int matchCount = 0;

                // indexOf starts one past the previous hit, so hits are visited left to right,
                // which the offset arithmetic below relies on.
                while ((matchIndex = normalizedText.indexOf(normalizedQuery.toString(),
                        matchIndex + 1)) != -1) {
                    if (searchMode.equals(context.getResources().getString(
                            app.StringResIds.searchModeWord))) { // by word
                        // Characters that count as word boundaries, space included; any other
                        // neighbor, such as a letter, rejects the hit in word mode.
                        char[] punctuation_marks = new char[] { ',', '.', ';', ':', '?', '!', '¿', ';',
                                ' ' };
                        // A hit at index 0, or one that reaches the end of the text, counts as
                        // bounded on that side.
                        boolean isWordStart = matchIndex == 0;
                        int endIndex = matchIndex + queryLength;
                        boolean isWordEnd = endIndex >= normalizedText.length();

                        if (!isWordStart) {
                            char prevChar = normalizedText.charAt(matchIndex - 1);
                            for (char punctMark : punctuation_marks) {
                                if (prevChar == punctMark) {
                                    isWordStart = true;
                                    break;
                                }
                            }
                        }

                        if (!isWordEnd) {
                            char nextChar = normalizedText.charAt(endIndex);
                            for (char punctMark : punctuation_marks) {
                                if (nextChar == punctMark) {
                                    isWordEnd = true;
                                    break;
                                }
                            }
                        }
                        // Each earlier accepted hit has already added insertedTagLength characters
                        // in front of this one, hence the shift of insertedTagLength * matchCount;
                        // the closing tag goes in first so inserting the opening tag does not move
                        // it. With "love" in "love and love", the second hit at 9 gets its closing
                        // tag at 13 + insertedTagLength and its opening tag at 9 +
                        // insertedTagLength.
                        if (isWordStart && isWordEnd) {
                            if (matchCount == 0) {
                                highlighted.insert(matchIndex + queryLength,
                                        "</font></span>");
                                highlighted.insert(matchIndex,
                                        highlightTag);
                            } else {
                                highlighted.insert(matchIndex + queryLength
                                        + insertedTagLength * matchCount,
                                        "</font></span>");
                                highlighted.insert(matchIndex + insertedTagLength
                                        * matchCount, highlightTag);
                            }
                            // Only accepted hits are counted, so rejected ones add no shift.
                            matchCount++;
                        }

                    } else {// by phrase

                        // Phrase mode accepts every hit, with the same insertion arithmetic; the
                        // first-hit branch is that formula with matchCount 0.
                        if (matchCount == 0) {
                            highlighted.insert(matchIndex + queryLength,
                                    "</font></span>");
                            highlighted.insert(matchIndex, highlightTag);
                        } else {
                            highlighted.insert(matchIndex + queryLength
                                    + insertedTagLength * matchCount,
                                    "</font></span>");
                            highlighted.insert(matchIndex + insertedTagLength
                                    * matchCount, highlightTag);
                        }
                        matchCount++;
                    }

                }

                // Only verses with at least one highlighted hit reach the results; the new Verse
                // carries both the HTML text and its Spanned form.
                if (matchCount > 0) {
                    String highLightedText = highlighted.toString();
                    Verse highlightedVerse = new Verse();
                    highlightedVerse.setVerse(verse.getVerse());
                    highlightedVerse.setChapter(verse.getChapter());
                    highlightedVerse.setBook(verse.getBook());
                    highlightedVerse.setText(highLightedText);
                    highlightedVerse
                            .setSpanned(Html.fromHtml(highLightedText));
                    verseResults.add(highlightedVerse);
                }

            }
        } catch (Exception e) {
            // An exception stops highlighting and returns the verses finished so far.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return verseResults;
    }

    private void showSnackbarMessage(int messageRes) {
        // Shows the given string resource as a snackbar over the content root.
        SnackbarHelper.INSTANCE.showSnackbar(baseContext, contentRoot,
                String.valueOf(getResources().getText(messageRes)), "LONG", 2);
    }

    private void startSearch(String query) {
        // Queries shorter than 3 characters only show the minimum-length message in the highlight
        // color; "ab" starts no search.
        if (query == null || query.length() < 3) {
            statusText.setTextColor(ContextCompat.getColor(baseContext,
                    app.StringIds.searchHighlightText));
            statusText
                    .setText(app.StringResIds.searchMinChars);
        } else {
            // Shows the search panel if it was hidden once a valid query arrives.
            if (searchPanel != null) {
                if (searchPanel.getVisibility() == View.GONE) {
                    searchPanel.setVisibility(View.VISIBLE);
                }
            }
            // A new query or a new mode starts from page 1; repeating the same query and mode, as
            // paging does, keeps currentPage.
            if (!previousQuery.equals(query)) {
                currentPage = 1;
                previousQuery = query;
            }
            if (!BibleApplication.searchMode.equals(previousMode)) {
                currentPage = 1;
                previousMode = BibleApplication.searchMode;
            }
            currentQuery = query;
            // History, the keyboard and the remembered query are handled before the task starts,
            // even when startSearchTask then returns early because a search is running.
            saveSearchHistory(query);
            adConsentStore.hideKeyboard(this);
            BibleApplication.lastSearchQuery = currentQuery;
            startSearchTask(currentQuery);

        }
    }

    /**
     * Sets isSearching before starting so a second call made before onPreExecute runs returns
     * early; a previous task that has not stopped is shut down first.
     */
    private void startSearchTask(String query) {
        if (isSearching)
            return;
        isSearching = true;
        if (searchTask != null && !searchTask.isStopped()) {
            searchTask.shutdown();
        }
        searchTask = new SearchTask(this, query);
        searchTask.execute();
    }

    /**
     * Sets arrow state from currentPage and totalPages: with 3 pages, page 1 enables only next,
     * page 2 both and page 3 only prev, while a single page disables both. Unusable arrows get the
     * disabled tint, and with no results both are hidden and disabled.
     */
    private void updateNavigationButtons() {
        if (results.isEmpty()) {
            nextButton.setVisibility(View.INVISIBLE);
            nextButton.setEnabled(false);
            prevButton.setVisibility(View.INVISIBLE);
            prevButton.setEnabled(false);
        } else {
            if (currentPage == 1 && currentPage == totalPages) {
                nextButton.setColorFilter(ContextCompat.getColor(
                        baseContext, app.StringIds.disabled));
                nextButton.setEnabled(false);
                prevButton.setColorFilter(ContextCompat.getColor(
                        baseContext, app.StringIds.disabled));
                prevButton.setEnabled(false);
            } else if (currentPage == 1) {
                prevButton.setColorFilter(ContextCompat.getColor(
                        baseContext, app.StringIds.disabled));
                prevButton.setEnabled(false);
                nextButton.setColorFilter(ContextCompat.getColor(
                        baseContext, app.StringIds.searchHighlightText));
                nextButton.setEnabled(true);
            } else if (currentPage == totalPages) {
                nextButton.setColorFilter(ContextCompat.getColor(
                        baseContext, app.StringIds.disabled));
                nextButton.setEnabled(false);
                prevButton.setColorFilter(ContextCompat.getColor(
                        baseContext, app.StringIds.searchHighlightText));
                prevButton.setEnabled(true);
            } else {
                nextButton.setColorFilter(ContextCompat.getColor(
                        baseContext, app.StringIds.searchHighlightText));
                nextButton.setEnabled(true);
                prevButton.setColorFilter(ContextCompat.getColor(
                        baseContext, app.StringIds.searchHighlightText));
                prevButton.setEnabled(true);
            }
        }
    }

    /**
     * closeRealms runs on the worker before quitSafely, and the caller waits until it has run, so
     * the Realms are closed on the thread that opened them. The fields are then cleared on the
     * calling thread.
     */
    private void releaseWorkerThread() {
        // With no worker yet, as before the first search, there is nothing to close.
        if (workerHandler != null) {
            runOnWorkerThread(() -> { closeRealms(); return null; });
        }
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        // Cleared so the next startWorkerThread opens fresh instances and nothing keeps the closed
        // ones.
        mainRealm = null;
        settingsRealm = null;
        userRealm = null;
        workerHandler = null;
        workerThread = null;
    }

    /**
     * Closes whichever Realms are open, checking isClosed first; releaseWorkerThread runs it on
     * the worker thread that opened them.
     */
    private void closeRealms() {
        try {
            if (settingsRealm != null && !settingsRealm.isClosed()) {
                settingsRealm.close();
            }
            if (mainRealm != null && !mainRealm.isClosed()) {
                mainRealm.close();
            }
            if (userRealm != null && !userRealm.isClosed()) {
                userRealm.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void saveSearchHistory(String query) {
        // Adds a query only when it is new; the whole set is written back under historyKey with
        // apply and the suggestions are rebuilt so it shows at once.
        if (!savedQueries.contains(query)) {
            savedQueries.add(query);
            SharedPreferences.Editor editor = preferences
                    .edit();
            editor.putStringSet(historyKey, savedQueries);
            editor.apply();
            refreshSuggestions();
        }
    }

    /**
     * Hides the keyboard and closes any bottom sheet, then moves one page and reruns currentQuery;
     * startSearch keeps the new page because the query and mode are unchanged. Next stops at
     * totalPages and needs results, prev stops at page 1, and any other direction string does
     * nothing.
     */
    private void handleNavigation(String direction) {
        adConsentStore.hideKeyboard(SearchActivity.this);
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        switch (direction) {
        case "next":
            if (currentPage != totalPages && results.isEmpty() == false) {
                currentPage++;
                startSearch(currentQuery);
            }
            break;
        case "prev":
            if (currentPage != 1) {
                currentPage--;
                startSearch(currentQuery);
            }
            break;
        }

    }

}
