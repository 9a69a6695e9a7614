/*
 * Robolectric tests of the favourites, highlighted and notes list screens. Before each test the
 * bundled Bible is installed through ImportRun and the user store is deleted; marks are then
 * written with VerseStore and a screen is started through AppLauncher. Helpers pump the main
 * looper while a screen's loading thread runs, and lay a list out at a fixed size so its rows
 * exist. They also read verse references from the adapter, search the window for a text, and drive
 * a row's context menu through its icon. Assertions check the rows shown, the stored mark after
 * each menu action, and the intents the screens start.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import adapters.ItemAdapter;

import app.IdIds;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.activities.FavoritesActivity;
import contemporary.english.bible.database.RealmManager;
import contemporary.english.bible.playedsajzf.AmazemeGenerat;
import contemporary.english.bible.playedsajzf.BurdensJudge;
import contemporary.english.bible.playedsajzf.DoctrHusband;
import contemporary.english.bible.playedsajzf.MasterVexati;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import models.Verse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import run.AppLauncher;

/** The favourites, highlighted and notes screens over marks made through VerseStore as the reader makes them. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VerseStore store = VerseStore.INSTANCE;

    @Before
    public void install() throws Exception {
        // Each test installs the Bible anew and starts with no marks; statics outlive a test.
        BibleApplication.databaseReady = false;
        // With both flags cleared, the import runs the install again instead of finding a finished
        // or running import left by an earlier test.
        BibleApplication.importRunning = false;
        RealmManager.INSTANCE.initRealms(context);
        assertTrue(ImportRun.start().finished);
        // The user store is deleted after the install, so marks from any earlier test are gone
        // before the test writes its own.
        io.realm.Realm.deleteRealm(BibleApplication.userRealm);
    }

    /**
     * Each round sleeps real time for the screen's loading thread, then advances the paused main
     * looper 300 ms so posted results and delayed tasks run. run(8) thus gives 800 ms of real time
     * and 2.4 s of looper time.
     */
    static void run(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(100); // lets the screen's loading thread run
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /**
     * Starts the screen, makes it visible and waits eight rounds, so the list is loaded before a
     * test reads it.
     */
    private Activity open(Class<? extends Activity> cls) throws Exception {
        Activity activity = AppLauncher.start(cls, new Intent(context, cls)).visible().get();
        run(8);
        return activity;
    }

    /**
     * FavoritesActivity keeps its rows under IdIds.list, the other screens under IdIds.verseList.
     * Measuring and laying the list out at 720 by up to 4000 px makes it create its row views;
     * without a layout getChildCount stays 0 and firstRow finds nothing.
     */
    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(activity instanceof FavoritesActivity ? IdIds.list : IdIds.verseList);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    // The references (book:chapter:verse) of the verse rows a list shows.
    static List<String> refs(ListView list) {
        List<String> refs = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet gives an empty result instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only Verse items count, so any other kind of row is skipped.
            if (adapter.getItem(i) instanceof Verse) {
                Verse v = (Verse) adapter.getItem(i);
                // A reference reads like "43:1:14".
                refs.add(v.getBook() + ":" + v.getChapter() + ":" + v.getVerse());
            }
        }
        return refs;
    }

    // The row view of the first verse row, bound by the screen's adapter.
    static View firstRow(ListView list) {
        // The first child whose tag is an ItemViewHolder is taken. The list must already be laid
        // out, which is why callers pass it through list() first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() instanceof ItemAdapter.ItemViewHolder) return list.getChildAt(i);
        }
        throw new AssertionError("no verse row shown");
    }

    // True when a view of the window shows this text (a snackbar, a label).
    static boolean shows(Activity activity, CharSequence text) {
        return shows(activity.getWindow().getDecorView(), String.valueOf(text));
    }

    /**
     * Walks the view tree depth first and matches by substring, so a label that contains the text
     * counts as showing it.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    // Opens the row's context menu with its icon, as a user does, and picks the item with this id.
    static void pick(Activity activity, View row, int itemId) throws Exception {
        ((ItemAdapter.ItemViewHolder) row.getTag()).icon.performClick();
        // One round lets the tap build and show the menu dialog before it is looked up.
        run(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no context menu", dialog);
        // The menu's rows are MenuItems, matched by item id rather than by position, so reordering
        // the menu does not break the helper.
        ListView items = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                // Clicks the item at its position, as a tap on that row would.
                items.performItemClick(null, i, i);
                // Six rounds let the action's store write and the list reload finish before the
                // caller checks.
                run(6);
                return;
            }
        }
        throw new AssertionError("context menu has no item " + itemId);
    }

    @Test
    public void eachScreenListsItsOwnSetAndEmptySetsSayItsEmpty() throws Exception {
        Activity emptyFavourites = open(FavoritesActivity.class);
        // With no marks, each screen shows its empty message in place of rows.
        assertTrue(shows(emptyFavourites, context.getText(app.StringResIds.noFavorites)));
        Activity emptyMarks = open(DoctrHusband.class);
        assertTrue(shows(emptyMarks, context.getText(app.StringResIds.noHighlights)));

        // As the reader writes them: a favourite, a colour mark and a note, each on its own verse.
        store.toggleBookmark(43, 1, 14, null);
        // Colour 3 on Genesis 1:1; the favourite above is on 43:1:14 and the note below on Psalm
        // 23:1.
        store.setUserFlag(1, 1, 1, 3, null);
        // The fifth argument is passed empty.
        store.saveUserNote(19, 23, 1, "Shepherd", "", null);

        // Each screen lists only the verse carrying its own kind of mark, though all three marks
        // sit in the same store.
        assertEquals(List.of("43:1:14"), refs(list(open(FavoritesActivity.class))));
        ListView marked = list(open(DoctrHusband.class));
        assertEquals(List.of("1:1:1"), refs(marked));
        ItemAdapter.ItemViewHolder row = (ItemAdapter.ItemViewHolder) firstRow(marked).getTag();
        // The subtitle carries the book name and the title the verse text.
        assertEquals("Genesis", String.valueOf(row.subtitleView.getText()));
        assertTrue(String.valueOf(row.titleView.getText()).startsWith("In the beginning"));
        ListView notes = list(open(MasterVexati.class));
        assertEquals(List.of("19:23:1"), refs(notes));
        assertEquals("Shepherd", String.valueOf(((ItemAdapter.ItemViewHolder) firstRow(notes).getTag()).noteView.getText()));
    }

    @Test
    public void tappingARowOpensTheReaderAtThatVerse() throws Exception {
        store.toggleBookmark(43, 1, 14, null);
        Activity favourites = open(FavoritesActivity.class);
        // Tapping a row, not its icon, starts the reader.
        firstRow(list(favourites)).performClick();
        Intent reader = Shadows.shadowOf(favourites).getNextStartedActivity();
        assertEquals(AmazemeGenerat.class.getName(), reader.getComponent().getClassName());
        assertEquals(43, reader.getIntExtra("Book", 0));
        assertEquals(1, reader.getIntExtra("Chap", 0));
        assertEquals(14, reader.getIntExtra("Ver", 0));
        // Besides the reference, the intent carries the chapter count of book 43, 21.
        assertEquals(21, reader.getIntExtra("ChapQuant", 0));
    }

    /**
     * Reads the reference the row was bound to from its holder, so the checks follow whichever
     * verse the screen lists first.
     */
    private static int[] ref(View row) {
        ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder) row.getTag();
        return new int[] {holder.bookNumber, holder.chapterNumber, holder.verseNumber};
    }

    @Test
    public void theRowMenuActsOnTheVerseAndTheListFollows() throws Exception {
        // Two favourites and one coloured verse, Psalm 23:1 with colour 5.
        store.toggleBookmark(43, 1, 14, null);
        store.toggleBookmark(1, 1, 1, null);
        store.setUserFlag(19, 23, 1, 5, null);

        // Favourites: copy; mark through the colour sheet; remove from favourites, and the list drops the verse.
        Activity favourites = open(FavoritesActivity.class);
        // Which favourite is listed first is not assumed; its reference is read and used for every
        // check below.
        int[] first = ref(firstRow(list(favourites)));
        pick(favourites, firstRow(list(favourites)), IdIds.copyMenu);
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // The copied text includes the verse's chapter:verse.
        assertTrue(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()).contains(first[1] + ":" + first[2]));
        pick(favourites, firstRow(list(favourites)), IdIds.markMenu);
        // The first swatch of the colour sheet stores colour 7.
        ShadowDialog.getLatestDialog().findViewById(IdIds.highlightColor1).performClick();
        run(2);
        assertEquals(7, store.getUserEntry(first[0], first[1], first[2], null).getColor());
        pick(favourites, firstRow(list(favourites)), IdIds.favoriteMenu);
        assertTrue(shows(favourites, context.getText(app.StringResIds.removedFromFavorites)));
        assertFalse(store.getUserEntry(first[0], first[1], first[2], null).isFavorite());
        // Removing the favourite reloads the list, leaving just the other verse.
        assertEquals(1, refs(list(favourites)).size());
        assertFalse(refs(list(favourites)).contains(first[0] + ":" + first[1] + ":" + first[2]));

        // Highlighted: the mark item removes the colour and the list drops the verse.
        Activity marked = open(DoctrHusband.class);
        // Two rows: the verse just coloured through the sheet, and Psalm 23:1.
        assertEquals(2, refs(list(marked)).size());
        int[] unmarked = ref(firstRow(list(marked)));
        // On this screen the highlight item clears the colour to 0 instead of opening the sheet,
        // and the list drops the row.
        pick(marked, firstRow(list(marked)), IdIds.highlight);
        assertEquals(0, store.getUserEntry(unmarked[0], unmarked[1], unmarked[2], null).getColor());
        assertEquals(1, refs(list(marked)).size());
    }

    @Test
    public void aNoteIsEditedFromTheNotesList() throws Exception {
        store.saveUserNote(19, 23, 1, "Shepherd", "", null);
        Activity notes = open(MasterVexati.class);
        pick(notes, firstRow(list(notes)), IdIds.noteItem);
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(IdIds.note_edit)).setText("He leads me");
        editor.findViewById(IdIds.btn_ok).performClick();
        run(4);
        assertEquals("He leads me", store.getUserEntry(19, 23, 1, null).getNote());
        // Saving restarts the notes screen with the extra znarroZurisha set to 1.
        Intent back = Shadows.shadowOf(notes).getNextStartedActivity();
        assertEquals(MasterVexati.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("znarroZurisha", 0));

        // The note under the verse opens the same editor.
        ((ItemAdapter.ItemViewHolder) firstRow(list(notes)).getTag()).noteView.performClick();
        run(1);
        // A new dialog, not the earlier editor, must be showing.
        assertTrue(ShadowDialog.getLatestDialog() != editor && ShadowDialog.getLatestDialog().isShowing());
    }

    /** A notes-list row that showed a note and its date, recycled for a verse without a note, shows neither. */
    @Test
    public void aRecycledNoteRowForAVerseWithoutANoteHidesTheNoteAndItsDate() throws Exception {
        store.saveUserNote(19, 23, 1, "Shepherd", "", null);
        ArrayList<Verse> verses = new ArrayList<>();
        // Two verses of Psalm 23: verse 1 has the stored note, verse 2 has none.
        for (int number = 1; number <= 2; number++) {
            Verse verse = new Verse();
            verse.setBook(19);
            verse.setChapter(23);
            verse.setVerse(number);
            verses.add(verse);
        }
        ListView list = new ListView(context);
        // The adapter is built directly in "Note" mode, so getView can be called without a running
        // screen.
        ItemAdapter adapter = ListAdapterFactory.INSTANCE.createAdapter(context, verses, null, new android.widget.RelativeLayout(context), "Note");
        // Binding verse 1 fills the holder and shows the note's date.
        View row = adapter.getView(0, null, list);
        ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder) row.getTag();
        assertEquals(View.VISIBLE, holder.noteDateView.getVisibility());
        // Rebinding the same view for verse 2 reuses its holder, so the note and date views must
        // be hidden again rather than keep the values shown for verse 1.
        adapter.getView(1, row, list);
        assertEquals(View.GONE, holder.noteView.getVisibility());
        assertEquals(View.GONE, holder.noteDateView.getVisibility());
    }

    @Test
    public void optionsMenuAndSnackbarActionsOpenTheScreensTheyName() throws Exception {
        store.toggleBookmark(43, 1, 14, null);
        Activity favourites = open(FavoritesActivity.class);
        // True means the options menu had the item and handled it.
        assertTrue(Shadows.shadowOf(favourites).clickMenuItem(IdIds.notesListMenu));
        assertEquals(MasterVexati.class.getName(), Shadows.shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Shadows.shadowOf(favourites).clickMenuItem(IdIds.markMenu));
        assertEquals(DoctrHusband.class.getName(), Shadows.shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());

        // Removing the favourite shows a snackbar whose action opens the favourites.
        pick(favourites, firstRow(list(favourites)), IdIds.favoriteMenu);
        // The snackbar's action button is found by the Material library's own id.
        View action = favourites.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        assertEquals(FavoritesActivity.class.getName(), Shadows.shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMarkedListSharesAnImageOfTheVersesBook() throws Exception {
        store.setUserFlag(43, 1, 14, 3, null);
        Activity marked = open(DoctrHusband.class);
        pick(marked, firstRow(list(marked)), IdIds.shareImage);
        Intent image = Shadows.shadowOf(marked).getNextStartedActivity();
        assertEquals(BurdensJudge.class.getName(), image.getComponent().getClassName());
        // The image screen gets the verse's book and, below, that book's chapter count, 21 for
        // book 43.
        assertEquals(43, image.getIntExtra("b_id", 0));
        assertEquals(21, image.getIntExtra("ChapQuant", 0));
    }

    @Test
    public void theNotesListsColourSheetSharesAnImageOfTheVersesBook() throws Exception {
        store.saveUserNote(19, 23, 1, "Shepherd", "", null);
        Activity notes = open(MasterVexati.class);
        // The notes list's mark item opens the colour sheet, whose share button starts the image
        // screen.
        pick(notes, firstRow(list(notes)), IdIds.markItem);
        ShadowDialog.getLatestDialog().findViewById(IdIds.shareImageButton).performClick();
        run(1);
        Intent image = Shadows.shadowOf(notes).getNextStartedActivity();
        assertEquals(BurdensJudge.class.getName(), image.getComponent().getClassName());
        assertEquals(19, image.getIntExtra("b_id", 0));
        // Book 19 has 150 chapters, as installed.
        assertEquals(150, image.getIntExtra("ChapQuant", 0));
    }

    @Test
    public void theMarkedListsMenuActsOnAVerseWhoseMarkIsGoneFromStorage() throws Exception {
        store.setUserFlag(43, 1, 14, 3, null);
        Activity marked = open(DoctrHusband.class);
        View row = firstRow(list(marked));
        // The marks are cleared from storage while the list still shows the verse.
        assertTrue(new File(BibleApplication.userRealm.getPath()).delete());
        io.realm.Realm.getInstance(BibleApplication.userRealm).close();
        // Copy works from the row's own reference, so it succeeds though the stored mark is gone.
        pick(marked, row, IdIds.copy);
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertTrue(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()).contains("1:14"));
    }

    @Test
    public void theMarkedAndNotesListsOpenAtTheVerseAsked() throws Exception {
        // Thirty verses of John 1, each coloured and noted, so both screens have 30 rows and can
        // scroll down to verse 20.
        for (int verse = 1; verse <= 30; verse++) {
            store.setUserFlag(43, 1, verse, 3, null);
            store.saveUserNote(43, 1, verse, "Note " + verse, "", null);
        }
        List<Integer> firstRows = new ArrayList<>();
        for (Class<? extends Activity> cls : List.of(DoctrHusband.class, MasterVexati.class)) {
            // The list loads after its first layout, as on a device: the stores are held until then.
            Activity screen;
            // The lock taken is the one on Realm's static STORES object; two rounds inside the
            // block let the screen reach its first layout while it is held.
            synchronized (ReflectionHelpers.<Object>getStaticField(io.realm.Realm.class, "STORES")) {
                screen = AppLauncher.start(cls, new Intent(context, cls).putExtra("Ver", 20)).visible().get();
                run(2);
            }
            // Once the lock is released, eight rounds let the load and the scroll to the requested
            // verse finish.
            run(8);
            ListView list = screen.findViewById(IdIds.verseList);
            assertEquals(30, refs(list).size());
            firstRows.add(list.getFirstVisiblePosition());
        }
        // Both screens open with position 20 at the top for the requested verse 20.
        assertEquals(List.of(20, 20), firstRows);
    }
}
