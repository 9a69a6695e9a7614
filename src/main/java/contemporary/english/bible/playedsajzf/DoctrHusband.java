/*
 * Lists the user's marked verses and lets the user act on each one from a context menu. onCreate
 * sets up edge-to-edge padding, the toolbar, a loading overlay and a list header. It then queues a
 * background load on a single-thread executor, which fetches the marked verses (plus a marks list
 * when the settings realm is enabled) and hands both to showVerses on the UI thread. Opening the
 * context menu on a row looks up that verse's stored entry in the user realm to adjust the menu.
 * onContextItemSelected reuses the row's view holder to share, copy, toggle a favourite, open
 * verse actions or recolour the verse; recolouring reloads the list and keeps the scroll position
 * through listState. onDestroy shuts down the executor and closes the realm.
 */
package contemporary.english.bible.playedsajzf;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;

import adapters.ItemAdapter;

import app.BaseActivity;
import app.AnimIds;
import app.AnimatorIds;
import app.IdIds;
import app.StringIds;
import app.StringResIds;

import app.backup.VerseActionDialog;

import models.Annotation;
import models.BookInfo;

import listeners.ChapterMenuListener;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ads2.ListAdapterFactory;
import app.ads2.SnackbarHelper;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.activities.FavoritesActivity;

/**
 * Activity showing marked verses; its override of the ChapterMenuListener callback,
 * onVerseUpdated, has an empty body here.
 */
public class DoctrHusband extends BaseActivity implements ChapterMenuListener {
    /**
     * Overlay added to the content root in onCreate and passed to the adapter factory; it is
     * visible during the first load, then set INVISIBLE when no verses come back and GONE
     * otherwise.
     */
    private RelativeLayout loadingLayout;

    private TextView titleView;
    private ViewGroup rootView;
    /**
     * One shared helper shows every snackbar on this screen; the trailing int differs between
     * calls (0 to 3) and is passed through unchanged.
     */
    private final SnackbarHelper helper = SnackbarHelper.INSTANCE;

    //db
    private Realm realm = null;
    /**
     * Entry of the verse last targeted by the context menu; onCreateContextMenu sets it, possibly
     * to null, and onContextItemSelected fetches it again and replaces a null with an empty
     * Annotation.
     */
    private Annotation selectedVerse;

    //verses data
    private ArrayList verses;
    /**
     * Remains null unless BibleApplication.settingsRealmEnabled is set, in which case the adapter
     * receives null marks.
     */
    private ArrayList marks;
    /**
     * Resolved once in onCreate; the context menu compares a row's background against it to choose
     * the highlight title, and it is the end colour of the recolour animation.
     */
    private int highlightColor;
    /**
     * List position taken from the "Ver" extra; 0, also the default when the extra is absent,
     * means no jump is requested.
     */
    private int initialVerse;

    //adapter
    private ItemAdapter verseAdapter;
    private ItemAdapter.ItemViewHolder selectedHolder;

    // background thread
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Context given to the adapter; refreshed from getLocaleContext in onCreate and onResume, with
     * baseContext as fallback whenever it is null.
     */
    private Context appContext;

