/*
 * Shows the user's favorite verses in a list. Each row can be shared, copied, annotated, marked or
 * unfavorited through a long-press context menu and a bottom sheet of options. onCreate sets up
 * the toolbar, inset padding and search box, then hands loadVerseLists to a single-thread
 * executor, which queries the favorites off the main thread and posts showVerses back to build the
 * list adapter. The mark action writes the chosen verse's book, chapter, verse, text and colors
 * into preferences in showVerseSheet, and onChapterMenuClick reads those keys back, so its actions
 * apply to whichever verse was written last. Removing a favorite saves the list's scroll state and
 * reloads it through loadFavorites and showFavorites; the Realm instance opened in onCreate serves
 * annotation lookups until onDestroy closes it and shuts the executor down.
 */
package contemporary.english.bible.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.facebook.share.model.ShareLinkContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import adapters.ItemAdapter;

import app.StringIds;
import app.IdIds;
import app.AnimIds;
import app.AnimatorIds;
import app.StringResIds;
import app.BaseActivity;

import app.ads2.ListAdapterFactory;
import app.ads2.SnackbarHelper;

import app.backup.VerseActionDialog;

import models.Annotation;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;

import androidx.activity.OnBackPressedCallback;

import listeners.ChapterMenuListener;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.WindowCompat;
import androidx.core.graphics.Insets;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import com.facebook.share.widget.ShareDialog;
import contemporary.english.bible.playedsajzf.WheatPlainl;
import contemporary.english.bible.playedsajzf.SettingsActivity;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.playedsajzf.DoctrHusband;

/**
 * Receives ChapterMenuListener callbacks; onVerseUpdated is empty here, so only onChapterMenuClick
 * does any work for the verse sheet.
 */
public class FavoritesActivity extends BaseActivity implements ChapterMenuListener {

    /**
     * Context handed to the adapter factory in showVerses and to loadFavorites. It is refreshed
     * from getLocaleContext in onCreate and onResume, and falls back to baseContext when that
     * returns null.
     */
    private Context appContext;
    private TextView titleView;
    /**
     * Background color of an unmarked row. onCreateContextMenu compares a row's color with it to
     * choose the mark or unmark title, a removed mark animates back to it, and it is the fallback
     * prior color in onChapterMenuClick.
     */
    private int defaultColor;
    /**
     * The android.R.id.content frame: the loading layout is added to it and every snackbar in this
     * class is anchored to it.
     */
    private ViewGroup rootView;
    /**
     * Progress layout shown while the first load runs. showVerses hides it as INVISIBLE when there
     * are no favorites and as GONE otherwise.
     */
    private RelativeLayout loadingView;
    /**
     * Holds this same activity once onCreate runs; it is read only for isFinishing and isDestroyed
     * checks before a dialog is shown or the loading layout is added.
     */
    private AppCompatActivity activity;
    /**
     * Taken from the "Ver" extra, defaulting to 1 when extras exist without that key, and left at
     * 0 when there are no extras at all; only a nonzero value triggers the scroll in onCreate.
     */
    private int initialVerse;
    /**
     * Shared snackbar helper; the text and the "LONG" or "SHORT" duration are passed through,
     * along with a trailing int that this class only forwards.
     */
    private final SnackbarHelper messageHelper = SnackbarHelper.INSTANCE;
    /**
     * Last list posted to the UI thread. It is null until the first load finishes, which
     * onNewIntent checks before reading it.
     */
    private ArrayList verses;
    /**
     * Null unless BibleApplication.settingsRealmEnabled was set during the first load;
     * showFavorites reuses whatever value that load stored.
     */
    private ArrayList secondaryVerses;
    /**
     * Opened in onCreate under the "user" key and passed to getUserEntry for context-menu lookups.
     * It stays null if opening throws, and onDestroy closes it.
     */
    private Realm realm = null;
    private ItemAdapter adapter;

    private void restoreScrollPosition() {
        // Runs from the runnable posted in onCreate. ListView positions count the header added in
        // onCreate, so position 0 is the header and 1 is the first verse row.
        wordList.setSelection(initialVerse);
    }

    private void onSuggestionClick(AdapterView parent, View itemView, int position, long id) {
        // The suggestion adapter set in onResume holds Strings, which is what makes this cast
        // hold; the chosen saved search is opened as a new search.
        adConsentStore.openSearch(baseContext, (String) parent.getItemAtPosition(position));
    }

    /**
     * Stores the verse and its row colors in preferences and then opens the options sheet.
     * onChapterMenuClick reads back the keys written here: "nkedesStretcber" for the verse,
     * "partialitMarriageColores" for the book, "damnatioChamberColores" for the chapter, plus
     * "ver_text", "ver_position_color" and "ver_prior_color".
     */
    private void showVerseSheet(int positionColor, int priorColor, int verse, String verseText, String bookName, int chapter, int book) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // SharedPreferences.apply updates the in-memory values at once and writes
                        // to disk later, so a sheet button handled right after this sees the new
                        // values.
                        var editor = preferences.edit();
                        editor.putInt("ver_position_color", positionColor);
                        editor.putInt("ver_prior_color", priorColor);
                        editor.putInt("ver_capitulo", chapter);
                        editor.putInt("partialitMarriageColores", book);
                        editor.putInt("damnatioChamberColores", chapter);
                        editor.putInt("nkedesStretcber", verse);
                        editor.putString("ver_text", verseText);
                        editor.putString("ver_nombre_libro", bookName);
                        editor.apply();

