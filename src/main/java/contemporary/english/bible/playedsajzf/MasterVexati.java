/*
 * Lists the verses that carry user notes, lets the user act on one, and keeps that list in step
 * with later intents. onCreate builds the screen and hands loadDefaultVerses to a single-thread
 * executor, which queries settingsHelper and passes the lists back to the UI thread through
 * runOnUiThread. Long-pressing a row opens a context menu whose handler bookmarks, shares, copies,
 * edits a note or marks the verse. Marking an unmarked verse writes the verse's details to shared
 * preferences and opens a colour bottom sheet. The public click handler bcisterNoxhr later reads
 * those same preference keys back, so that write must come before it. onNewIntent reruns the query
 * with a result message, and the lifecycle callbacks cancel the delayed message, dismiss the
 * sheet, save and restore the list scroll state and close the realm.
 */
package contemporary.english.bible.playedsajzf;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.facebook.share.model.ShareLinkContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;

import androidx.activity.OnBackPressedCallback;

import listeners.ChapterMenuListener;

import androidx.core.graphics.Insets;

import models.Annotation;
import models.BookInfo;

import app.backup.VerseActionDialog;

import app.BaseActivity;
import app.IdIds;
import app.AnimIds;
import app.AnimatorIds;
import app.StringIds;
import app.StringResIds;

import app.ads2.ListAdapterFactory;
import app.ads2.SnackbarHelper;

import adapters.ItemAdapter;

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
import androidx.core.content.ContextCompat;
import com.facebook.share.widget.ShareDialog;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.activities.FavoritesActivity;

/**
 * Fields such as wordList, searchInput, baseContext, preferences, settingsHelper, adConsentStore,
 * appUtils, imageHelper and analytics are not declared here and come from BaseActivity. The
 * ChapterMenuListener contract is met by the empty onVerseUpdated.
 */
public class MasterVexati extends BaseActivity implements ChapterMenuListener {
    /**
     * One shared snackbar helper, used for every confirmation and for the delayed result message.
     */
    private final SnackbarHelper messenger = SnackbarHelper.INSTANCE;
    /**
     * Never assigned in this class; onDestroy only sets it back to null.
     */
    private ItemAdapter.ItemViewHolder holder;
    private ViewGroup rootView;
    private RelativeLayout loadingView;
    private Context appContext;
    private Realm realm = null;
    /**
     * Stays 0 when the launching intent has no extras, which turns the initial scroll off. With
     * extras present it takes "Ver", or 1 when that key is absent.
     */
    private int startVerse;
    private TextView titleView;
    /**
     * The default row background. bcisterNoxhr uses it as the fallback prior colour, the mark
     * branch fades to it, and the context menu compares against it to choose Mark or Unmark.
     */
    private int backgroundColor;
    private ItemAdapter adapter;
    private BottomSheetDialog bottomSheet;
    /**
     * The saved annotation of the row last long-pressed, or null when none exists. The menu build
     * and the item handler each fetch it again.
     */
    private Annotation currentVerse;
    /**
     * Set to this in onCreate. It guards against showing the sheet or adding the loading layout
     * once the activity is finishing.
     */
    private AppCompatActivity host;
    /**
     * A single worker, so loads run one at a time in the order they were submitted, and a load
     * from onNewIntent never overlaps the one from onCreate.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds only the last posted message runnable, so onPause and onDestroy can remove that one
     * from the handler.
     */
    private Runnable pendingRunnable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The ListView scroll state, captured in onPause and applied again in onResume.
     */
    private Parcelable listState;
    /**
     * The list handed to the adapter. It is replaced on every load and is never null after one,
     * because isEmpty is called on it.
     */
    private ArrayList verses;
    /**
     * The second list given to the adapter. It is null when the settings realm is off, and
     * showVerses reuses whatever the last default load stored here.
     */
    private ArrayList notes;

    /**
     * The list has one header view at position 0, so with startVerse 1 the selection lands on
     * position 1, the first data row.
     */
    private void scrollToStartVerse() {
        // Posted with wordList.post so it runs after the list has been laid out; an earlier
        // setSelection could be lost.
        wordList.setSelection(startVerse);
    }

    /**
     * UI-thread half of a reload started from onNewIntent. It builds the adapter with baseContext,
     * while the default load uses appContext.
     */
    private void showVerses(ArrayList verses, int messageStringId) {
        // The load finishes on another thread, so the activity may already be closing when this
        // runs; touching the list then is skipped.
        if (isFinishing() || isDestroyed()) return;

        this.verses = verses;
        // The adapter is always rebuilt, so an empty result clears the list instead of leaving old
        // rows.
        wordList.setAdapter(adapter = ListAdapterFactory.INSTANCE.createAdapter(
                baseContext, verses, notes, loadingView, "Note"
        ));

        // The result message appears only when something was found. For example, an empty list
        // shows no message at all.
        if (!this.verses.isEmpty()) {
            pendingRunnable = new ToastRunnable(messageStringId);
            // Delayed 300 ms so the message follows the new list. onPause and onDestroy remove it
            // through pendingRunnable if it has not yet run.
            handler.postDelayed(pendingRunnable, 300);
        }
    }