    /**
     * Scroll state saved in onPause and before a recolour reload, restored in onResume and after a
     * reload in applyAdapter.
     */
    private Parcelable listState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars; the inset listeners below add back only the
        // padding each view needs.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Status bar icons are drawn in their light form, for a dark bar behind them.
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);

        setContentView(AnimIds.highlightedLayout);

        appContext = getLocaleContext();

        Toolbar toolbar = findViewById(IdIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            titleView = findViewById(IdIds.toolbarTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Highlighted");
        }

        titleView.setText(getResources().getString(StringResIds.highlightedTitle));
        // Highlight colour is resolved against baseContext, so it matches the colour the rows are
        // painted with only if the adapter uses the same resource.
        highlightColor = ContextCompat.getColor(baseContext, StringIds.highlight);
        rootView = findViewById(android.R.id.content);

        // Opened once per activity; a failure is recorded to Crashlytics and leaves realm null,
        // and later entry lookups receive that null as is.
        try {
            if(realm == null){
                realm = BibleApplication.getRealm("user");
            }
        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            initialVerse = extras.getInt("Ver", 0);
        }

        wordList = findViewById(IdIds.verseList);
        wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        CoordinatorLayout mainLayout = findViewById(IdIds.mainLayout);
        AppBarLayout appBarLayout = findViewById(IdIds.appBar);

        if (mainLayout != null) {
            // Side padding takes the larger of bar and cutout insets; for example, system bars
            // left 0 and cutout left 80 give left padding 80, while top and bottom padding stay
            // untouched.
            ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, windowInsets) -> {
                Insets leftAndRightBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(leftAndRightBars.left, cutout.left);
                int right = Math.max(leftAndRightBars.right, cutout.right);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return windowInsets;
            });
        }

        if (wordList != null) {
            wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The list pads its bottom by the system bar height so the last rows can scroll clear
            // of the navigation bar; returning CONSUMED stops the insets from reaching the list's
            // children.
            ViewCompat.setOnApplyWindowInsetsListener(wordList, (v, windowInsets) -> {
                int bottomInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            // The app bar pads its top by the status bar height and passes the insets on
            // unchanged.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, windowInsets) -> {
                int topInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                v.setPadding(v.getPaddingLeft(), topInset, v.getPaddingRight(), v.getPaddingBottom());
                return windowInsets;
            });
        }

        // The overlay is attached only while the activity is alive, but it is always created and
        // made visible below, because showVerses later hides it.
        loadingLayout = adConsentStore.createLoadingLayout(baseContext, this, wordList);
        if (!isFinishing() && !isDestroyed()) {
            rootView.addView(loadingLayout);
        }
        TextView textView = adConsentStore.createHeaderView(baseContext, getResources().getString(StringResIds.highlightedTitle));
        // Header is added before any adapter and is not selectable, so it takes the first list
        // position ahead of the verses.
        wordList.addHeaderView(textView, null, false);
        // The overlay is shown before the load is queued, so it covers the list until showVerses
        // hides it on the UI thread.
        loadingLayout.setVisibility(View.VISIBLE);
        // load in background thread
        executor.execute(this::loadVersesInBackground);
        // appContext falls back to baseContext only when getLocaleContext gave null.
        if (appContext == null) {
            appContext = baseContext;
        }

        // Registration makes a long press on a row call onCreateContextMenu and then
        // onContextItemSelected.
        registerForContextMenu(wordList);

        // A tap only marks the row as selected under the single-choice mode; no action is taken.
        wordList.setOnItemClickListener((parent, view, pos, rowId) -> {
            view.setSelected(true);
        });

        // This early jump applies only if the list already has an adapter; showVerses posts the
        // same jump again once the adapter is in place.
        if (initialVerse != 0) {
            wordList.post(this::restoreSelection);
        }

        // Back presses go through adConsentStore.finishActivity rather than the default finish.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                adConsentStore.finishActivity(DoctrHusband.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        //search
        ImageView img = findViewById(IdIds.searchButton);
        searchInput = findViewById(IdIds.searchInput);

        if (searchInput != null) {
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action starts a search; any other action returns
                    // false so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String word = String.valueOf(searchInput.getText()).trim();
                        adConsentStore.openSearch(baseContext, word);
                        // The dropdown is hidden here because the search starts from the keyboard
                        // while suggestions may still be open.
                        searchInput.dismissDropDown(); // force hide
                        return true;
                    }
                    return false;
                }
            });
        }

        if (img != null) {
            // The search button runs the same trimmed query through openSearch but leaves the
            // dropdown alone.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String word = String.valueOf(searchInput.getText()).trim();
                    adConsentStore.openSearch(baseContext, word);
                }
            });
        }
    }

    // Applies a new adapter with the given verses and restores the list position
    private void applyAdapter(ArrayList verses, Context context) {
        // Runs via runOnUiThread after background work, so the activity may already be finishing
        // or destroyed by then.
        if (isFinishing() || isDestroyed()) return;
        this.verses = verses;
        // Reuses this.marks from the first load, since loadVersesAsync fetches only the verse
        // list.
        this.verseAdapter = ListAdapterFactory.INSTANCE.createAdapter(context, verses, this.marks, loadingLayout, "Mark");
        wordList.setAdapter(verseAdapter);
        // Restores the scroll state captured just before the reload, so the user stays at the same
        // row after a recolour.
        wordList.onRestoreInstanceState(listState);
    }

    private void loadVersesAsync(Context context) {
        // Runs on the executor; applyAdapter is posted back because views may only be touched on
        // the UI thread.
        ArrayList list = settingsHelper.getMarkedVerses("", null, null);
        runOnUiThread(() -> applyAdapter(list, context));
    }

    // Shows the loaded verses and marks
    private void showVerses(ArrayList list, ArrayList marks) {
        // Same liveness guard as applyAdapter, since this also arrives from the executor through
        // runOnUiThread.
        if (isFinishing() || isDestroyed()) return;

        this.verses = list;
        this.marks = marks;

        // handle empty
        if (list.isEmpty()) {
            // With no verses, no adapter is set; the user gets a long snackbar and the overlay
            // turns INVISIBLE instead of GONE.
            helper.showSnackbar(baseContext, rootView, "" + getResources().getText(StringResIds.noHighlights), "LONG", 0);
            loadingLayout.setVisibility(View.INVISIBLE);
            return;
        } else {
            this.verseAdapter = ListAdapterFactory.INSTANCE.createAdapter(appContext, this.verses, this.marks, loadingLayout, "Mark");
            wordList.setAdapter(verseAdapter);
            // The jump to the verse asked for waits for the adapter; the one posted in onCreate
            // finds none when the load ends after the first layout.
            if (initialVerse != 0) {
                // The jump is posted so it runs after the list has laid out the new adapter's
                // rows.
                wordList.post(this::restoreSelection);
            }
        }
        loadingLayout.setVisibility(View.GONE);
    }

    // load in background
    private void loadVersesInBackground() {
        // Empty query and null arguments select the full marked-verse list; the marks query
        // further down comes from a string resource.
        ArrayList list = settingsHelper.getMarkedVerses("", null, null);

        ArrayList marks = null;

        // Marks are fetched only when the settings realm flag is on; otherwise finalMarks stays
        // null.
        if (BibleApplication.settingsRealmEnabled) {
            marks = settingsHelper.getMarkedVerses(baseContext.getResources().getString(StringResIds.marksQuery), null, null);
        }

        // Copied into an effectively final local because the lambda below cannot capture the
        // reassigned marks.
        ArrayList finalMarks = marks;
        runOnUiThread(() -> showVerses(list, finalMarks));
    }

    private void restoreSelection() {
        // initialVerse goes straight to setSelection, whose positions count the header added in
        // onCreate.
        wordList.setSelection(initialVerse);
    }

    private void onSuggestionClicked(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because the suggestion adapter set up in onResume is an ArrayAdapter of
        // String.
        String selectedValue = (String) parent.getItemAtPosition(position); // gets selected text
        adConsentStore.openSearch(baseContext, selectedValue);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo e) {
        super.onCreateContextMenu(menu, v, e);
        MenuInflater inflater = getMenuInflater();
        // The shared verse menu is inflated first, and the steps below hide, retitle or add items
        // for this screen.
        inflater.inflate(AnimatorIds.verseMenu, menu);

        MenuItem favoritesItem = menu.findItem(IdIds.favorites);
        MenuItem highlightItem = menu.findItem(IdIds.highlight);
        MenuItem whatsappItem = menu.findItem(IdIds.shareWhatsapp);
        MenuItem verseActionsItem = menu.findItem(IdIds.verseActions);
        MenuItem hiddenItem = menu.findItem(IdIds.hiddenOption);
        MenuItem otherHiddenItem = menu.findItem(IdIds.otherHiddenOption);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) e;
        View targetView = (LinearLayout)info.targetView;
        // The row's tag carries the adapter's view holder, which supplies the book, chapter and
        // verse numbers for the lookup.
        ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder) targetView.getTag();

        selectedVerse = settingsHelper.getUserEntry(holder.bookNumber, holder.chapterNumber, holder.verseNumber, realm);

        // A verse without a stored entry is treated as having an empty note, so no copy-note item
        // is added for it.
        String note = selectedVerse != null ? selectedVerse.getNote() : "";

        //hide irrelevant menu items
        otherHiddenItem.setVisible(false);
        // Both hidden options are always hidden on this screen, whatever the verse.
        hiddenItem.setVisible(false);

        // Verse actions menu
        if(getResources().getString(StringResIds.notesEnabled).equals("0")) {
            // A notesEnabled resource equal to "0" hides verse actions entirely; any other value
            // keeps the item.
            verseActionsItem.setVisible(false);
        } else {
            // Only a real note counts: it must be non-empty and differ from the emptyNote text.
            // Then the item reads as edit note, and a copy-note item with id 6514 and order 9 is
            // added, which onContextItemSelected handles.
            if (!note.isEmpty() && !note.contentEquals(baseContext.getResources().getText(StringResIds.emptyNote))) {
                verseActionsItem.setTitle(getResources().getText(StringResIds.editNote));
                menu.add(Menu.NONE, 6514, 9, baseContext.getResources().getText(StringResIds.copyNote));
            }
        }

        // The WhatsApp item appears only when appUtils reports the app installed; selection checks
        // this again.
        whatsappItem.setVisible(appUtils.hasWhatsAppInstalled(baseContext));

        // With no stored entry the favourites item keeps its inflated title.
        if (selectedVerse != null) {
            if (selectedVerse.isFavorite()) {
                favoritesItem.setTitle(getResources().getText(StringResIds.removeFavorite));
            } else {
                favoritesItem.setTitle(getResources().getText(StringResIds.addFavorite));
            }
        }

        // Highlight title depends on the current background color
        ColorDrawable color = (ColorDrawable) targetView.getBackground();
        // Assumes the row background is a ColorDrawable; its colour decides the highlight title
        // below.
        int background = color.getColor();

        if(verseAdapter != null) {
            verseAdapter.notifyDataSetChanged();
        }

        // A row painted exactly in highlightColor gets the markColor title; any other background
        // gets removeColor.
        if (background == highlightColor) {
            highlightItem.setTitle(getResources().getText(StringResIds.markColor));
        } else {
            highlightItem.setTitle(getResources().getText(StringResIds.removeColor));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers are turned on before inflation so the menu's groups are drawn apart.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AnimatorIds.mainMenu, menu);

        MenuItem highlightItem = menu.findItem(IdIds.highlight);
        MenuItem storeItem = menu.findItem(IdIds.store);
        MenuItem videoItem = menu.findItem(IdIds.video);

        // Store and video items stay visible only while their "str" and "vid" flags are enabled.
        if (!appUtils.isFlagEnabled(baseContext, "str")) {
            storeItem.setVisible(false);
        }

        if (!appUtils.isFlagEnabled(baseContext, "vid")) {
            videoItem.setVisible(false);
        }

        // Highlighting is offered per verse in the context menu, so the options-menu item is
        // always hidden here.
        highlightItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued load finish; its result then meets the isFinishing and
        // isDestroyed guards in showVerses and applyAdapter.
        if(executor != null && !executor.isShutdown()){
            executor.shutdown();
        }
        // Closes the realm opened in onCreate, unless it was never opened or is already closed.
        if(realm != null && !realm.isClosed()){
            realm.close();
        }
        if(verseAdapter != null){
            verseAdapter = null;
        }
        if(wordList != null) {
            wordList.setAdapter(null);
        }
        if(selectedHolder != null) {
            selectedHolder = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);

        Bundle extras = intent.getExtras(); //the set of extras in the Intent
        if (extras != null) {
            int noticeType = 0;
            // A notice type of 1 selects intentNotice; any other non-zero value selects
            // otherIntentNotice, and 0 shows nothing.
            noticeType = extras.getInt("znarroZurisha", 0);

            if(noticeType != 0) {
                int noticeId = StringResIds.otherIntentNotice;
                if (noticeType == 1) {
                    noticeId = StringResIds.intentNotice;
                };
                // Before the first load has finished there is no list yet.
                if (verses == null) return;
                if (!verses.isEmpty()) {
                    // The notice is shown only when at least one verse is listed.
                    helper.showSnackbar(baseContext, rootView, "" + getResources().getText(noticeId), "LONG", 2);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each handled branch logs an analytics event when analytics exists, acts, then falls
        // through to return true.
        int i = menuItem.getItemId();
        if(i == IdIds.favorites) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Favorites");
            }

            Intent intent = new Intent(this, FavoritesActivity.class);
            adConsentStore.startActivitySafely(this, intent);

        } else if (i == IdIds.notes) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Notes");
            }

            Intent intent = new Intent(this, MasterVexati.class);
            adConsentStore.startActivitySafely(this, intent);

        } else if (i == IdIds.feedback) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Feedback");
            }

            try {
                // Feedback opens an email chooser addressed from a resource, with the package name
                // in the subject; a missing handler is recorded, not shown.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(StringResIds.feedbackEmail)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringResIds.feedbackSubject) + ": " + getPackageName());
                emailIntent.setType("message/rfc822"); // Set MIME type for email
                startActivity(Intent.createChooser(emailIntent, getResources().getString(StringResIds.sendEmail)));
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (i == IdIds.search) {
            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Search");
            }
            Intent intent = new Intent(this, SearchActivity.class);
            // The last search query is cleared before the search screen is opened.
            BibleApplication.lastSearchQuery = "";
            adConsentStore.startActivitySafely(this, intent);

        } else if (i == IdIds.settings) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Settings");
            }
            Intent intent = new Intent(this, SettingsActivity.class);
            adConsentStore.startActivitySafely(this, intent);

        } else if (i == IdIds.store) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Store");
            }
            adConsentStore.openSection(baseContext, "str");

        } else if (i == IdIds.video) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Video");
            }
            adConsentStore.openSection(baseContext, "vid");

        } else if (i == IdIds.removeAds) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when its product id resource is non-empty;
            // otherwise the item does nothing but log.
            if (!baseContext.getResources().getString(StringResIds.removeAdsProduct).isEmpty()) {
                Intent intent = new Intent(this, WheatPlainl.class);
                adConsentStore.startActivitySafely(this, intent);
            }
        } else if (i == IdIds.home) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Home");
            }
            Intent intent = new Intent(this, MainActivity.class);
            adConsentStore.startActivitySafely(this, intent);

        }else if (i == android.R.id.home) {
            // The toolbar up arrow finishes through the same path as back, then still defers to
            // the superclass.
            adConsentStore.finishActivity(this);
            return super.onOptionsItemSelected(menuItem);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onVerseUpdated(int verse, String note, String extra) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without adapter menu info, the item is left to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null) {
            View targetView = (LinearLayout) info.targetView;
            ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder) targetView.getTag();
            int book = holder.bookNumber;
            int chapter = holder.chapterNumber;
            int verse = holder.verseNumber;
            String verseStr = String.valueOf(holder.verseNumber);

            selectedVerse = settingsHelper.getUserEntry(book, chapter, verse, realm);
            // A verse with no stored entry reads as one with no colour and no note, as in
            // onCreateContextMenu.
            if (selectedVerse == null) {
                selectedVerse = new Annotation(0, false, "", "");
            }
            TextView verseTextView = holder.titleView;
            TextView bookNameView = holder.subtitleView;
            // Chapter and verse are sent as strings to the share-text builder and the image share.
            String chapStr = String.valueOf(chapter).replace(":", "");
            // Source tag passed to the verse actions dialog, matching the tag given to the adapter
            // factory.
            String source = "Mark";
            String verseText = String.valueOf(verseTextView.getText());
            String bookName = String.valueOf(bookNameView.getText());
            String note = selectedVerse.getNote();
            String pkg = getPackageName();
            Context context = baseContext;

            int i = item.getItemId();

            if (i == IdIds.favorites) {
                if (analytics != null) {
                    analytics.logEvent("Context item selected", "Menu", "Favorites");
                }

                // toggleBookmark returns true when the verse became a favourite, so true shows
                // favoriteAdded and false shows favoriteRemoved.
                boolean added = settingsHelper.toggleBookmark(book, chapter, verse, null);
                int messageId = StringResIds.favoriteAdded;
                if(!added){
                    messageId = StringResIds.favoriteRemoved;
                }
                helper.showSnackbar(baseContext, rootView, "" + getResources().getText(messageId), "SHORT", 1);
                if(verseAdapter != null) {
                    verseAdapter.notifyDataSetChanged();
                }
                return true;

            } else if (i == IdIds.shareText) { // Share as text

                // The "Other" format is used for plain sharing and copying, while WhatsApp and
                // Facebook pass "WA" and "FB".
                String data = adConsentStore.buildShareText(context, "Other", bookName, chapStr, verseStr, verseText);

                try {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringResIds.shareSubject));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, data);
                    sharingIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(StringResIds.shareVia)));

                } catch (Resources.NotFoundException error) {
                    FirebaseCrashlytics.getInstance().recordException(error);
                }
                return true;

            } else if (i == IdIds.shareWhatsapp) { //Share to Whatsapp

                // Installation is checked again at selection; the item returns true even when
                // nothing is sent.
                if (appUtils.hasWhatsAppInstalled(baseContext)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent("Chapter", "Menu", "Whatsapp");
                        }

                        String data = adConsentStore.buildShareText(context, "WA", bookName, chapStr, verseStr, verseText);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // setPackage limits the send intent to the WhatsApp package, so no chooser
                        // appears.
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, data);
                        sendIntent.setType("text/plain");
                        adConsentStore.startActivitySafely(this, sendIntent);

                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                return true;
            } else if (i == IdIds.shareFacebook) { //Facebook
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Facebook");
                }

                String data = adConsentStore.buildShareText(context, "FB", bookName, chapStr, verseStr, verseText);
                try {
                    // The Facebook dialog gets the verse text as its quote and a store link built
                    // from the package name; any exception from building or showing it is
                    // recorded.
                    ShareLinkContent linkContent = new ShareLinkContent.Builder().setQuote(data).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + pkg)).build();
                    ShareDialog shareDialog = new ShareDialog(this);
                    shareDialog.show(linkContent);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;

            }  else if (i == IdIds.verseActions) {
                // Verse actions go to the shared dialog with the "Mark" source tag.
                VerseActionDialog.INSTANCE.showVerseActions(baseContext, book, chapter, verse, source);
                return true;

            } else if (i == IdIds.copy) { // Copy to clipboard

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copying uses the same text the plain share would send.
                String data = adConsentStore.buildShareText(context, "Other", bookName, chapStr, verseStr, verseText);

                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringResIds.clipLabel), data));
                    helper.showSnackbar(baseContext, rootView, "" + getResources().getText(StringResIds.copied), "SHORT", 0);
                }
                return true;

            } else if (i == 6514) { // Copy the note text to clipboard

                // Id 6514 belongs to the item added in onCreateContextMenu, which appears only
                // when the note is non-empty, so note is the real note here.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringResIds.clipLabel), note));
                    helper.showSnackbar(baseContext, rootView, "" + getResources().getText(StringResIds.copied), "SHORT", 0);
                }
                return true;

            } else if (i == IdIds.highlight) { // Mark new verse
                 if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Mark");
                }

                ColorDrawable color = (ColorDrawable) targetView.getBackground();
                int background = color.getColor();
                // Nothing happens for a verse whose stored colour is Color.TRANSPARENT (0), which
                // includes the empty Annotation built above for a verse without an entry.
                if(selectedVerse.getColor() != Color.TRANSPARENT) {
                    // Stores the row's current background colour, then animates the row from it to
                    // highlightColor over 300 ms.
                    settingsHelper.setUserFlag(book, chapter, verse, background, null);
                    adConsentStore.animateBackground(context, targetView, background, highlightColor, 300, 0);
                    helper.showSnackbar(baseContext, rootView, "" + getResources().getText(StringResIds.highlightChanged), "SHORT", 3);
                    // Scroll state is saved before the reload so applyAdapter can restore it once
                    // the new adapter is set.
                    listState = wordList.onSaveInstanceState();
                    if (appContext == null) {
                        appContext = baseContext;
                    }
                    // appContext is captured in a final local so the lambda uses the context
                    // current at this moment.
                    Context lastContext = appContext;
                    executor.execute(() -> loadVersesAsync(lastContext));
                }
                return true;

            } else if (i == IdIds.shareImage) { //Share with images
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Share with img");
                }
                // The book id defaults to 1 when no book info is found for this book.
                int bookId = 1;
                BookInfo bookInfo = settingsHelper.getBook(baseContext, book);

                if (bookInfo != null) {
                    // The book's group stands in as bookId for the chapter count and image share.
                    bookId = bookInfo.getGroup();
                }

                int imageId = imageHelper.randomImageId(baseContext);
                // Unparsable verse or chapter strings fall back to 1 before the image share is
                // built.
                adConsentStore.shareVerseImage(context, "Verse", settingsHelper.getBookChapterCount(baseContext, bookId), verseText, bookName, adConsentStore.parseIntOrDefault(verseStr, 1), adConsentStore.parseIntOrDefault(chapStr, 1), bookId, imageId);
                return true;

            }
        }
        // Unhandled items, and any call without menu info, go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        // State is saved before super.onPause so onResume and applyAdapter can restore the
        // position.
        listState = wordList.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on each resume so an adapter rebuilt later uses the current locale context.
        appContext = getLocaleContext();

        // Suggestions come from the string set stored under this preference key; it is copied into
        // a new set before conversion, so the stored set itself is never held or changed.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                new LinkedHashSet<>(preferences.getStringSet("dpeacoEijga", new LinkedHashSet<>()))
                        .toArray(new String[0])
        );

        // The suggestion adapter is rebuilt on every resume so entries added elsewhere show up.
        searchInput.setAdapter(adapter);
        searchInput.setOnItemClickListener((parent, view, position, id) -> {
            onSuggestionClicked(parent, view, position, id);
        });

        // An empty string is written under this key each time the screen resumes.
        preferences.edit().putString("brukShaara", "").apply();

        // listState is null until the first onPause or recolour, so the first resume skips the
        // restore.
        if (listState != null) {
            wordList.onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