                        // Inflate the verse options sheet
                        android.view.View v = getLayoutInflater().inflate(app.AnimIds.verseBottomSheet, null);
                        // A fresh dialog is built on each call and replaces the field, which
                        // onPause, onDestroy and onChapterMenuClick use to dismiss it.
                        bottomSheet = new BottomSheetDialog(FavoritesActivity.this);
                        bottomSheet.setContentView(v);
                        // The dialog is shown only while the activity is not finishing; showing a
                        // dialog for a finishing activity can fail with a window token error.
                        if (activity != null) {
                            if (!activity.isFinishing()) {
                                bottomSheet.show();
                            }
                        }
                    }
                });
    }

    /**
     * The verse options sheet currently shown, or null once it has been dismissed by
     * onChapterMenuClick, onPause or onDestroy.
     */
    private BottomSheetDialog bottomSheet;

    /**
     * UI-thread half of the reload started after a favorite is removed. It rebuilds the adapter
     * from the new list and the stored secondary list, then restores the scroll state saved before
     * the reload. Unlike showVerses, it neither checks for an empty list nor touches the loading
     * layout's visibility.
     */
    private void showFavorites(ArrayList verses, final Context context) {
        // The load runs on another thread, so the activity may already be closing by the time this
        // runs; building views then is skipped.
        if (isFinishing() || isDestroyed()) return;

        this.verses = verses;

        adapter =
                ListAdapterFactory.INSTANCE.createAdapter(
                        context, verses, secondaryVerses, loadingView, "Fav");
        wordList.setAdapter(adapter);
        // listState was captured just before the reload was queued, so the list returns to roughly
        // the same scroll offset instead of the top.
        wordList.onRestoreInstanceState(listState);
    }

    /**
     * A single worker thread, so the first load and any later reloads run one at a time in the
     * order they were queued. onDestroy shuts it down; calling execute after that throws
     * RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Annotation for the row under the context menu, looked up again in both onCreateContextMenu
     * and onContextItemSelected; the null checks treat null as a verse with no stored entry.
     */
    private Annotation currentNote;
    private ItemAdapter.ItemViewHolder selectedTag;
    /**
     * List scroll state saved in onPause and before a reload, and restored in onResume and
     * showFavorites.
     */
    private Parcelable listState;

    private void loadFavorites(final Context context) {
        // Runs on the executor thread with the same empty query as the primary list in
        // loadVerseLists; only the result is handed to the UI thread.
        var verses = settingsHelper.getFavoriteVerses("", null, null);
        runOnUiThread(() -> showFavorites(verses, context));
    }

    /**
     * UI-thread half of the first load, posted by loadVerseLists. An empty list shows the
     * no-favorites snackbar and leaves the list without an adapter, so only its header shows.
     * Otherwise the adapter is built and the loading layout is removed from layout.
     */
    private void showVerses(ArrayList verses, ArrayList secondaryVerses) {
        // Skips all view work if the activity closed while the executor was querying.
        if (isFinishing() || isDestroyed()) return;

        this.verses = verses;
        this.secondaryVerses = secondaryVerses;

        if (verses.isEmpty()) {
            // Show a message that there are no favorites
            messageHelper.showSnackbar(
                    baseContext,
                    rootView,
                    String.valueOf(getResources().getText(StringResIds.noFavorites)),
                    "LONG",
                    0);
            // INVISIBLE keeps the loading layout's space in the layout, whereas the non-empty
            // branch uses GONE.
            loadingView.setVisibility(View.INVISIBLE);
        } else {
            // The same "Fav" tag is given to VerseActionDialog from this screen, so the adapter
            // and the notes dialog are both told they serve the favorites list.
            adapter =
                    ListAdapterFactory.INSTANCE.createAdapter(
                            appContext, this.verses, this.secondaryVerses, loadingView, "Fav");
            wordList.setAdapter(adapter);
            // Hide progress bar
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the executor thread. The secondary list is searched only when
     * BibleApplication.settingsRealmEnabled is set; otherwise null is passed to the adapter factory.
     */
    private void loadVerseLists() {
        var verses = settingsHelper.getFavoriteVerses("", null, null);
        // The secondary query uses a string resource as its search text rather than the empty
        // query used for the primary list.
        final var secondaryVerses =
                BibleApplication.settingsRealmEnabled
                        ? settingsHelper.getFavoriteVerses(
                                baseContext.getResources().getString(StringResIds.secondarySearchQuery), null, null)
                        : null;

        // Both lists are captured as locals before posting, so the UI thread receives exactly the
        // pair this run produced.
        runOnUiThread(() -> showVerses(verses, secondaryVerses));
    }

    /**
     * No-op: verse updates reported through ChapterMenuListener do not refresh this list.
     */
    @Override
    public void onVerseUpdated(int verse, String note, String extra) {
    }

    // Handles the options of the verse bottom sheet
    public void onChapterMenuClick(View v) {
        // Reading the field into a local once means the null check, the dismissal and the clearing
        // all act on the same dialog instance. The sheet is closed first, whichever option was
        // tapped.
        var sheet = bottomSheet;
        if (sheet != null) {
            if (sheet.isShowing()) {
                sheet.dismiss();
                sheet.cancel();
                bottomSheet = null;
            }
        }

        // Color section
        final int ver = preferences.getInt("nkedesStretcber", 1);
        final int book = preferences.getInt("partialitMarriageColores", 1);
        final int chapter = preferences.getInt("damnatioChamberColores", 1);

        // Get the full book name from the book object
        var bookObj = settingsHelper.getBook(baseContext, book);
        // When the book lookup returns null the name is empty, so the share text carries no book
        // name and the share-as-image branch does nothing.
        var bookName = bookObj != null ? bookObj.getName() : "";

        var text = preferences.getString("ver_text", "");

        // Get the color values
        final int position_color = preferences.getInt("ver_position_color", 0);
        // The row's color before the sheet opened. If it was never stored it falls back to
        // defaultColor, and the list position falls back to 0.
        final int prior_color = preferences.getInt("ver_prior_color", defaultColor);

        // Get the view for the background color animation
        var tv = adConsentStore.getViewAtPosition(position_color, wordList);

        // Built up front in the "Other" format, though only the share branch below sends it.
        var shareText =
                adConsentStore.buildShareText(
                        baseContext,
                        "Other",
                        bookName,
                        String.valueOf(chapter),
                        String.valueOf(ver),
                        text);

        // Handle the selected bottom sheet option
        if (v.getId() == IdIds.highlightColor1) { // highlight1
            // Each of the ten highlight buttons follows this pattern with its own feature name,
            // used both to get the key stored by setUserFlag and the color shown. A true result
            // animates the row from its prior color to the highlight color and shows the
            // highlighted message. A false result animates back from the highlight color to the
            // prior color, with no message.
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("fthanMen"), null)) { // highlight1
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "fthanMen"),
                        300,
                        0); // highlight1
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                // The reverse animation uses the same 300 and 0 arguments as the forward one, only
                // with the start and end colors swapped.
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "fthanMen"),
                        prior_color,
                        300,
                        0); // highlight1
            }
        } else if (v.getId() == IdIds.highlightColor2) { // highlight2
            // Second highlight color, identical in flow to the first; only the feature name
            // "kvermiApron" differs.
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("kvermiApron"), null)) { // highlight2
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "kvermiApron"),
                        300,
                        0); // highlight2
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "kvermiApron"),
                        prior_color,
                        300,
                        0); // highlight2
            }
        } else if (v.getId() == IdIds.highlightColor3) { // highlight3
            // Third highlight color; same flow, keyed by "dhousehBehind".
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("dhousehBehind"), null)) { // highlight3
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "dhousehBehind"),
                        300,
                        0); // highlight3
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "dhousehBehind"),
                        prior_color,
                        300,
                        0); // highlight3
            }
        } else if (v.getId() == IdIds.highlightColor4) { // highlight4
            // Fourth highlight color; same flow, keyed by "frecorSpaw".
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("frecorSpaw"), null)) { // highlight4
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "frecorSpaw"),
                        300,
                        0); // highlight4
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "frecorSpaw"),
                        prior_color,
                        300,
                        0); // highlight4
            }
        } else if (v.getId() == IdIds.highlightColor5) { // highlight5
            // Fifth highlight color; same flow, keyed by "boejduQrnmt".
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("boejduQrnmt"), null)) { // highlight5
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "boejduQrnmt"),
                        300,
                        0); // highlight5
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "boejduQrnmt"),
                        prior_color,
                        300,
                        0); // highlight5
            }
        } else if (v.getId() == IdIds.highlightColor6) { // highlight6
            // Sixth highlight color; same flow, keyed by "gcommitProfita".
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("gcommitProfita"), null)) { // highlight6
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "gcommitProfita"),
                        300,
                        0); // highlight6
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "gcommitProfita"),
                        prior_color,
                        300,
                        0); // highlight6
            }
        } else if (v.getId() == IdIds.highlightColor7) { // highlight7
            // Seventh highlight color; same flow, keyed by "mwherefoHearken".
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("mwherefoHearken"), null)) { // highlight7
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "mwherefoHearken"),
                        300,
                        0); // highlight7
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "mwherefoHearken"),
                        prior_color,
                        300,
                        0); // highlight7
            }
        } else if (v.getId() == IdIds.highlightColor8) { // highlight8
            // Eighth highlight color; same flow, keyed by "rprayerWutfb".
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("rprayerWutfb"), null)) { // highlight8
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "rprayerWutfb"),
                        300,
                        0); // highlight8
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "rprayerWutfb"),
                        prior_color,
                        300,
                        0); // highlight8
            }
        } else if (v.getId() == IdIds.highlightColor9) { // highlight9
            // Ninth highlight color; same flow, keyed by "tlineageWonderf".
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("tlineageWonderf"), null)) { // highlight9
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "tlineageWonderf"),
                        300,
                        0); // highlight9
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "tlineageWonderf"),
                        prior_color,
                        300,
                        0); // highlight9
            }
        } else if (v.getId() == IdIds.highlightColor10) { // highlight10
            // Tenth highlight color; same flow, keyed by "oecfgzHated".
            if (settingsHelper.setUserFlag(
                    book, chapter, ver, appUtils.getFeatureKey("oecfgzHated"), null)) { // highlight10
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        prior_color,
                        appUtils.getFeatureColor(baseContext, "oecfgzHated"),
                        300,
                        0); // highlight10
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.highlighted)),
                        "SHORT",
                        3);
            } else {
                adConsentStore.animateBackground(
                        baseContext,
                        tv,
                        appUtils.getFeatureColor(baseContext, "oecfgzHated"),
                        prior_color,
                        300,
                        0); // highlight10
            }
        } else if ((v.getId() == IdIds.favoriteButton) || (v.getId() == IdIds.favoriteLayout)) { // favorites
            // Analytics can be null, so each log call is guarded and the action runs either way.
            if (analytics != null) {
                analytics.logEvent("Chapter", "Bottom menu", "Favorites");
            }
            // The boolean from toggleBookmark only selects the message: true reports the verse as
            // added, false as removed. The list is left unchanged here.
            if (settingsHelper.toggleBookmark(book, chapter, ver, null)) {
                // Show a message
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.addedToFavorites)),
                        "SHORT",
                        1);
            } else {
                // Show a message
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.removedFromFavorites)),
                        "SHORT",
                        1);
            }
        } else if ((v.getId() == IdIds.notesButton) || (v.getId() == IdIds.notesLayout)) { // notes
            // Both the button and its surrounding layout lead to the same notes action, so either
            // tap target works.
            if (analytics != null) {
                analytics.logEvent("Chapter", "Bottom menu", "Notes");
            }
            // Display the notes editor
            VerseActionDialog.INSTANCE.showVerseActions(baseContext, book, chapter, ver, "Fav");
        } else if ((v.getId() == IdIds.copyButton) || (v.getId() == IdIds.copyLayout)) { // copy
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Copy");
            }
            // Copies the text of the selected item to the device clipboard
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService may return null; then nothing is copied and no message shows.
            if (clipboard != null) {
                // The sheet copies the raw verse text stored in preferences, whereas the context
                // menu's copy item copies the formatted share text.
                ClipData clip =
                        ClipData.newPlainText(getResources().getText(StringResIds.clipboardLabel), text);
                clipboard.setPrimaryClip(clip);
                // Show a message
                messageHelper.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.copiedToClipboard)),
                        "SHORT",
                        0);
            }
        } else if ((v.getId() == IdIds.shareButton) || ((v.getId() == IdIds.shareLayout))) { // share
            // Share menu item click
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Share");
            }
            // A plain-text ACTION_SEND intent wrapped in a chooser, so the user picks the
            // receiving app and the subject is a string resource.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    baseContext.getResources().getString(StringResIds.shareSubject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(
                    Intent.createChooser(
                            sendIntent,
                            baseContext.getResources().getString(StringResIds.shareChooserTitle)));

        } else if ((v.getId() == IdIds.shareImageButton) || ((v.getId() == IdIds.shareImageLayout))) { // share as image
            // Share as image menu item click message
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Share as img");
            }
            // Sharing as an image needs the book object for its number and chapter count, so a
            // failed lookup skips it silently.
            if (bookObj != null) {
                adConsentStore.shareVerseImage(
                        baseContext,
                        "Verse",
                        settingsHelper.getBookChapterCount(baseContext, bookObj.getBookNumber()),
                        text,
                        bookName,
                        ver,
                        chapter,
                        bookObj.getBookNumber(),
                        imageHelper.randomImageId(baseContext));
            }
        }
        // Runs after every branch, including taps on ids none of the branches match.
        v.setSelected(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu info is null for items that did not come from a long-pressed list row; those fall
        // through to the superclass at the end.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null) {
            final int position = info.position;
            // Assumes each row's root view is a LinearLayout whose tag is an ItemViewHolder; any
            // other row type fails at these casts.
            final LinearLayout layout = (LinearLayout) info.targetView;
            // Each row's tag is an ItemViewHolder. Its bookNumber, chapterNumber and verseNumber
            // are used, in that order, here and in onCreateContextMenu.
            final var tag = (ItemAdapter.ItemViewHolder) layout.getTag();
            final int book = tag.bookNumber;
            final int chapter = tag.chapterNumber;
            final int verse = tag.verseNumber;

            // Looked up again here, rather than relying on the value from onCreateContextMenu, so
            // the mark decision below uses the entry as stored now.
            currentNote = settingsHelper.getUserEntry(book, chapter, verse, realm);

            final String verseAsString = String.valueOf(tag.verseNumber);

            // For share
            final String chapterAsString =
                    String.valueOf(chapter).replace(":", "");
            // Title and subtitle hold the verse text and book name the share builders need, read
            // straight from the row's views.
            final String verse_content = String.valueOf(tag.titleView.getText());
            final String verse_book_name = String.valueOf(tag.subtitleView.getText());
            // The note view's text is what the copy-reference item (3914) places on the
            // clipboard.
            final String verse_reference = String.valueOf(tag.noteView.getText());

            final int itemId = item.getItemId();
            // Only a false result from toggleBookmark is treated as a removal: it shows the
            // removed message and reloads the list. A true result leaves the list as is and shows
            // nothing.
            if (itemId == IdIds.favoriteMenu) { // favoritemenu
                if (!settingsHelper.toggleBookmark(book, chapter, verse, null)) {
                    // Show a message
                    messageHelper.showSnackbar(
                            baseContext,
                            rootView,
                            String.valueOf(getResources().getText(StringResIds.removedFromFavorites)),
                            "SHORT",
                            1);
                    // Remember the vertical scroll offset of the list
                    listState = wordList.onSaveInstanceState();
                    // Provide the context
                    if (appContext == null) {
                        appContext = baseContext;
                    }
                    // Copied into a final local so the lambda captures a fixed context even if the
                    // field changes before the task runs.
                    final Context context = appContext;
                    // The reload runs on the same single thread as the first load, so it cannot
                    // overlap with it; showFavorites then restores the scroll state just saved.
                    executor.execute(() -> loadFavorites(context));
                }
                return true;
            }
            if (itemId == IdIds.shareMenu) { // sharemenu
                // The "Other" share format, sent through a chooser exactly as the sheet's share
                // button does.
                String shareText =
                        adConsentStore.buildShareText(
                                baseContext,
                                "Other",
                                verse_book_name,
                                chapterAsString,
                                verseAsString,
                                verse_content);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        baseContext.getResources().getString(StringResIds.shareSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(
                        Intent.createChooser(
                                sendIntent,
                                baseContext.getResources()
                                        .getString(StringResIds.shareChooserTitle)));
                return true;
            }
            // Nothing is shown when the app is missing, although onCreateContextMenu normally
            // hides this item in that case.
            if (itemId == IdIds.whatsappMenu) { // whatsappmenu
                // share content to whatsapp
                if (appUtils.hasWhatsAppInstalled(baseContext)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent("Chapter", "Menu", "Whatsapp");
                        }
                        String shareText =
                                adConsentStore.buildShareText(
                                        baseContext,
                                        "WA",
                                        verse_book_name,
                                        chapterAsString,
                                        verseAsString,
                                        verse_content);
                        Intent whatsappIntent = new Intent();
                        whatsappIntent.setAction(Intent.ACTION_SEND);
                        // setPackage restricts the send intent to that one app instead of offering
                        // a chooser.
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        whatsappIntent.setType("text/plain");
                        adConsentStore.startActivitySafely(this, whatsappIntent);
                    } catch (ActivityNotFoundException e) {
                        // If no activity can handle the intent, the exception is reported to
                        // Crashlytics and the menu still counts as handled.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                return true;
            }
            if (itemId == IdIds.facebookMenu) { // Facebook
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Facebook");
                }
                String shareText =
                        adConsentStore.buildShareText(
                                baseContext,
                                "FB",
                                verse_book_name,
                                chapterAsString,
                                verseAsString,
                                verse_content);
                // The share text goes in the post's quote, and the link points to the app's store
                // listing built from the package name with referrer parameters.
                ShareLinkContent content =
                        new ShareLinkContent.Builder()
                                .setQuote(shareText)
                                .setContentUrl(
                                        Uri.parse(
                                                "https://play.google.com/store/apps/details?id="
                                                        + getPackageName()
                                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                                        + getPackageName()))
                                .build();
                new ShareDialog(this).show(content);
                return true;
            }
            if (itemId == IdIds.notesMenu) { // notesmenu
                // Display the notes editor
                VerseActionDialog.INSTANCE.showVerseActions(
                        baseContext, book, chapter, verse, "Fav");
                return true;
            }
            // Copies the formatted "Other" share text, so the clipboard holds the verse with its
            // reference rather than the bare text.
            if (itemId == IdIds.copyMenu) { // copymenu
                // Add the selected item to the device clipboard
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                String shareText =
                        adConsentStore.buildShareText(
                                baseContext,
                                "Other",
                                verse_book_name,
                                chapterAsString,
                                verseAsString,
                                verse_content);
                if (clipboard != null) {
                    ClipData clip =
                            ClipData.newPlainText(
                                    getResources().getText(StringResIds.clipboardLabel), shareText);
                    clipboard.setPrimaryClip(clip);
                    // Show a message
                    messageHelper.showSnackbar(
                            baseContext,
                            rootView,
                            String.valueOf(getResources().getText(StringResIds.copiedToClipboard)),
                            "SHORT",
                            0);
                }
                return true;
            }
            // This item is not in the inflated menu; onCreateContextMenu adds it with this id only
            // when the row has a real note.
            if (itemId == 3914) { // Copy verse # menu
                // Add the selected item to the device clipboard
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip =
                            ClipData.newPlainText(
                                    getResources().getText(StringResIds.clipboardLabel),
                                    verse_reference);
                    clipboard.setPrimaryClip(clip);
                    // Show a message
                    messageHelper.showSnackbar(
                            baseContext,
                            rootView,
                            String.valueOf(getResources().getText(StringResIds.copiedToClipboard)),
                            "SHORT",
                            0);
                }
                return true;
            }
            // Reading the row background as a ColorDrawable assumes the adapter gives every row a
            // plain color background.
            if (itemId == IdIds.markMenu) { // marklistitem
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Mark");
                }
                final var cd = (ColorDrawable) layout.getBackground();
                final int color = cd.getColor();
                // A missing annotation or one with color 0 counts as unmarked, so the sheet opens
                // with the row's current color as the prior color. Otherwise the row's current
                // color is passed to setUserFlag and the row animates from that color back to
                // defaultColor.
                if ((currentNote != null ? currentNote.getColor() : 0) == 0) {
                    // No annotation for this item yet: show the verse options sheet
                    showVerseSheet(
                            position,
                            color,
                            verse,
                            verse_content,
                            verse_book_name,
                            adConsentStore.parseIntOrDefault(chapterAsString, 1),
                            book
                    );
                } else {
                    // Set the item color
                    settingsHelper.setUserFlag(book, chapter, verse, color, null);
                    // Animate the changes using the retrieved colors
                    adConsentStore.animateBackground(
                            baseContext, layout, color, defaultColor, 300, 0);
                    // Show a message that the mark is removed
                    messageHelper.showSnackbar(
                            baseContext,
                            rootView,
                            String.valueOf(getResources().getText(StringResIds.markRemoved)),
                            "SHORT",
                            3);
                }
                return true;
            }
            if (itemId == IdIds.verseImageMenu) { // verse_image_menu
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Share with img");
                }

                // If the book lookup fails, book number 1 is used for both the chapter count and
                // the image.
                var bookInfo = settingsHelper.getBook(baseContext, book);
                int bookNumber = 1;
                if (bookInfo != null) {
                    bookNumber = bookInfo.getBookNumber();
                }
                // Share verse as an image
                adConsentStore.shareVerseImage(
                        baseContext,
                        "Verse",
                        settingsHelper.getBookChapterCount(baseContext, bookNumber),
                        verse_content,
                        verse_book_name,
                        adConsentStore.parseIntOrDefault(verseAsString, 1),
                        adConsentStore.parseIntOrDefault(chapterAsString, 1),
                        bookNumber,
                        imageHelper.randomImageId(baseContext));
                return true;
            }
        }
        // Reached for ids not handled above or when there was no row menu info.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable edge-to-edge display
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // With setDecorFitsSystemWindows(false) the content draws behind the system bars, which is
        // why the inset listeners below pad the coordinator, list and app bar. false here asks for
        // light status bar icons.
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        setContentView(app.AnimIds.activityFavorites);

        // Store reference to activity
        activity = FavoritesActivity.this;
        // Provide the context
        appContext = getLocaleContext();

        // Set up the toolbar
        Toolbar toolbar = findViewById(IdIds.toolbar);
        // The action bar must exist for titleView to be assigned in the next block; the setText
        // call after it depends on that.
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        // Configure the action bar
        if (ab != null) {

            // Custom title
            titleView = findViewById(IdIds.toolbarTitle);

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            // The built-in title is hidden so only the custom titleView text shows in the toolbar.
            ab.setDisplayShowTitleEnabled(false);
        }

        // Analytics option is enabled
        if (analytics != null) {
            analytics.trackScreen(this, "Favorites");
        }

        // Custom title
        titleView.setText(baseContext.getResources().getString(StringResIds.favoritesTitle));

        // Color resource for the "defaultColor"
        defaultColor =
                ContextCompat.getColor(
                        baseContext, app.StringIds.defaultBackground);

        // Access to this activity layout
        rootView = findViewById(android.R.id.content);

        // If opening Realm throws, the error is recorded and the field stays null, which is then
        // what getUserEntry receives.
        try {
            // Access a Realm instance
            if (realm == null) {
                realm = BibleApplication.getRealm("user");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Get Intent extra (the verse that was selected)
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "Ver" key gives 1, so an intent with extras but no verse still scrolls to
            // position 1, the first row after the header.
            initialVerse = extras.getInt("Ver", 1);
        }

        // Grab the list view
        wordList = findViewById(IdIds.list);

        // Padding for the edge to edge toolbar layout
        CoordinatorLayout coordinator =
                findViewById(IdIds.coordinatorLayout);
        AppBarLayout appBar =
                findViewById(IdIds.appBarLayout);

        if (coordinator != null) {
            // Pads only the sides, using the larger of the system bar and display cutout insets.
            // For example, a 48 px navigation bar on the right with no cutout gives right padding
            // 48, and an 80 px cutout on the left with no bar gives left padding 80. The insets
            // are returned unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(
                    coordinator,
                    (v, windowInsets) -> {
                        Insets insets =
                                windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                        Insets cutout =
                                windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                        int left = Math.max(insets.left, cutout.left);
                        int right = Math.max(insets.right, cutout.right);
                        // Apply the insets as padding to the view
                        v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                        return windowInsets;
                    });
        }

        // Padding for the bottom of the list
        if (wordList != null) {
            // Single choice mode lets the list keep one highlighted row, matching setSelected in
            // the click listener.
            wordList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            ViewCompat.setOnApplyWindowInsetsListener(
                    wordList,
                    (v, windowInsets) -> {
                        Insets navBar =
                                windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                        // Only the bottom padding changes, so the last rows can scroll clear of
                        // the navigation bar; returning CONSUMED stops the insets reaching the
                        // list's children.
                        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navBar.bottom);
                        // Consume the insets
                        return WindowInsetsCompat.CONSUMED;
                    });
        }

        // Padding for the app bar
        if (appBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(
                    appBar,
                    (v, windowInsets) -> {
                        // Status bar height becomes the app bar's top padding, so the toolbar sits
                        // below the status bar instead of under it.
                        Insets bars =
                                windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                        // Apply the insets as padding to the view
                        v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), v.getPaddingBottom());
                        return windowInsets;
                    });
        }

        // Create progress bar layout for activities
        loadingView = adConsentStore.createLoadingLayout(baseContext, activity, wordList);
        // If the activity is not running don't show the progress bar
        if (activity != null) {
            // The loading layout is attached only while the activity is alive; it is still shown
            // right after and hidden later by showVerses.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                rootView.addView(loadingView);
            }
        }

        // Custom header
        var headerView =
                adConsentStore.createHeaderView(
                        baseContext, baseContext.getResources().getString(StringResIds.favoritesTitle));
        // The header is added as not selectable; it takes list position 0, which shifts every
        // verse row's position by one.
        wordList.addHeaderView(headerView, null, false);
        // Display the progress bar
        loadingView.setVisibility(View.VISIBLE);

        // Started only after the list, header and loading layout exist, because showVerses touches
        // all three when the result arrives.
        executor.execute(() -> loadVerseLists());

        // Provide the context
        if (appContext == null) {
            // getLocaleContext may have returned null; baseContext then serves as the context for
            // later reloads.
            appContext = baseContext;
        }

        // Add context menu
        registerForContextMenu(wordList);

        wordList.setOnItemClickListener(
                (parent, view, position, id) -> {
                    // A plain tap only highlights the row; actions come from the long-press
                    // context menu.
                    view.setSelected(true);
                });

        // Restore scroll position to initial verse
        if (initialVerse != 0) {
            // Posted so the selection runs after the list has gone through layout.
            wordList.post(this::restoreScrollPosition);
        }

        // Handle the back press
        OnBackPressedCallback callback =
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back presses go through the shared finishActivity helper rather than the
                        // default back handling.
                        adConsentStore.finishActivity(FavoritesActivity.this);
                    }
                };
        // Register the back press callback
        getOnBackPressedDispatcher().addCallback(this, callback);

        var searchButton =
                (ImageView) findViewById(IdIds.searchButton);
        searchInput =
                findViewById(IdIds.searchInput);

        if (searchInput != null) {
            searchInput.setOnEditorActionListener(
                    new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Only the keyboard's search action is handled. The trimmed text opens
                            // a search and the suggestion dropdown closes; any other action
                            // returns false so normal handling continues.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                var query = String.valueOf(searchInput.getText()).trim();
                                adConsentStore.openSearch(baseContext, query);
                                searchInput.dismissDropDown();
                                return true;
                            }
                            return false;
                        }
                    });
        }

        if (searchButton != null) {
            searchButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            var query = String.valueOf(searchInput.getText()).trim();
                            // Same trimmed query as the keyboard action, but the suggestion
                            // dropdown is left open.
                            adConsentStore.openSearch(baseContext, query);
                        }
                    });
        }
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater mi = getMenuInflater();
        // The menu is rebuilt from XML on each long press, so the visibility and title changes
        // below start fresh every time.
        mi.inflate(AnimatorIds.favoritesContextMenu, menu);

        var itemFav = menu.findItem(IdIds.favoriteMenu);
        var itemMark = menu.findItem(IdIds.markMenu);
        var itemWhatsapp = menu.findItem(IdIds.whatsappMenu);
        var itemNotes = menu.findItem(IdIds.notesMenu);
        var itemCopyNumber = menu.findItem(IdIds.copyNumberMenu);
        var itemHighlight = menu.findItem(IdIds.highlightMenu);
        var info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed row must be a LinearLayout tagged with an ItemViewHolder, the same
        // assumption onContextItemSelected makes.
        var layout = (LinearLayout) info.targetView;
        var tag = (ItemAdapter.ItemViewHolder) layout.getTag();

        // Kept in the field so onContextItemSelected can use it, although that method looks it up
        // again.
        currentNote =
                settingsHelper.getUserEntry(
                        tag.bookNumber,
                        tag.chapterNumber,
                        tag.verseNumber,
                        realm);

        // No stored entry is treated as an empty note, which skips the edit and copy-reference
        // options below.
        var noteText = currentNote != null ? currentNote.getNote() : "";

        // The highlight and copy-number items in the XML menu are always hidden on this screen.
        itemHighlight.setVisible(false);
        // Disable visibility
        itemCopyNumber.setVisible(false);
        // If notes are disabled don't show the notes option
        if (baseContext.getResources().getString(StringResIds.notesEnabled).equals("0")) {
            // A notesEnabled string of "0" hides notes entirely. An empty note or one equal to the
            // placeholder text leaves the default title. Any other note renames the item to edit
            // and adds the copy-reference item with id 3914 at order 9.
            itemNotes.setVisible(false);
        } else if (noteText.isEmpty()
                || noteText.contentEquals(baseContext.getResources().getText(StringResIds.notePlaceholder))) {
            // do nothing
        } else {
            // A note exists: change the notes title and offer copying
            itemNotes.setTitle(getResources().getText(StringResIds.editNote));

            CharSequence addToClipboardText =
                    baseContext.getResources().getText(StringResIds.copyReference);
            menu.add(0, 3914, 9, addToClipboardText);
        }
        // If WhatsApp is not installed on the device don't show the WhatsApp context menu option
        itemWhatsapp.setVisible(appUtils.hasWhatsAppInstalled(baseContext));

        // A stored favorite flag switches the title to remove, and the adapter refresh redraws
        // rows so their icons match the stored state.
        if (currentNote != null && currentNote.isFavorite()) {
            // If the note is marked as a favorite change the favorite text to something more
            // suitable
            itemFav.setTitle(getResources().getText(StringResIds.removeFromFavorites));
            // Update list views so the delete icon is updated
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        final var cd = (ColorDrawable) layout.getBackground();
        // Compared with defaultColor exactly: a row at that color shows mark, and any other color,
        // for example one left by a highlight, shows unmark.
        final int bg_color = cd.getColor();

        // Change the text of the mark menu item
        if (bg_color == defaultColor) {
            itemMark.setTitle(getResources().getText(StringResIds.markVerse));
        } else {
            itemMark.setTitle(getResources().getText(StringResIds.unmarkVerse));
        }
    }

    /**
     * Returning true makes the options menu show. The store and video items appear only when their
     * "str" and "vid" flags are enabled, and the favorites item is always hidden here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds dividers between the options
        MenuCompat.setGroupDividerEnabled(menu, true);
        // Populate the options menu from XML
        getMenuInflater().inflate(AnimatorIds.favoritesOptionsMenu, menu);

        var itemFav = menu.findItem(IdIds.favoriteMenu);
        var itemStore = menu.findItem(IdIds.storeMenu);
        var itemVideo = menu.findItem(IdIds.videoMenu);

        // If the store is disabled don't show it in the app menu
        if (!appUtils.isFlagEnabled(baseContext, "str")) {
            itemStore.setVisible(false);
        }
        // If the video store is disabled don't show the video option in the app menu
        if (!appUtils.isFlagEnabled(baseContext, "vid")) {
            itemVideo.setVisible(false);
        }
        itemFav.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // shutdown lets already-queued loads finish; their UI-thread halves then stop at the
        // isFinishing and isDestroyed guards in showVerses and showFavorites.
        super.onDestroy();
        // Terminate extra threads here
        if (executor != null) {
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
        }
        if (realm != null) {
            if (!realm.isClosed()) {
                // Closing happens only once, guarded by isClosed; context-menu lookups after this
                // point would receive a closed instance.
                realm.close();
            }
        }

        if (adapter != null) {
            adapter = null;
        }
        // Detaching the adapter drops the list's reference to it along with the field cleared
        // above.
        if (wordList != null) {
            wordList.setAdapter(null);
        }
        if (selectedTag != null) {
            selectedTag = null;
        }
        var dialog = bottomSheet;
        if (dialog != null) {
            // Dismissing during teardown may throw if the window is already gone; that is ignored
            // and the field is cleared either way.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } catch (Exception ignored) {
            }
            bottomSheet = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // started the activity.
        super.onNewIntent(intent);
        // Update the existing Intent with all the new data
        setIntent(intent);
        // Show a message when the new intent asks for one
        var extras = intent.getExtras();
        if (extras != null) {
            // The "znarroZurisha" extra selects the message: 0 shows nothing, 1 shows the chapter
            // message, and any other value, for example 5, shows the general notification message.
            int notificationMsgID = extras.getInt("znarroZurisha", 0);
            // zero means there is no message to show
            if (notificationMsgID != 0) {
                int messageId = StringResIds.notificationMessage;
                if (notificationMsgID == 1) {
                    messageId = StringResIds.notificationChapterMessage;
                }
                // The message is shown only when the loaded list has verses.
                // Before the first load has posted its list there is none.
                if (verses == null) return;
                // An empty favorites list shows no message, and a null list returns earlier, so
                // the snackbar appears only when at least one verse is loaded.
                if (!verses.isEmpty()) {
                    // Show a message
                    messageHelper.showSnackbar(
                            baseContext,
                            rootView,
                            String.valueOf(getResources().getText(messageId)),
                            "LONG",
                            2);
                }
            }
        }
    }

    /**
     * Handled items return true at the end. Unknown ids and the Up button go to the superclass,
     * with Up also finishing the activity first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle toolbar item selection
        int itemId = item.getItemId();
        if (itemId == IdIds.notesListMenu) {
            // Notes menu item click message
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Notes");
            }
            // Create intent that will be used to perform the action
            Intent intent = new Intent(FavoritesActivity.this, MasterVexati.class);
            // Other screens are launched through the shared adConsentStore helper; feedback alone
            // calls startActivity with a chooser directly.
            adConsentStore.startActivitySafely(this, intent); // Launch
        } else if (itemId == IdIds.markMenu) {
            // Markers menu item click message
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Marked");
            }
            Intent markedIntent = new Intent(FavoritesActivity.this, DoctrHusband.class);
            adConsentStore.startActivitySafely(this, markedIntent); // Launch
        } else if (itemId == IdIds.homeMenu) {
            // Home menu item click message
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Home");
            }
            // Open main activity
            Intent homeIntent = new Intent(FavoritesActivity.this, MainActivity.class);
            adConsentStore.startActivitySafely(this, homeIntent); // Launch
        } else if (itemId == IdIds.removeAdsMenu) {
            // No ads menu item click message
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when the removeAdsKey string is non-empty;
            // otherwise the tap is consumed with no effect.
            if (!baseContext.getResources().getString(StringResIds.removeAdsKey).isEmpty()) {
                Intent intentNoAds = new Intent(FavoritesActivity.this, WheatPlainl.class);
                adConsentStore.startActivitySafely(this, intentNoAds); // Launch
            }
        } else if (itemId == IdIds.feedbackMenu) {
            // Send feedback menu item click message
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Feedback");
            }
            Intent uriIntent = new Intent(Intent.ACTION_SEND);
            uriIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    new String[] {baseContext.getResources().getString(StringResIds.feedbackEmail)});
            uriIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    baseContext.getResources().getString(StringResIds.feedbackSubject)
                            + ": "
                            + getPackageName());
            // The message/rfc822 type lets the chooser offer email apps, and the subject gets the
            // package name appended after a colon.
            uriIntent.setType("message/rfc822");
            startActivity(
                    Intent.createChooser(
                            uriIntent,
                            baseContext.getResources()
                                    .getString(StringResIds.feedbackChooserTitle)));

        } else if (itemId == IdIds.settingsMenu) {
            // Settings menu item click message
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Settings");
            }
            // Data transfer to another activity
            Intent settingsIntent = new Intent(FavoritesActivity.this, SettingsActivity.class);
            adConsentStore.startActivitySafely(this, settingsIntent); // Launch settings activity
        } else if (itemId == IdIds.storeMenu) {
            // Store menu item click message
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Store");
            }
            adConsentStore.openSection(baseContext, "str");
        } else if (itemId == IdIds.videoMenu) {
            // Store videos menu item click message
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Video");
            }
            adConsentStore.openSection(baseContext, "vid");
        } else if (itemId == IdIds.searchMenu) {
            // Search menu item click message
            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Search");
            }
            // Data transfer to activity
            Intent search = new Intent(FavoritesActivity.this, SearchActivity.class);
            // The shared last-query field is reset so the search screen opens without a previous
            // query.
            BibleApplication.lastSearchQuery = "";
            adConsentStore.startActivitySafely(this, search); // Launch search activity
        } else {
            if (itemId == android.R.id.home) {
                // Go back to the previous page
                adConsentStore.finishActivity(this);
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The scroll state is saved before super.onPause so onResume, or a reload, can restore it; an
     * open verse sheet is closed when the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        // Make sure that the current vertical scroll offset of the list is remembered
        listState = wordList.onSaveInstanceState();
        super.onPause();
        // Dismiss the bottom sheet dialog
        var sheet = bottomSheet;
        // The same local-copy dismissal as in onChapterMenuClick, clearing the field only when the
        // sheet was showing.
        if (sheet != null) {
            if (sheet.isShowing()) {
                sheet.dismiss();
                sheet.cancel();
                bottomSheet = null;
            }
        }
    }

    @Override
    public void onResume() {
        // appContext is refreshed here so a reload after returning uses the current locale
        // context.
        super.onResume();
        // Provide the context
        appContext = getLocaleContext();
        // Get a list of the searches that were performed so far
        final var savedSearches =
                new LinkedHashSet(preferences.getStringSet("dpeacoEijga", new LinkedHashSet<>())).toArray(new String[0]);
        // The stored set is copied before use, since a set returned by getStringSet must not be
        // modified; suggestions appear in whatever order that set iterates.
        final var suggestionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, savedSearches);
        // Display the search suggestions
        searchInput.setAdapter(suggestionAdapter);
        // Rebuilt on every resume so searches saved elsewhere since the last visit show as
        // suggestions.
        searchInput.setOnItemClickListener((parent, view, i, id) -> onSuggestionClick(parent, view, i, id));
        // Clears the "brukShaara" preference to an empty string each time this screen resumes.
        preferences.edit().putString("brukShaara", "").apply();
        // Restore the previous vertical scroll offset of the list
        if (listState != null) {
            // Only applied when onPause or a reload saved a state; on the first resume it is still
            // null and the list keeps its position.
            wordList.onRestoreInstanceState(listState);
        }
    }

    /**
     * Adds nothing beyond the superclass behavior.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