    /**
     * Runs on the executor. It performs the same unfiltered query as the first step of
     * loadDefaultVerses, then returns to the UI thread.
     */
    private void loadVersesAsync(int messageStringId) {
        ArrayList verses = settingsHelper.getNotedVerses("", null, null);

        // The ListView and adapter must be touched on the main thread, so the result crosses over
        // here.
        runOnUiThread(() -> showVerses(verses, messageStringId));
    }

    /**
     * Called when a search suggestion is picked. The adapter built in onResume holds only Strings,
     * so the cast holds.
     */
    private void onSuggestionClick(AdapterView parent, View clickedView, int position, long id) {
        String selection = (String) parent.getItemAtPosition(position);
        adConsentStore.openSearch(this.baseContext, selection);
    }

    /**
     * Called from the mark item of the context menu. position is the ListView position, counting
     * the header row, and bcisterNoxhr later uses it to find the same row view.
     */
    private void saveHighlightAndShowSheet(
            int position,
            int color,
            int verse,
            String verseText,
            String bookTitle,
            int chapter,
            int book
    ) {
        // The caller is already on the main thread, and runOnUiThread then runs the block at once,
        // so the sheet opens within the same menu callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // apply updates the in-memory preferences at once and writes to disk later, so
                // bcisterNoxhr sees these values even before the write finishes.
                SharedPreferences.Editor editor = preferences.edit();
                // The keys are kept exactly as bcisterNoxhr reads them. Book and chapter are each
                // stored twice, under keys that bcisterNoxhr reads for different purposes.
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", color);
                editor.putInt("ver_capitulo", chapter);
                editor.putInt("nkedesStretcber", verse);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookTitle);
                editor.putInt("partialitMarriageColores", book);
                editor.putInt("damnatioChamberColores", chapter);
                // The book, which the sheet's share-as-image reads back as its book id.
                editor.putInt("ver_id_libro", book);
                editor.apply();

                // Inflated without a parent because the dialog supplies the container in
                // setContentView.
                View bottomSheetView = getLayoutInflater().inflate(AnimIds.colorSheet, null);

                // A fresh dialog each time. The field always points to the newest one, which
                // bcisterNoxhr, onPause and onDestroy dismiss.
                bottomSheet = new BottomSheetDialog(MasterVexati.this);
                bottomSheet.setContentView(bottomSheetView);

                // The sheet is built even when the activity is finishing, but only shown while it
                // is still alive.
                if (host != null && !host.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    /**
     * UI-thread half of the load started in onCreate. It stores both lists before deciding whether
     * to build an adapter.
     */
    private void showFilteredVerses(ArrayList verses, ArrayList settingsVerses) {
        if (isFinishing() || isDestroyed()) return;

        this.verses = verses;
        this.notes = settingsVerses;

        // An empty result builds no adapter, so on the first load the list stays with only its
        // header.
        if (this.verses.isEmpty()) {
            messenger.showSnackbar(
                    baseContext, rootView,
                    String.valueOf(getResources().getText(StringResIds.emptyListMessage)),
                    "LONG", 0
            );
            // INVISIBLE here, but GONE on success, so an empty result keeps the loading layout's
            // space in the layout.
            loadingView.setVisibility(View.INVISIBLE);
        } else {
            adapter = ListAdapterFactory.INSTANCE.createAdapter(
                    appContext, this.verses, this.notes, loadingView, "Note"
            );
            // setAdapter resets the list position, which is why the scroll to startVerse is posted
            // again afterwards.
            wordList.setAdapter(adapter);
            // The jump to the verse asked for waits for the adapter; the one posted in onCreate
            // finds none when the load ends after the first layout.
            if (startVerse != 0) {
                wordList.post(this::scrollToStartVerse);
            }
            // Hidden only once the adapter is in place, so the loading layout covers the list
            // until rows exist.
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the executor. The second query runs only when BibleApplication.settingsRealmEnabled
     * is set; otherwise null is passed through as the notes list.
     */
    private void loadDefaultVerses() {
        // The empty filter and null arguments mirror the query in loadVersesAsync. This runs off
        // the main thread because it reads stored data.
        ArrayList verses = settingsHelper.getNotedVerses("", null, null);

        ArrayList settingsVerses = null;
        if (BibleApplication.settingsRealmEnabled) {
            // The second query uses a filter string from resources and runs on the same executor
            // thread, right after the first.
            settingsVerses = settingsHelper.getNotedVerses(
                    baseContext.getResources().getString(StringResIds.filterQuery),
                    null, null
            );
        }

        // A lambda may capture only effectively final locals, and settingsVerses is assigned
        // twice, so a final copy is taken.
        ArrayList finalSettingsVerses = settingsVerses;
        // Both lists cross to the main thread together, so the adapter always sees a matching
        // pair.
        runOnUiThread(() -> showFilteredVerses(verses, finalSettingsVerses));
    }

    /**
     * Needed for ChapterMenuListener; this screen does nothing when the callback arrives.
     */
    @Override
    public void onVerseUpdated(int verse, String note, String extra) {
    }

    /**
     * Click handler for the buttons of the colour sheet; it is public and takes the pressed view,
     * as a layout onClick target does. It relies on the preferences written by
     * saveHighlightAndShowSheet.
     */
    public void bcisterNoxhr(View view) {
        // The sheet closes before any action runs, so a second press cannot act on it; the field
        // is cleared for the next mark.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Defaults apply when nothing was saved. With no saved values, verse, book and chapter are
        // each 1, position is 0 and the prior colour is backgroundColor.
        int verse = preferences.getInt("nkedesStretcber", 1);
        int book = preferences.getInt("partialitMarriageColores", 1);
        int chapter = preferences.getInt("damnatioChamberColores", 1);
        String verseTextLocal = preferences.getString("ver_text", "");
        String bookName = preferences.getString("ver_nombre_libro", "");
        int linePosition = preferences.getInt("ver_position_color", 0);
        int priorColorLocal = preferences.getInt("ver_prior_color", backgroundColor);
        int chapterNumLocal = preferences.getInt("ver_capitulo", 0);
        int bookIdLocal = preferences.getInt("ver_id_libro", 0);

        // Finds the row view currently shown at the saved list position; that row's background is
        // what the colour branches animate.
        View selected = adConsentStore.getViewAtPosition(linePosition, wordList);
        // Built before the id is checked, so the colour branches also build it, though only the
        // share button uses it.
        String shareText = adConsentStore.buildShareText(
                this.baseContext, "Other", bookName,
                String.valueOf(chapterNumLocal),
                String.valueOf(verse),
                verseTextLocal
        );

        // An id that matches none of the branches only reaches setSelected at the end.
        int id = view.getId();

        // The first through tenth colour buttons each pass their own key name to getFeatureKey and
        // getFeatureColor.
        if (id == IdIds.firstColorButton) {
            // Highlights
            boolean flagAdded = settingsHelper.setUserFlag(
                    book, chapter, verse,
                    appUtils.getFeatureKey("fthanMen"), null
            );
            // When setUserFlag returns true, the row fades from its old colour to the new one
            // and a confirmation shows. When it returns false, the animation runs from the new
            // colour back to the old one, so the row ends unchanged. All ten colour branches
            // follow this pattern and differ only in the colour key.
            if (flagAdded) {
                // Animates over 300 ms from the saved prior colour to the colour chosen.
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "fthanMen"), 300, 0
                );
                // The final number argument also varies among the snackbars in this file; here the
                // colour-saved message passes 3.
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT", 3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "fthanMen"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.secondColorButton) {
            // Same steps as the first colour button, with the second key name.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("kvermiApron"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "kvermiApron"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT", 3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "kvermiApron"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.thirdColorButton) {
            // Same steps with the third key name.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("dhousehBehind"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "dhousehBehind"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT",
                        3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "dhousehBehind"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.fourthColorButton) {
            // Same steps with the fourth key name.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("frecorSpaw"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "frecorSpaw"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT",
                        3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "frecorSpaw"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.fifthColorButton) {
            // Same steps with the fifth key name.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("boejduQrnmt"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "boejduQrnmt"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT", 3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "boejduQrnmt"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.sixthColorButton) {
            // Same steps with the sixth key name.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("gcommitProfita"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "gcommitProfita"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT",
                        3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "gcommitProfita"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.seventhColorButton) {
            // Same steps with the seventh key name.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("mwherefoHearken"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "mwherefoHearken"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT",
                        3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "mwherefoHearken"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.eighthColorButton) {
            // Same steps with the eighth key name.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("rprayerWutfb"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "rprayerWutfb"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT",
                        3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "rprayerWutfb"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.ninthColorButton) {
            // Same steps with the ninth key name.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("tlineageWonderf"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "tlineageWonderf"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT",
                        3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "tlineageWonderf"),
                        priorColorLocal, 300, 0
                );
            }

        } else if (id == IdIds.tenthColorButton) {
            // Same steps with the tenth key name; this is the last colour branch.
            boolean flagAdded = settingsHelper.setUserFlag(
                    book,
                    chapter,
                    verse,
                    appUtils.getFeatureKey("oecfgzHated"),
                    null
            );
            if (flagAdded) {
                adConsentStore.animateBackground(
                        baseContext, selected, priorColorLocal,
                        appUtils.getFeatureColor(baseContext, "oecfgzHated"), 300, 0
                );
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.colorSavedMessage)),
                        "SHORT",
                        3
                );
            } else {
                adConsentStore.animateBackground(
                        baseContext, selected,
                        appUtils.getFeatureColor(baseContext, "oecfgzHated"),
                        priorColorLocal, 300, 0
                );
            }

            // Menu actions
        } else if (id == IdIds.favoriteButton) {
            // analytics may be null, and every event call in this file is guarded the same way.
            if (analytics != null) {
                analytics.logEvent(
                        "Chapter", "Bottom menu", "Favorites"
                );
            }

            // The return value selects the message: true shows the favourite-on text and false the
            // favourite-off text.
            if (settingsHelper.toggleBookmark(book, chapter, verse, null)) {
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.favoriteOnMessage)),
                        "SHORT", 1
                );
            } else {
                messenger.showSnackbar(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(StringResIds.favoriteOffMessage)),
                        "SHORT", 1
                );
            }

            // Redraws the visible rows so the bookmark state shows without reloading the lists.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else if (id == IdIds.noteButton) {
            if (analytics != null) {
                analytics.logEvent(
                        "Chapter", "Bottom menu", "Notes"
                );
            }
            // Hands the saved verse coordinates to the shared verse-actions dialog in its "Note"
            // mode.
            VerseActionDialog.INSTANCE.showVerseActions(baseContext, book, chapter, verse, "Note");

        } else if (id == IdIds.copyButton) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Copy");
            }

            // This button copies only the raw verse text, while the copy item of the context menu
            // copies the formatted share text.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                try {
                    // If building or setting the clip throws a NullPointerException, the catch
                    // ends the branch without the copied message.
                    ClipData clip = ClipData.newPlainText(getResources().getText(StringResIds.clipLabel), verseTextLocal);
                    clipboard.setPrimaryClip(clip);
                    messenger.showSnackbar(
                            baseContext,
                            rootView,
                            String.valueOf(getResources().getText(StringResIds.copiedMessage)),
                            "SHORT", 0
                    );
                } catch (NullPointerException e) {
                }
            }

        } else if (id == IdIds.shareButton) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Share");
            }
            try {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringResIds.shareSubject));
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                share.setType("text/plain");
                // The chooser lists every app that takes plain-text sends. When none can be
                // started, the exception is swallowed and nothing appears.
                startActivity(Intent.createChooser(share, getResources().getString(StringResIds.shareChooserTitle)));
            } catch (ActivityNotFoundException e) {
            }

        } else if (id == IdIds.shareImageButton) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Share as img");
            }
            // Uses the book id saved under "ver_id_libro", default 0, both for the chapter count
            // lookup and for the image. imageHelper picks the background image.
            adConsentStore.shareVerseImage(
                    baseContext, "Verse",
                    settingsHelper.getBookChapterCount(baseContext, bookIdLocal),
                    verseTextLocal,
                    bookName, verse,
                    chapterNumLocal, bookIdLocal, imageHelper.randomImageId(baseContext)
            );
        }

        // Marks the pressed button as selected for every id, including ids no branch handled.
        view.setSelected(true);
    }

    /**
     * Runs when an item of the verse context menu is chosen. The row's holder provides the
     * coordinates, and the return value tells Android whether the click was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Menu info can be null for items not raised from the list; those go to the superclass.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

        if (info != null) {
            final int position = info.position;
            // Rows are expected to be LinearLayouts tagged with their ItemViewHolder, as
            // onCreateContextMenu also assumes.
            final LinearLayout targetView = (LinearLayout) info.targetView;
            final ItemAdapter.ItemViewHolder vh = (ItemAdapter.ItemViewHolder) targetView.getTag();

            // The holder's book, chapter and verse, in the order getUserEntry takes them.
            int book = vh.bookNumber;
            int chapter = vh.chapterNumber;
            int verse = vh.verseNumber;

            // Fetched again here, because the saved state may have changed since the menu was
            // built. The realm may be null if opening it failed in onCreate.
            currentVerse = settingsHelper.getUserEntry(book, chapter, verse, realm);

            // verseNumber and verse both come from vh.verseNumber.
            int verseNumber = vh.verseNumber;

            // Verse text and book name are read from the row's text views, not from storage, so
            // they match what the user sees.
            String verseText = String.valueOf(vh.titleView.getText());
            String bookName = String.valueOf(vh.subtitleView.getText());
            // When the verse has no saved entry, the note text is empty, which gives the copy-note
            // item nothing to copy.
            String noteText = currentVerse != null ? String.valueOf(currentVerse.getNote()) : "";
            String verseStr = String.valueOf(verseNumber);
            // The decimal chapter number as text, as buildShareText and parseIntOrDefault take it.
            String chapterStr = String.valueOf(chapter).replace(":", "");

            int itemId = aItem.getItemId();

            if ((itemId == IdIds.favoriteItem)) {
                if (analytics != null) {
                    analytics.logEvent(
                            "Context item selected", "Menu", "Notes"
                    );
                }
                // Toggles the bookmark and shows the on or off message, as the favourite button of
                // the sheet does.
                if (settingsHelper.toggleBookmark(book, chapter, verse, null)) {
                    messenger.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(StringResIds.favoriteOnMessage)), "SHORT", 1);
                } else {
                    messenger.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(StringResIds.favoriteOffMessage)), "SHORT", 1);
                }
                // Redraws rows so the bookmark change appears at once.
                if (adapter != null) adapter.notifyDataSetChanged();
                return true;

            } else if (itemId == IdIds.shareItem) {
                // The "Other" style is also used by the copy item, so sharing and copying give the
                // same text.
                String shareText = adConsentStore.buildShareText(this.baseContext, "Other", bookName, chapterStr, verseStr, verseText);
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringResIds.shareSubject));
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(StringResIds.shareChooserTitle)));
                return true;

            } else if (itemId == IdIds.whatsappItem) {
                // When the target app is not installed, the item does nothing but still returns
                // true, so the click is taken as handled.
                if (appUtils.hasWhatsAppInstalled(this.baseContext)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(
                                    "Chapter", "Menu", "Whatsapp"
                            );
                        }
                        String shareText = adConsentStore.buildShareText(this.baseContext, "WA", bookName, chapterStr, verseStr, verseText);
                        Intent whatsappIntent = new Intent();
                        whatsappIntent.setAction(Intent.ACTION_SEND);
                        // setPackage limits the send to that one app, so no chooser appears.
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        whatsappIntent.setType("text/plain");
                        // Started through startActivitySafely, not startActivity, unlike the
                        // general share item.
                        adConsentStore.startActivitySafely(this, whatsappIntent);
                    } catch (ActivityNotFoundException e) {

                    }
                }
                return true;

            } else if ((itemId == IdIds.facebookItem)) {
                if (analytics != null) {
                    analytics.logEvent(
                            "Chapter", "Menu", "Facebook"
                    );
                }
                String shareText = adConsentStore.buildShareText(this.baseContext, "FB", bookName, chapterStr, verseStr, verseText);
                // The quote carries the verse text, and the link is the app's store listing built
                // from the package name with referrer parameters.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(shareText)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                        .build();
                // The share dialog is tied to this activity, which hosts it.
                new ShareDialog(this).show(content);
                return true;

            } else if (itemId == IdIds.noteItem) {
                // Same dialog and "Note" mode as the note button of the sheet, with coordinates
                // from the holder.
                VerseActionDialog.INSTANCE.showVerseActions(baseContext, book, chapter, verse, "Note");
                return true;

            } else if (itemId == 4322) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Copies the saved note, not the verse.
                    ClipData clip = ClipData.newPlainText(getResources().getText(StringResIds.clipLabel), noteText);
                    clipboard.setPrimaryClip(clip);
                    messenger.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(StringResIds.copiedMessage)), "SHORT", 0);
                }
                return true;

            } else if ((itemId == IdIds.copyItem)) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the formatted share text, so the book, chapter and verse travel with the
                // words.
                String shareText = adConsentStore.buildShareText(this.baseContext, "Other", bookName, chapterStr, verseStr, verseText);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(StringResIds.clipLabel), shareText);
                    clipboard.setPrimaryClip(clip);
                    messenger.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(StringResIds.copiedMessage)), "SHORT", 0);
                }
                return true;

            } else if ((itemId == IdIds.markItem)) {
                if (analytics != null) {
                    analytics.logEvent(
                            "Chapter", "Menu", "Mark"
                    );
                }
                // Row backgrounds are expected to be ColorDrawables; the current colour becomes
                // the prior colour for the sheet.
                ColorDrawable cd = (ColorDrawable) targetView.getBackground();
                int color = cd.getColor();
                int savedColor = currentVerse != null ? currentVerse.getColor() : 0;
                // With no saved annotation, or a saved colour of 0, the colour sheet opens to pick
                // one. Otherwise setUserFlag is called with the current background colour, and
                // the row is shown as unmarked.
                if (savedColor == 0) {
                    // The chapter goes through parseIntOrDefault, so a text that fails to parse
                    // becomes chapter 1. Book and verse pass through as ints.
                    saveHighlightAndShowSheet(position, color, verseNumber, verseText, bookName, adConsentStore.parseIntOrDefault(chapterStr, 1), book);
                } else {
                    settingsHelper.setUserFlag(book, chapter, verse, color, null);
                    // Fades to this.backgroundColor, the default background, so the row ends
                    // unhighlighted.
                    adConsentStore.animateBackground(baseContext, targetView, color, this.backgroundColor, 300, 0);
                    messenger.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(StringResIds.colorRemovedMessage)), "SHORT", 3);
                }
                return true;

            } else if (itemId == IdIds.shareImageItem) {
                if (analytics != null) {
                    analytics.logEvent(
                            "Chapter", "Menu", "Share with img"
                    );
                }
                // Falls back to book id 1 when getBook finds nothing.
                int bookId = 1;
                // The verse's book number is looked up, and its group is used as the id for both
                // the chapter count and the image.
                BookInfo bookInfo = settingsHelper.getBook(this.baseContext, book);
                if (bookInfo != null) {
                    bookId = bookInfo.getGroup();
                }
                int chapterCount = settingsHelper.getBookChapterCount(baseContext, bookId);
                // Verse and chapter are parsed back from their strings, defaulting to 1; a random
                // image id is passed with them.
                adConsentStore.shareVerseImage(baseContext, "Verse", chapterCount, verseText, bookName, adConsentStore.parseIntOrDefault(verseStr, 1), adConsentStore.parseIntOrDefault(chapterStr, 1), bookId, imageHelper.randomImageId(this.baseContext));
                return true;

            } else {
                // Items with no branch here, such as the menu's hidden items, fall through to the
                // superclass.
                return super.onContextItemSelected(aItem);
            }
        } else {
            return super.onContextItemSelected(aItem);
        }
    }

    /**
     * Builds the screen, opens the user realm, starts the first load on the executor and wires up
     * the list, insets, back presses and search. The realm open and the loading layout must be in
     * place before the load finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Draws behind the system bars. The three inset listeners below then add padding back
        // where content would be hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                window,
                window.getDecorView()
        );
        // false asks for light status-bar icons, suited to a dark bar behind them.
        controller.setAppearanceLightStatusBars(false);

        setContentView(AnimIds.notesActivity);
        host = this;
        // May be null; it falls back to baseContext further down.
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
            analytics.trackScreen(this, "Notes");
        }
        // The title comes from a resource, since the built-in title display is turned off above.
        titleView.setText(getResources().getString(StringResIds.notesTitle));

        backgroundColor = ContextCompat.getColor(baseContext, StringIds.defaultBackground);
        rootView = findViewById(android.R.id.content);

        // If the realm cannot be opened, the error goes to Crashlytics and realm stays null. That
        // null is then passed on to getUserEntry.
        try {
            // Opened once for the activity's life and closed in onDestroy.
            if (realm == null) {
                realm = BibleApplication.getRealm("user");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read before the list exists; the scroll it drives is posted later.
            startVerse = extras.getInt("Ver", 1);
        }

        wordList = findViewById(IdIds.verseList);

        CoordinatorLayout coordinatorLayout = findViewById(IdIds.coordinator);
        AppBarLayout appBarLayout = findViewById(IdIds.appBar);

        if (coordinatorLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                // Takes the larger of bar and cutout inset per side. For example, bars.left 0 and
                // cutout.left 80 give 80 px of left padding.
                int leftPadding = Math.max(bars.left, cutout.left);
                int rightPadding = Math.max(bars.right, cutout.right);

                v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
                // Returned unconsumed so child views still receive the insets.
                return insets;
            });
        }

        if (wordList != null) {
            wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            ViewCompat.setOnApplyWindowInsetsListener(wordList, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Only the bottom padding follows the bars, so the last rows can scroll clear of
                // the navigation bar.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bars.bottom);
                // Consumed here, so no child of the list applies the same inset again.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                // The app bar takes the status-bar height as top padding, because the window draws
                // behind it.
                v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        // The loading layout is built around the list. It is added to the content root only while
        // the activity is alive.
        loadingView = adConsentStore.createLoadingLayout(this.baseContext, this.host, wordList);
        if (host != null && !host.isFinishing() && !host.isDestroyed()) {
            rootView.addView(loadingView);
        }

        TextView headerText = adConsentStore.createHeaderView(this.baseContext, this.baseContext.getResources().getString(StringResIds.notesTitle));
        // isSelectable false keeps the header from being clicked. It also shifts every row
        // position by one, which startVerse and the saved sheet position count on.
        wordList.addHeaderView(headerText, null, false);

        // Shown before the load starts, and hidden by showFilteredVerses.
        loadingView.setVisibility(View.VISIBLE);

        // Starts the first load. Its result cannot reach showFilteredVerses until onCreate
        // returns, because it comes back through the main thread's queue.
        executor.execute(this::loadDefaultVerses);

        // The fallback is safe to set after starting the load, since showFilteredVerses runs on
        // the main thread only after onCreate ends.
        if (appContext == null) {
            appContext = this.baseContext;
        }

        // Without this, long-pressing a row would not call onCreateContextMenu.
        registerForContextMenu(wordList);

        // A plain tap only highlights the row, in single-choice mode. Actions are reached through
        // the long-press menu.
        wordList.setOnItemClickListener(((parent, clickedView, position, id) ->
                clickedView.setSelected(true)));

        // Scrolls only when the intent asked for a verse. showFilteredVerses posts the same scroll
        // again once the adapter exists.
        if (startVerse != 0) {
            wordList.post(this::scrollToStartVerse);
        }

        // Back presses go through adConsentStore.finishActivity instead of the default finish.
        OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                adConsentStore.finishActivity(MasterVexati.this);
            }
        };
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(MasterVexati.this, backPressCallback);

        ImageView searchButton = findViewById(IdIds.searchButton);
        searchInput = findViewById(IdIds.searchInput);

        if (searchInput != null) {
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is handled. Returning false for other
                    // actions lets the default behaviour run.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String searchText = String.valueOf(searchInput.getText()).trim();
                        adConsentStore.openSearch(baseContext, searchText);
                        // Closes the suggestion list so it does not stay over the screen when
                        // search opens.
                        searchInput.dismissDropDown();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same trimmed query as the keyboard action, but the suggestion list is left
                    // as it is.
                    String searchText = String.valueOf(searchInput.getText()).trim();
                    adConsentStore.openSearch(baseContext, searchText);
                }
            });
        }
    }

    /**
     * Builds the long-press menu for one row. It hides fixed items and sets titles from the
     * verse's saved state, and may add the copy-note item 4322 that onContextItemSelected handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) {
        super.onCreateContextMenu(aMenu, aView, aMenuInfo);
        MenuInflater inflater = getMenuInflater();
        // Inflated fresh on each long press, so the items changed below start from the menu
        // resource every time.
        inflater.inflate(AnimatorIds.verseContextMenu, aMenu);

        MenuItem favoriteItem = aMenu.findItem(IdIds.favoriteItem);
        MenuItem highlightItem = aMenu.findItem(IdIds.markItem);
        MenuItem whatsappItem = aMenu.findItem(IdIds.whatsappItem);
        MenuItem editNoteItem = aMenu.findItem(IdIds.noteItem);
        MenuItem hiddenItem = aMenu.findItem(IdIds.hiddenItem);
        MenuItem spareHiddenItem = aMenu.findItem(IdIds.spareHiddenItem);

        // Assumes the menu comes from the list registered in onCreate, whose rows are
        // LinearLayouts tagged with a holder.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
        LinearLayout targetView = (LinearLayout) info.targetView;
        ItemAdapter.ItemViewHolder lastSelectedViewHolder = (ItemAdapter.ItemViewHolder) targetView.getTag();

        // Also sets currentVerse, which onContextItemSelected fetches again for the chosen item.
        currentVerse = settingsHelper.getUserEntry(
                lastSelectedViewHolder.bookNumber,
                lastSelectedViewHolder.chapterNumber,
                lastSelectedViewHolder.verseNumber,
                realm
        );
        String noteText = currentVerse != null ? currentVerse.getNote() : "";

        spareHiddenItem.setVisible(false);
        hiddenItem.setVisible(false);

        // A notes flag of "0" hides note editing completely. Otherwise, an existing note renames
        // the item to edit and adds a copy-note item with id 4322 at order 9.
        if (getResources().getString(StringResIds.notesFlag).equals("0")) {
            editNoteItem.setVisible(false);
        } else if (!noteText.isEmpty()) {
            editNoteItem.setTitle(getResources().getText(StringResIds.editNoteTitle));
            aMenu.add(Menu.NONE, 4322, 9, baseContext.getResources().getText(StringResIds.copyNoteTitle));
        }

        // Shown only when that app is installed, matching the check in onContextItemSelected.
        whatsappItem.setVisible(appUtils.hasWhatsAppInstalled(baseContext));

        // With no saved entry, the favourite item keeps the title from the menu resource.
        if (currentVerse != null) {
            if (currentVerse.isFavorite()) {
                favoriteItem.setTitle(getResources().getText(StringResIds.favoriteOnTitle));
            } else {
                favoriteItem.setTitle(getResources().getText(StringResIds.favoriteOffTitle));
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        ColorDrawable backgroundDrawable = (ColorDrawable) targetView.getBackground();
        // An exact match with the default background means the row is unmarked, so the item offers
        // Mark; any other colour offers Unmark.
        if (backgroundDrawable.getColor() == backgroundColor) {
            highlightItem.setTitle(getResources().getText(StringResIds.markTitle));
        } else {
            highlightItem.setTitle(getResources().getText(StringResIds.unmarkTitle));
        }
    }

    /**
     * Inflates the options menu and hides items by flag. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Draws dividers between the menu groups defined in the resource.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(AnimatorIds.notesOptionsMenu, menu);

        MenuItem hiddenOptionItem = menu.findItem(IdIds.hiddenOptionItem);
        MenuItem storeItem = menu.findItem(IdIds.storeItem);
        MenuItem videoItem = menu.findItem(IdIds.videoItem);

        // The store and video items appear only when their "str" and "vid" flags are on, the same
        // keys openSection takes.
        if (!appUtils.isFlagEnabled(baseContext, "str")) {
            storeItem.setVisible(false);
        }

        if (!appUtils.isFlagEnabled(baseContext, "vid")) {
            videoItem.setVisible(false);
        }

        hiddenOptionItem.setVisible(false);

        return true;
    }

    /**
     * Releases the executor, realm, delayed message, adapter and sheet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (executor != null && !executor.isShutdown()) {
            // shutdown lets a queued or running load finish. Its result then reaches showVerses or
            // showFilteredVerses, which return early because the activity is destroyed.
            executor.shutdown();
        }

        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        if (handler != null && pendingRunnable != null) {
            // Stops a delayed message from running after the views are gone.
            handler.removeCallbacks(pendingRunnable);
        }

        if (adapter != null) {
            adapter = null;
        }
        if (wordList != null) {
            // Detaching the adapter lets the list drop its rows.
            wordList.setAdapter(null);
        }
        if (holder != null) {
            holder = null;
        }
        if (bottomSheet != null) {
            // Exceptions while dismissing are ignored, since the window may already be going away.
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {
            }
            bottomSheet = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, not the one that started the
        // activity.
        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // 0 or a missing value means no reload. Value 1 picks the first result message, and
            // any other non-zero value the second; for example, 2 gives secondResultMessage.
            int type = extras.getInt("znarroZurisha", 0);
            if (type != 0) {
                int messageStringId = (type == 1)
                        ? StringResIds.firstResultMessage
                        : StringResIds.secondResultMessage;

                // Queued behind any load still running on the single executor thread, so results
                // arrive in order.
                executor.execute(() -> loadVersesAsync(messageStringId));
            }
        }
    }

    /**
     * Items handled here return true at the end. The Up button both calls finishActivity and passes
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == IdIds.favoriteItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Note menu", "Click", "Favorites"
                );
            }
            Intent intent = new Intent(this, FavoritesActivity.class);
            adConsentStore.startActivitySafely(this, intent);
        } else if (id == IdIds.markItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Note menu", "Click", "Marked"
                );
            }
            Intent intent = new Intent(this, DoctrHusband.class);
            adConsentStore.startActivitySafely(this, intent);

        } else if (id == IdIds.feedbackItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Note menu", "Click", "Feedback"
                );
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(StringResIds.feedbackEmail)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringResIds.feedbackSubject) + ": " + getPackageName());
                // message/rfc822 offers mail apps only. If none exists the exception is ignored
                // and nothing opens.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(StringResIds.feedbackChooserTitle)));
            } catch (ActivityNotFoundException ignored) {
            }

        } else if (id == IdIds.settingsItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Note menu", "Click", "Settings"
                );
            }
            Intent intent = new Intent(this, SettingsActivity.class);
            adConsentStore.startActivitySafely(this, intent);
        } else if (id == IdIds.storeItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Note menu", "Click", "Store"
                );
            }
            adConsentStore.openSection(baseContext, "str");
        } else if (id == IdIds.videoItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Note menu", "Click", "Video"
                );
            }
            adConsentStore.openSection(baseContext, "vid");
        } else if (id == IdIds.searchItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Home menu", "Click", "Search"
                );
            }
            Intent intent = new Intent(this, SearchActivity.class);
            // Clears the shared last query first, so search opens empty.
            BibleApplication.lastSearchQuery = "";
            adConsentStore.startActivitySafely(this, intent);
        } else if (id == IdIds.removeAdsItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Note menu", "Click", "Remove ads"
                );
            }
            // Opens the remove-ads screen only when its key resource is not empty; otherwise the
            // item does nothing but still returns true.
            if (!baseContext.getResources().getString(StringResIds.removeAdsKey).isEmpty()) {
                Intent intent = new Intent(this, WheatPlainl.class);
                adConsentStore.startActivitySafely(this, intent);
            }
        } else if (id == IdIds.homeItem) {
            if (analytics != null) {
                analytics.logEvent(
                        "Note menu", "Click", "Home"
                );
            }
            Intent intent = new Intent(this, MainActivity.class);
            adConsentStore.startActivitySafely(this, intent);
        } else if (id == android.R.id.home) {
            adConsentStore.finishActivity(this);
            // Up finishes through finishActivity, the same path as back presses, and then also
            // goes to the superclass.
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Every branch that falls through to here was handled.
        return true;
    }

    /**
     * Saves list position, cancels the delayed message and closes the sheet while the screen is
     * hidden.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Captured here and restored in onResume, so returning to the screen keeps the scroll
        // position.
        listState = wordList.onSaveInstanceState();

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        // Closing the sheet does not clear the verse values saved in preferences; the next mark
        // overwrites them.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Rebuilds the search suggestions on each resume, so entries added elsewhere appear.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Taken again in case the locale context has changed since onCreate.
        appContext = getLocaleContext();

        ArrayAdapter suggestionAdapter;
        // The stored set is copied before use, because a set from getStringSet must not be
        // modified. The copy keeps the order in which that set returns its entries.
        suggestionAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                new LinkedHashSet<>(preferences.getStringSet("dpeacoEijga", new LinkedHashSet<>()))
                        .toArray(new String[0])
        );

        // searchInput is used here without a null check, unlike in onCreate.
        searchInput.setAdapter(suggestionAdapter);
        searchInput.setOnItemClickListener((parent, clickedView, position, id) ->
                onSuggestionClick(parent, clickedView, position, id)
        );

        // Clears the "brukShaara" preference to an empty string each time this screen comes back.
        preferences.edit().putString("brukShaara", "").apply();

        if (listState != null) {
            // Applied only after a pause has saved a state. A reload from the executor that sets a
            // new adapter afterwards resets the position again.
            wordList.onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a long snackbar for a string resource chosen when the runnable is created. showVerses
     * posts it with a 300 ms delay.
     */
    private class ToastRunnable implements Runnable {
        final int messageRes;

        ToastRunnable(int resId) {
            // The resource id is fixed at construction, so a later reload builds a new runnable
            // rather than changing this one.
            this.messageRes = resId;
        }

        @Override
        public void run() {
            // Runs on the main looper through the handler, so it may touch rootView directly.
            messenger.showSnackbar(
                    baseContext,
                    rootView,
                    String.valueOf(getResources().getText(messageRes)),
                    "LONG",
                    2
            );
        }
    }
}
