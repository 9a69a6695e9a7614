/*
 * Robolectric tests drive the chapter reader through the same clicks, long presses, menus and
 * dialogs a user would, then check both what the screen shows and what the store records. Each
 * test first calls install(), which resets the app's static state, runs the Bible import and
 * copies the book count into this test's preferences. Tests that need extra commentary or a
 * parallel translation write store files in the store's text format after that. openFromChapters
 * and start then open the reader the way the chapters grid does. The row, pick, item and tapLink
 * helpers find what is on screen, and run() lets worker threads and the main looper make progress
 * between steps.
 */
package contemporary.english.bible.playedsajzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.ads.AppUtils;
import app.ads2.AdConsentStore;
import app.ads2.IconLabel;
import app.ads2.VerseLinkMovementMethod;
import app.ads2.VerseStore;
import app.backup.FontSizeDialog;
import app.backup.VerseActionDialog;
import app.settings.SettingsFragment;

import com.facebook.FacebookActivity;
import com.skydoves.powermenu.CustomPowerMenu;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;
import contemporary.english.bible.R;
import contemporary.english.bible.activities.FavoritesActivity;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.database.RealmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import listeners.ImportListener;

import models.Annotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chapter reader as a user reaches it: the chapters screen opens it, and every job is driven by the clicks,
 * long presses, menus and dialogs the screen offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Prefix of the store files that writeExtras and writeParallel put in the files directory, for
     * example PKG + ".kjv.extras.realm".
     */
    static final String PKG = "contemporary.english.bible";
    /**
     * The Application of the running test; install copies the imported book count into its
     * preferences, and clip() reads its clipboard.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The one store instance shared by the import, the reader and the assertions that read user
     * entries back.
     */
    final VerseStore store = VerseStore.INSTANCE;

    /**
     * Each round gives real threads 40 ms of wall time and then moves the main looper 400 ms
     * forward, so run(3) advances the fake clock by 1.2 s.
     */
    static void run(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(40); // lets the screens' own threads run
            // Runs every main-thread task due within the next 400 ms, including delayed posts that
            // a plain idle() would leave waiting.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    // Installs the bundled Bible as the import screen does. The app's statics outlive each test's Application
    // in this JVM, so the flags of a finished import and the stores cached for an earlier test's files are cleared
    // first.
    void install() throws Exception {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(RealmManager.class, "realmCache")).clear();
        BibleApplication.databaseReady = false;
        BibleApplication.importRunning = false;
        ReflectionHelpers.setStaticField(AmazemeGenerat.class, "ttsRef", null); // an engine of an earlier test
        // Opens the stores again for this Application only after the cache above is emptied, so a
        // store cached for an earlier test's files directory is not handed back.
        RealmManager.INSTANCE.initRealms(app);
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local; onFinished sets its only element.
        boolean[] done = new boolean[1];
        store.startImport(new ImportListener() {
            @Override public void onProgress(int percentage, String message) {}
            @Override public void onError(String message) {}
            @Override public void onFinished() { done[0] = true; }
        });
        // Waits at most 600 rounds of 20 ms, about 12 s of real time, and idles the main looper
        // each round so the import's posted work can finish.
        for (int i = 0; i < 600 && !done[0]; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test here if onFinished was never called, instead of letting it fail later on
        // an empty Bible.
        assertTrue(done[0]);
        // VerseStore keeps, in a static, the preferences of the first Application of this JVM, and the import
        // writes the book count there: it is copied to this test's Application, as one process would have it.
        SharedPreferences importPrefs = ReflectionHelpers.getStaticField(VerseStore.class, "prefs");
        // Falls back to 0 if the import wrote no count; the commit is synchronous, so the reader
        // opened next already sees the value.
        AdConsentStore.INSTANCE.getPreferences(app).edit().putInt("bookTotal", importPrefs.getInt("bookTotal", 0)).commit();
    }

    // An extras store for John (book 43) in place of the bundled one: book intro, chapter 1 intro, a comment on 1:1
    // with a link to Psalm 23:4, and a label on 1:3 (the store's text format, stubs/io/realm/Realm.java, which reads
    // a replaced file again).
    void writeExtras() throws Exception {
        // The header line is padded with spaces to 511 characters and ended by a newline, so the
        // data always starts at character 512.
        StringBuilder s = new StringBuilder("realm-text 1");
        while (s.length() < 511) s.append(' ');
        s.append('\n');
        // A class line lists tab-separated fields: the class name, how many rows follow (each
        // count in this file matches the rows written under it) and then the column names.
        s.append("class\tWhoreEnteri\t3\tpartialitMarriage\tdamnatioChamber\tcommandmeAccepts\tnote\n");
        // Chapter 0, verse 0 holds the book intro and chapter 1, verse 0 the chapter intro;
        // aChapterShowsItsVersesIntrosAndComments expects both on verse 1's row.
        s.append("43\t0\t0\tThe Gospel of John.\n");
        s.append("43\t1\t0\tThe Word made flesh.\n");
        // The href is the address that tapLink returns; aLinkInACommentOpensTheVerseItNames
        // expects it to open Psalms 23 scrolled to verse 4.
        s.append("43\t1\t1\tSee <a href=\"B:19 23:4\">Psalm 23</a>.\n");
        s.append("class\tExtraEntry\t1\tpartialitMarriage\tdamnatioChamber\tcommandmeAccepts\ttext\n");
        // The label for John 1:3; the reader shows it in the row's source view.
        s.append("43\t1\t3\tCreation\n");
        // Overwrites any extras file with the same name, so only these rows exist for the test
        // that reads it.
        Files.write(new File(app.getFilesDir(), PKG + ".kjv.extras.realm").toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
    }

    // A second (parallel) translation, "base", with John 1:1-2 (the store's text format).
    void writeParallel() throws Exception {
        StringBuilder s = new StringBuilder("realm-text 1");
        while (s.length() < 511) s.append(' ');
        s.append('\n');
        // Two text columns; each row leaves the second one empty, which is why every row ends with
        // a tab.
        s.append("class\tVerseRow\t2\tpartialitMarriage\tdamnatioChamber\tcommandmeAccepts\tremembranZpxe\tjustifiedJourneyed\n");
        s.append("43\t1\t1\tIn the beginning the Word already existed.\t\n");
        s.append("43\t1\t2\tHe existed in the beginning with God.\t\n");
        // The file name sets the translation key "base"; theParallelTextShowsUnderEachVerse...
        // runs install again after writing it.
        Files.write(new File(app.getFilesDir(), PKG + ".base.realm").toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Opens the chapters screen of a book, taps a chapter cell and opens the reader it starts.
    AmazemeGenerat openFromChapters(int book, String name, int chapters, int chapter) throws Exception {
        // Carries the same extras the chapters screen gets from the rest of the app: book number,
        // display name, chapter count and the mode string.
        Intent intent = new Intent(app, VintagHelbah.class).putExtra("Book", book).putExtra("BookName", name)
                .putExtra("ChapQuant", chapters).putExtra("znarroZurisha", "Main");
        VintagHelbah grid = Robolectric.buildActivity(VintagHelbah.class, intent).setup().get();
        run(3);
        GridView cells = grid.findViewById(R.id.sadah);
        // Chapter N sits at grid position N - 1, so chapter 1 is at position 0; a fresh cell view
        // is built and clicked, since the grid may not have laid out children yet.
        View cell = cells.getAdapter().getView(chapter - 1, null, cells);
        // Position and id are passed as the same value, as the grid's adapter expects.
        cells.performItemClick(cell, chapter - 1, chapter - 1);
        // The intent the grid started is the only way the reader is reached, so opening it also
        // checks what the grid sends.
        return start(Shadows.shadowOf(grid).getNextStartedActivity());
    }

    AmazemeGenerat start(Intent next) throws Exception {
        // Fails early if the grid or a menu started any other screen.
        assertEquals(AmazemeGenerat.class.getName(), next.getComponent().getClassName());
        // visible() attaches the window, so the verse list lays out real child rows that row() and
        // the touch helpers can reach.
        ActivityController<AmazemeGenerat> reader = Robolectric.buildActivity(AmazemeGenerat.class, next).setup().visible();
        // Polls for up to 50 rounds (20 s of fake time) because the title is filled in together
        // with the verses, which load off the main thread.
        for (int i = 0; i < 50 && title(reader.get()).isEmpty(); i++) run(1); // the title is set with the verses
        run(3);
        return reader.get();
    }

    static String title(AmazemeGenerat reader) {
        return String.valueOf(((TextView) reader.findViewById(R.id.toolbarTitle)).getText());
    }

    // Waits until the reader shows the chapter given, as its worker thread loads it.
    static void waitForTitle(AmazemeGenerat reader, String expected) throws Exception {
        // Polls for up to 40 rounds, then runs two more so the list settles after the title
        // change; the final assertEquals gives a clear message on timeout.
        for (int i = 0; i < 40 && !title(reader).equals(expected); i++) run(1);
        run(2);
        assertEquals(expected, title(reader));
    }

    // The row of a verse: list position N holds verse N (the header takes position 0).
    static View row(AmazemeGenerat reader, int verse) throws Exception {
        ListView list = reader.findViewById(R.id.verseList);
        // Asks for list position `verse` to be scrolled to the top; near the end of a chapter the
        // list stops short, so the first visible position can be lower.
        list.setSelection(verse);
        run(1);
        // Turns the list position into a child index; for example verse 3 with first visible
        // position 3 gives child 0, and verse 51 with first visible 45 gives child 6.
        return list.getChildAt(verse - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    static int background(View row) {
        // Assumes the adapter always sets a plain color background; the mark tests compare these
        // colors.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    // Taps a verse row as a finger does; the reader opens its mark sheet (inflated in the background).
    static Dialog tapVerse(AmazemeGenerat reader, int verse) throws Exception {
        ListView list = reader.findViewById(R.id.verseList);
        View row = row(reader, verse);
        // Uses the adapter's own id for the position, as a real click would, so an id-based click
        // handler receives the right value.
        list.performItemClick(row, verse, list.getItemIdAtPosition(verse));
        run(2);
        // The mark sheet is inflated off the main thread, so the two rounds above are needed
        // before it becomes the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    // Picks an item of the context menu shown last (a long press, or the toolbar's More button).
    static void pick(int itemId) throws Exception {
        // Context menus show up here as an AlertDialog whose list adapter yields MenuItem objects;
        // items are matched by id, so reordering the menu does not break the tests.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                Shadows.shadowOf(dialog).clickOnItem(i);
                run(2);
                return;
            }
        }
        // An absent item fails the test right away, instead of clicking the wrong entry.
        fail("no menu item " + itemId);
    }

    /**
     * Unlike pick, this returns null when the item is missing, which lets a test check that an
     * entry is not offered at all.
     */
    static MenuItem item(int itemId) {
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) return (MenuItem) items.getItem(i);
        }
        return null;
    }

    // Long-presses a verse row: the list builds its context menu as on a device.
    static void longPress(AmazemeGenerat reader, int verse) throws Exception {
        ListView list = reader.findViewById(R.id.verseList);
        // showContextMenuForChild returns false when nothing built a menu for the row, so the
        // assertion catches a row without a context menu.
        assertTrue(list.showContextMenuForChild(row(reader, verse)));
        run(1);
    }

    // The toolbar's More button opens the options context menu.
    static void openOptions(AmazemeGenerat reader) throws Exception {
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(3).getActionView().performClick();
        run(1);
    }

    // Taps the first link of a comment as a finger does (text measured as on a device); returns its address.
    static String tapLink(TextView comment) {
        Spanned spanned = (Spanned) comment.getText();
        // Takes the first link span; a comment without a link throws here instead of tapping empty
        // text.
        URLSpan link = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
        // A point on the link, found as the movement method maps touches to text.
        Layout layout = comment.getLayout();
        // Starts at the left edge of the line that holds the link's first character.
        int line = layout.getLineForOffset(spanned.getSpanStart(link)), x = (int) layout.getLineLeft(line);
        while (layout.getOffsetForHorizontal(line, x) <= spanned.getSpanStart(link)) x++;
        // Layout coordinates do not include the view's padding, so it is added to get coordinates
        // inside the view.
        x += comment.getTotalPaddingLeft();
        // One pixel below the line top keeps the touch on the link's line and not on the line
        // above.
        float y = layout.getLineTop(line) + comment.getTotalPaddingTop() + 1;
        long now = SystemClock.uptimeMillis();
        comment.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A matching up event 50 ms after the down at the same point completes a short tap on the
        // link.
        comment.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Returns the span's own address; callers check where the reader went by waiting for its
        // title.
        return link.getURL();
    }

    String clip() {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Reads the first item of the primary clip, which the copy actions replace each time.
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void aChapterShowsItsVersesIntrosAndComments() throws Exception {
        install();
        writeExtras();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        assertEquals("John 1", title(reader));
        ListView list = reader.findViewById(R.id.verseList);
        // Position 0 is the header, a bare TextView that shows the chapter title.
        assertEquals("John 1", String.valueOf(((TextView) list.getAdapter().getView(0, null, list)).getText()));
        // John 1 has 51 verses, so the adapter reports 51 plus the header and the footer, 53 in
        // all.
        assertEquals(51 + 2, list.getAdapter().getCount()); // the verses, the header and the footer
        View first = row(reader, 1);
        assertEquals("1", text(first, R.id.count));
        assertEquals("In the beginning was the Word, and the Word was with God, and the Word was God.", text(first, R.id.heading));
        assertEquals("The Gospel of John.", text(first, R.id.link)); // book intro
        assertEquals(View.VISIBLE, first.findViewById(R.id.link).getVisibility());
        assertEquals("The Word made flesh.", text(first, R.id.note)); // chapter intro
        assertEquals("See Psalm 23.", text(first, R.id.date)); // comment
        assertEquals("Creation", text(row(reader, 3), R.id.source)); // label
        // Verse 2 has no comment in the extras, so its comment view is hidden rather than left
        // empty.
        assertEquals(View.GONE, row(reader, 2).findViewById(R.id.date).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so a touch lands on the link
    public void theBundledCommentaryShowsInTheReaderAndTheSettingsOfferIt() throws Exception {
        install(); // the first run's import, which installs the bundled commentary with the Bible
        AmazemeGenerat reader = openFromChapters(1, "Genesis", 50, 1);
        View first = row(reader, 1);
        assertTrue(text(first, R.id.link).startsWith("Genesis, the book of beginnings")); // book intro
        assertTrue(text(first, R.id.note).startsWith("God makes the heaven and the earth")); // chapter intro
        assertEquals("The Bible opens with God, the maker of all that is.", text(first, R.id.date)); // comment
        assertEquals("The Creation", text(first, R.id.source)); // label
        // A link in the middle of a long chapter lands on the verse it names.
        assertEquals("B:43 1:5", tapLink(row(reader, 3).findViewById(R.id.date)));
        waitForTitle(reader, "John 1");
        ListView list = reader.findViewById(R.id.verseList);
        // Position 5 is verse 5, because the header takes position 0; a top of 0 means that verse
        // sits exactly at the top edge.
        assertEquals(5, list.getFirstVisiblePosition());
        assertEquals(0, list.getChildAt(0).getTop());

        // The chapters screen's index task counted the commentary; the settings offer it beside "No comments".
        assertEquals("kjv;6@1", AdConsentStore.INSTANCE.getPreferences(app).getString("kenchanFulfill", null));
        // The settings screen reads that stored value to decide whether the commentary choice is
        // shown.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        run(2);
        ListPreference commentaries = ((SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).findPreference("pref_commentaries");
        assertTrue(commentaries.isVisible());
        // The entries compare as strings, with the built-in "No comments" entry first and the
        // bundled commentary's title second.
        assertEquals(Arrays.asList(app.getString(R.string.NoComments), "Study notes"),
                Arrays.asList(commentaries.getEntries()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void aVerseOpenedFromASearchIsScrolledToAndStandsOut() throws Exception {
        install();
        // Opens John 1:14 from the Application, as the search screen does, so the reader's intent
        // is read from the Application's shadow.
        AdConsentStore.INSTANCE.openVerse(app, "John", 1, 43, 14, 21, 0, "Search");
        AmazemeGenerat reader = start(Shadows.shadowOf((android.app.Application) app).getNextStartedActivity());
        ListView list = reader.findViewById(R.id.verseList);
        assertEquals(14, list.getFirstVisiblePosition());
        // The opened verse's row is child 0 and is drawn on textPrimary, while the next verse
        // keeps the normal background.
        assertEquals(reader.getColor(R.color.textPrimary), background(list.getChildAt(0)));
        assertEquals(reader.getColor(R.color.background), background(row(reader, 15)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so a touch lands on the link
    public void aLinkInACommentOpensTheVerseItNames() throws Exception {
        install();
        writeExtras();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        assertEquals("B:19 23:4", tapLink(row(reader, 1).findViewById(R.id.date)));
        waitForTitle(reader, "Psalms 23");
        ListView list = reader.findViewById(R.id.verseList);
        assertEquals(4, list.getFirstVisiblePosition()); // the verse the link names
        // Child 0 is Psalm 23:4, because the first visible position is 4.
        assertTrue(text(list.getChildAt(0), R.id.heading).startsWith("Yea, though I walk through the valley"));
    }

    @Test
    public void theButtonsTheFooterAndASwipeMoveBetweenChaptersAndBooks() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        // A swipe to the left over the verse text goes on to the next chapter.
        ListView list = reader.findViewById(R.id.verseList);
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 230 to x 20 within 50 ms and drifts only 5 px down, so the
        // gesture reads as a horizontal swipe to the left.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 230, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 302, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 60, 304, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 305, 0));
        waitForTitle(reader, "John 2");
        AdConsentStore prefsOwner = AdConsentStore.INSTANCE;
        // The chapter last read is stored as a string under "last" plus the book name, here
        // "lastJohn".
        assertEquals("2", prefsOwner.getPreferences(app).getString("lastJohn", ""));
        // The footer's previous button, then the top one across the book's start into the last chapter of Luke.
        list.setSelection(list.getCount() - 1);
        run(1);
        list.findViewById(R.id.footerPrev).performClick();
        waitForTitle(reader, "John 1");
        reader.findViewById(R.id.prevButton).performClick();
        // Going back from John 1 lands on the last chapter of the previous book, 24 of Luke, and
        // records book 42.
        waitForTitle(reader, "Luke 24");
        assertEquals(42, prefsOwner.getPreferences(app).getInt("lastBook", 0));
        assertEquals("24", prefsOwner.getPreferences(app).getString("lastLuke", ""));
        // The next button, across the book's end.
        reader.findViewById(R.id.nextButton).performClick();
        waitForTitle(reader, "John 1");
        assertEquals(43, prefsOwner.getPreferences(app).getInt("lastBook", 0));
        assertEquals("1", prefsOwner.getPreferences(app).getString("lastJohn", ""));
    }

    @Test
    public void theBibleEndsStopTheMoves() throws Exception {
        install();
        AmazemeGenerat first = openFromChapters(1, "Genesis", 50, 1);
        // Genesis 1 has no chapter before it, so only the next button is enabled; Revelation 22 is
        // the mirror case.
        assertFalse(first.findViewById(R.id.prevButton).isEnabled());
        assertTrue(first.findViewById(R.id.nextButton).isEnabled());
        AmazemeGenerat last = openFromChapters(66, "Revelation", 22, 22);
        assertTrue(last.findViewById(R.id.prevButton).isEnabled());
        assertFalse(last.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void theMarkSheetMarksFavouritesAndUnmarksAndTheMarksShowOnReopening() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        // The unmarked color is saved first so that unmarking can be checked against it later.
        int plain = background(row(reader, 3));
        Dialog sheet = tapVerse(reader, 3);
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.highlightColor3).performClick();
        run(2);
        AppUtils appUtils = AppUtils.INSTANCE;
        // The stored color is a key taken from this name; the third highlight button is expected
        // to store exactly that key.
        int flag = appUtils.getFeatureKey("dhousehBehind");
        assertEquals(flag, store.getUserEntry(43, 1, 3, null).getColor());
        // Maps the key back to its name and then to its display color, which the row background
        // must match.
        int marked = appUtils.getFeatureColor(app, appUtils.getFeatureName(flag));
        assertEquals(marked, background(row(reader, 3)));
        // Favourite through the sheet of another verse.
        tapVerse(reader, 4).findViewById(R.id.sheetFavorite).performClick();
        run(2);
        assertTrue(store.getUserEntry(43, 1, 4, null).isFavorite());
        // Favourite verses are drawn in italics.
        assertEquals(Typeface.ITALIC, ((TextView) row(reader, 4).findViewById(R.id.heading)).getTypeface().getStyle());

        // Reopened, the chapter shows both.
        reader.finish();
        AmazemeGenerat again = openFromChapters(43, "John", 21, 1);
        assertEquals(marked, background(row(again, 3)));
        assertEquals(Typeface.ITALIC, ((TextView) row(again, 4).findViewById(R.id.heading)).getTypeface().getStyle());
        // Tapping the marked verse unmarks it.
        tapVerse(again, 3);
        // The store is checked before running the looper; the row only repaints after the rounds
        // below.
        assertEquals(0, store.getUserEntry(43, 1, 3, null).getColor());
        run(2);
        assertEquals(plain, background(row(again, 3)));
    }

    @Test
    public void theSheetCopiesAndSharesAVerse() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        tapVerse(reader, 4).findViewById(R.id.sheetCopy).performClick();
        run(1);
        assertEquals("In him was life; and the life was the light of men.", clip());
        tapVerse(reader, 4).findViewById(R.id.sheetShareImage).performClick();
        run(1);
        // Sharing as an image hands the verse number and text to BurdensJudge.
        Intent image = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(BurdensJudge.class.getName(), image.getComponent().getClassName());
        assertEquals(4, image.getIntExtra("v_number", 0));
        assertEquals("In him was life; and the life was the light of men.", image.getStringExtra("v_text"));
        tapVerse(reader, 4).findViewById(R.id.sheetShare).performClick();
        run(1);
        // Plain sharing starts a chooser that wraps an ACTION_SEND intent carrying the reference
        // and the text.
        Intent chooser = Shadows.shadowOf(reader).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("John 1:4"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("In him was life"));
    }

    @Test
    public void theNoteDialogSavesEditsAndDeletesANote() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        tapVerse(reader, 14).findViewById(R.id.sheetNote).performClick();
        run(1);
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        // Reads the verse text from the dialog's root view, so the value shown in the dialog is
        // what gets checked.
        assertTrue(text(note.findViewById(R.id.verse_text).getRootView(), R.id.verse_text).startsWith("And the Word was made flesh"));
        ((EditText) note.findViewById(R.id.note_edit)).setText("Grace and truth");
        note.findViewById(R.id.btn_ok).performClick();
        run(3);
        assertEquals("Grace and truth", store.getUserEntry(43, 1, 14, null).getNote());
        // Saving a note also starts a fresh reader, checked by its class and its int extra.
        Intent back = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(AmazemeGenerat.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("znarroZurisha", 0));
        // A saved note is shown under its verse in the row's author view.
        assertEquals("Grace and truth", text(row(reader, 14), R.id.author)); // shown under the verse

        // Edit from the verse's context menu: the dialog shows the note; then delete it.
        longPress(reader, 14);
        // When the verse already has a note, the menu entry reads "edit note" instead of "add
        // note".
        assertEquals(reader.getString(R.string.editNote), String.valueOf(item(R.id.menuNote).getTitle()));
        pick(R.id.menuNote);
        note = ShadowDialog.getLatestDialog();
        assertEquals("Grace and truth", String.valueOf(((EditText) note.findViewById(R.id.note_edit)).getText()));
        ((EditText) note.findViewById(R.id.note_edit)).setText("Full of grace");
        note.findViewById(R.id.btn_ok).performClick();
        run(3);
        assertEquals("Full of grace", store.getUserEntry(43, 1, 14, null).getNote());
        longPress(reader, 14);
        pick(R.id.menuNote);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        run(3);
        Annotation entry = store.getUserEntry(43, 1, 14, null);
        // Deletion passes whether the entry is removed completely or kept with a null or empty
        // note.
        assertTrue(entry == null || entry.getNote() == null || entry.getNote().isEmpty());
    }

    @Test
    public void aNoteDialogSavesAndDeletesItsOwnVerseWhenAnotherOpensAfterIt() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        VerseActionDialog.INSTANCE.showVerseActions(reader, 43, 1, 14, "Vers");
        Dialog note = ShadowDialog.getLatestDialog();
        // A second call for Genesis 1:1 opens another dialog after the first, which is still kept
        // and used below.
        VerseActionDialog.INSTANCE.showVerseActions(reader, 1, 1, 1, "Vers");
        ((EditText) note.findViewById(R.id.note_edit)).setText("Grace and truth");
        note.findViewById(R.id.btn_ok).performClick();
        run(3);
        // Nothing may be written at book 1, chapter 1, verse 14, which would mix the first
        // dialog's chapter and verse with the second dialog's book.
        assertNull(store.getUserEntry(1, 1, 14, null));
        assertEquals("Grace and truth", store.getUserEntry(43, 1, 14, null).getNote());

        VerseActionDialog.INSTANCE.showVerseActions(reader, 43, 1, 14, "Vers");
        note = ShadowDialog.getLatestDialog();
        VerseActionDialog.INSTANCE.showVerseActions(reader, 1, 1, 1, "Vers");
        note.findViewById(R.id.btn_delete).performClick();
        run(3);
        Annotation entry = store.getUserEntry(43, 1, 14, null);
        assertTrue(entry == null || entry.getNote() == null || entry.getNote().isEmpty());
    }

    @Test
    public void theVerseContextMenuFavouritesMarksCopiesAndShares() throws Exception {
        install();
        writeExtras();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        longPress(reader, 5);
        pick(R.id.menuFavorite);
        assertTrue(store.getUserEntry(43, 1, 5, null).isFavorite());
        longPress(reader, 5);
        // The second long press shows the toggled title, so the menu is rebuilt from the store
        // each time it opens.
        assertEquals(reader.getString(R.string.removeFavorite), String.valueOf(item(R.id.menuFavorite).getTitle()));
        pick(R.id.menuFavorite);
        assertFalse(store.getUserEntry(43, 1, 5, null).isFavorite());

        longPress(reader, 5);
        pick(R.id.menuMark);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.highlightColor1).performClick();
        run(2);
        assertTrue(store.getUserEntry(43, 1, 5, null).getColor() != 0);
        longPress(reader, 5);
        // Once the verse is marked, the same item offers to unmark it, and picking it clears the
        // color right away.
        assertEquals(reader.getString(R.string.unmarkVerse), String.valueOf(item(R.id.menuMark).getTitle()));
        pick(R.id.menuMark);
        assertEquals(0, store.getUserEntry(43, 1, 5, null).getColor());

        longPress(reader, 5);
        pick(R.id.menuCopy);
        assertTrue(clip().contains("John 1:5"));
        assertTrue(clip().contains("And the light shineth in darkness"));
        longPress(reader, 1);
        pick(R.id.menuCopyCommentary);
        // Copying the commentary of verse 1 copies only the comment text from the extras file.
        assertEquals("See Psalm 23.", clip());
        longPress(reader, 5);
        pick(R.id.menuShare);
        Intent send = Shadows.shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("John 1:5"));
        // WhatsApp is offered only where it is installed.
        longPress(reader, 5);
        // No WhatsApp package is installed in this test, so item returns null.
        assertNull(item(R.id.menuWhatsapp));
        pick(R.id.menuFacebook); // Facebook's web share dialog, as on a phone without the Facebook app
        Intent facebook = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The quote is the reference, a space and the verse text in double quotes.
        assertEquals("John 1:5 \"And the light shineth in darkness; and the darkness comprehended it not.\"", facebook
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("quote"));
    }

    @Test
    public void unmarkClearsAMarkThatTheHighlightedListRemovedMeanwhile() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        longPress(reader, 5);
        pick(R.id.menuMark);
        ShadowDialog.getLatestDialog().findViewById(R.id.highlightColor1).performClick();
        run(2);
        // Writes to the store directly and not through the reader, so the screen still treats
        // verse 5 as marked.
        store.setUserFlag(43, 1, 5, 0, null); // the highlighted list's item removes the mark
        longPress(reader, 5);
        assertEquals(reader.getString(R.string.unmarkVerse), String.valueOf(item(R.id.menuMark).getTitle()));
        pick(R.id.menuMark);
        // Unmarking still ends with color 0 even though the mark was already cleared.
        assertEquals(0, store.getUserEntry(43, 1, 5, null).getColor());
    }

    @Test
    public void aTapBesideTheFooterButtonsLeavesTheChapterAsItIs() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        ListView list = reader.findViewById(R.id.verseList);
        // Count minus 2 is the last verse, because the footer takes the last position.
        list.setSelection(list.getCount() - 2); // the last verse, and the footer under it
        run(1);
        View footer = (View) list.findViewById(R.id.footerPrev).getParent();
        // The buttons' parent is a direct child of the list, so the touch below is dispatched to
        // the footer row itself.
        assertEquals(list, footer.getParent());
        // A finger on the footer's padding, beside its buttons.
        long t = SystemClock.uptimeMillis();
        // x 5 lies in the footer's padding, to the left of its buttons.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, footer.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, footer.getTop() + 5, 0));
        run(2);
        assertEquals("John 1", title(reader));
        // Both the title and the adapter count are unchanged, so the tap neither moved chapters
        // nor reloaded the list.
        assertEquals(51 + 2, list.getAdapter().getCount());
    }

    @Test
    public void theTitleOpensTheChapterPicker() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        reader.findViewById(R.id.toolbarTitle).performClick();
        run(1);
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.chapter_grid);
        // One cell for each of John's 21 chapters; position 4 is chapter 5.
        assertEquals(21, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        waitForTitle(reader, "John 5");
        assertEquals("5", AdConsentStore.INSTANCE.getPreferences(app).getString("lastJohn", ""));
    }

    @Test
    public void theTextSizeChosenIsTheSizeApplied() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        // Twice: the second choice must win over the first.
        for (int level : new int[] {9, 7}) {
            openOptions(reader);
            pick(R.id.menuTextSize);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((SeekBar) dialog.findViewById(R.id.font_seek_bar)).setProgress(level);
            dialog.findViewById(R.id.btn_ok).performClick();
            run(1);
            // The dialog's OK starts a new reader, which is opened in place of the old one.
            Intent restart = Shadows.shadowOf(reader).getNextStartedActivity();
            reader.finish(); // CLEAR_TOP replaces the reader with a new one
            reader = start(restart);
        }
        assertEquals(7, AdConsentStore.INSTANCE.getPreferences(app).getInt("fontLevel", 0));
        // The verse rows are drawn at that level's scale.
        float scale = row(reader, 1).getContext().getResources().getConfiguration().fontScale;
        // The scale must equal the one AdConsentStore gives for level 7, to three decimal places.
        assertEquals(AdConsentStore.INSTANCE.fontScaleFor(7), scale, 0.001);
    }

    @Test
    public void theTextSizeDialogOpenedThroughAWrapperRestartsTheReader() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        // The wrapped context is not itself the reader, yet OK must still reach the reader and
        // restart it.
        FontSizeDialog.INSTANCE.showFontSizeDialog(new ContextWrapper(reader), 1, 43, 1, 21, "John", 0, "AmazemeGenerat");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        run(1);
        assertEquals(AmazemeGenerat.class.getName(), Shadows.shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBottomMenuOffersThePickersAndTheToggles() throws Exception {
        install();
        writeExtras();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        reader.findViewById(R.id.scrollToggle).performClick();
        run(1);
        CustomPowerMenu menu = AmazemeGenerat.getBottomMenu(reader);
        assertTrue(menu.isShowing());
        // The bottom menu lists the chapter picker first and the text size second.
        assertEquals(reader.getString(R.string.chaptersLabel), ((IconLabel) menu.getItemList().get(0)).getLabel());
        assertEquals(reader.getString(R.string.textSizeLabel), ((IconLabel) menu.getItemList().get(1)).getLabel());
        // Numbers off.
        menu.getMenuListView().performItemClick(null, 4, 4);
        run(2);
        // Numbers are hidden with INVISIBLE, which keeps their space in the row.
        assertEquals(View.INVISIBLE, row(reader, 2).findViewById(R.id.count).getVisibility());
        assertFalse(AdConsentStore.INSTANCE.getPreferences(app).getBoolean("showNumbers", true));
        // Comments off.
        reader.findViewById(R.id.scrollToggle).performClick();
        run(1);
        menu = AmazemeGenerat.getBottomMenu(reader);
        menu.getMenuListView().performItemClick(null, 5, 5);
        run(2);
        assertEquals(View.GONE, row(reader, 1).findViewById(R.id.date).getVisibility());
        // The chapter picker.
        reader.findViewById(R.id.scrollToggle).performClick();
        run(1);
        AmazemeGenerat.getBottomMenu(reader).getMenuListView().performItemClick(null, 0, 0);
        run(1);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.chapter_grid));
    }

    @Test
    public void theParallelTextShowsUnderEachVerseAndTheBottomMenuHidesIt() throws Exception {
        install();
        writeParallel();
        // install runs again so that the store cache is emptied and the stores are reopened with
        // the new parallel file present.
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        View first = row(reader, 1);
        assertEquals("In the beginning the Word already existed.", text(first, R.id.extra));
        assertEquals(View.VISIBLE, first.findViewById(R.id.extra).getVisibility());
        reader.findViewById(R.id.scrollToggle).performClick();
        run(1);
        CustomPowerMenu menu = AmazemeGenerat.getBottomMenu(reader);
        // The item is found by its label and not by a fixed position, because how many items come
        // before it depends on the commentary.
        int hide = 0; // the bundled commentary's item comes first
        while (!reader.getString(R.string.hideParallel).equals(((IconLabel) menu.getItemList().get(hide)).getLabel())) hide++;
        menu.getMenuListView().performItemClick(null, hide, hide);
        run(2);
        assertEquals(View.GONE, row(reader, 1).findViewById(R.id.extra).getVisibility());
    }

    @Test
    public void searchInTheChapterHighlightsTheMatches() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        run(1);
        ((SearchView) search.getActionView()).setQuery("light", false);
        run(4);
        ListView list = reader.findViewById(R.id.verseList);
        // Only the verses that contain "light" are left, plus the header and the footer.
        assertEquals(5 + 2, list.getAdapter().getCount()); // John 1:4,5,7,8,9, the header and the footer
        TextView heading = list.getAdapter().getView(1, null, list).findViewById(R.id.heading);
        Spanned text = (Spanned) heading.getText();
        // Matches are marked with background color spans in the verse text.
        assertTrue(text.getSpans(0, text.length(), BackgroundColorSpan.class).length > 0);
    }

    @Test
    public void theOptionsMenuOpensTheOtherScreens() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        // Pairs each options menu id with the screen it must start, and checks the pairs one by
        // one through the real menu.
        Object[][] targets = {
            {R.id.menuHome, MainActivity.class}, {R.id.menuFavorite, FavoritesActivity.class},
            {R.id.menuNotes, MasterVexati.class}, {R.id.menuMark, DoctrHusband.class},
            {R.id.menuRandom, BurdensJudge.class}, {R.id.menuSettings, SettingsActivity.class},
            {R.id.menuRemoveAds, WheatPlainl.class}, {R.id.menuSearch, SearchActivity.class},
        };
        for (Object[] target : targets) {
            openOptions(reader);
            pick((Integer) target[0]);
            Intent next = Shadows.shadowOf(reader).getNextStartedActivity();
            assertEquals(((Class<?>) target[1]).getName(), next.getComponent().getClassName());
        }
        // The verse of the day, as the launcher stores it, opens as an image.
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(app);
        store.startDailyVerseUpdate(app, prefs);
        // Polls for up to 40 rounds until the daily verse entry exists; it is stored as
        // '|'-separated fields.
        for (int i = 0; i < 40 && prefs.getString("bnvkyCpvgi", "").isEmpty(); i++) run(1);
        String[] daily = prefs.getString("bnvkyCpvgi", "").split("\\|");
        openOptions(reader);
        pick(R.id.menuDaily);
        Intent image = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(BurdensJudge.class.getName(), image.getComponent().getClassName());
        // Only fields 3, 6 and 7 of the stored entry are checked, against the extras of the image
        // screen.
        assertEquals(daily[7], image.getStringExtra("v_text"));
        assertEquals(daily[6], image.getStringExtra("b_name"));
        assertEquals(Integer.parseInt(daily[3]), image.getIntExtra("v_number", 0));
        openOptions(reader);
        pick(R.id.menuChapters);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.chapter_grid));
        // The chapters item opens the picker dialog and starts no screen.
        assertNull(Shadows.shadowOf(reader).getNextStartedActivity());
    }
    // ShadowTextToSpeech with isSpeaking, as an engine reports it: something was spoken and not stopped since.
    @Implements(TextToSpeech.class)
    public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Reports true only while a text has been spoken and neither stop nor shutdown has
            // been called since.
            return getLastSpokenText() != null && !isStopped() && !isShutdown();
        }
    }

    // The engine the reader created last, once it has reported itself ready (or failed).
    static ShadowTextToSpeech engineReady(int status) throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech engine = Shadows.shadowOf(tts);
        // The test reports the engine's status itself through its init listener, then runs the
        // looper so the reader can act on it.
        engine.getOnInitListener().onInit(status);
        run(2);
        return engine;
    }

    static boolean tinted(AmazemeGenerat reader, int colorId) {
        ImageView button = reader.findViewById(R.id.speechButton);
        // PorterDuffColorFilter equality compares the color and the mode, so this checks the exact
        // tint on the button.
        return new PorterDuffColorFilter(reader.getColor(colorId), PorterDuff.Mode.SRC_ATOP).equals(button.getColorFilter());
    }

    @Test
    @Config(shadows = SpeakingTextToSpeech.class)
    public void theSpeechButtonReadsTheChapterAsTheSettingsSayAndStopsOnTheNextPress() throws Exception {
        install();
        writeExtras();
        // Sets Spanish, speed 15 and spoken comments; speed 15 is expected to become a rate of 150
        // in the engine's parameters.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_audio_lang", "es")
                .putInt("pref_audio_speed", 15).putBoolean("pref_audio_comments", true).commit();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        reader.findViewById(R.id.speechButton).performClick();
        ShadowTextToSpeech engine = engineReady(TextToSpeech.SUCCESS);
        assertEquals(new Locale("es"), engine.getCurrentLanguage());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt("rate"));
        List<String> spoken = engine.getSpokenTextList();
        // Reading order is the title, the book intro, the chapter intro, each verse in lower case
        // followed by its comment, and a verse's label before the verse it belongs to.
        assertEquals(Arrays.asList("John 1", "The Gospel of John.", "The Word made flesh.",
                "in the beginning was the word, and the word was with god, and the word was god.", "See Psalm 23.",
                "the same was in the beginning with god.", "Creation"), spoken.subList(0, 7));
        assertTrue(spoken.get(7).startsWith("all things were made by him"));
        // The button is tinted with the accent color while reading and goes back to textPrimary
        // after it stops.
        assertTrue(tinted(reader, R.color.accent));
        openOptions(reader);
        assertEquals(reader.getString(R.string.stopListening), String.valueOf(item(R.id.menuListen).getTitle()));
        ShadowDialog.getLatestDialog().dismiss();

        reader.findViewById(R.id.speechButton).performClick();
        run(1);
        // A second press stops the engine, and the options item changes back to "listen to
        // chapter".
        assertTrue(engine.isStopped());
        assertTrue(tinted(reader, R.color.textPrimary));
        openOptions(reader);
        assertEquals(reader.getString(R.string.listenChapter), String.valueOf(item(R.id.menuListen).getTitle()));
    }

    @Test
    public void atTheEndOfAChapterReadingGoesOnInTheNext() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(19, "Psalms", 150, 23);
        reader.findViewById(R.id.speechButton).performClick();
        ShadowTextToSpeech engine = engineReady(TextToSpeech.SUCCESS);
        assertEquals("Psalms 23", engine.getSpokenTextList().get(0));
        // The title plus the 6 verses of Psalm 23 are queued.
        assertEquals(1 + 6, engine.getSpokenTextList().size());
        // The engine reports the pauses done as well (the shadow reports only what was spoken).
        UtteranceProgressListener progress = engine.getUtteranceProgressListener();
        for (int i = 0; i < 40 && !title(reader).equals("Psalms 24"); i++) {
            // Reports the pause utterance as done again and again until the reader moves on to the
            // next chapter.
            progress.onDone("SilenceVerse");
            run(1);
        }
        waitForTitle(reader, "Psalms 24");
        assertEquals("Psalms 24", engine.getLastSpokenText());
    }

    @Test
    public void listenVerseReadsThatVerse() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        longPress(reader, 3);
        pick(R.id.menuListen);
        ShadowTextToSpeech engine = engineReady(TextToSpeech.SUCCESS);
        // The reference is spoken as book, chapter and verse with spaces, followed by that verse
        // alone in lower case.
        assertEquals(Arrays.asList("John 1 3", "all things were made by him; and without him was not any thing made that was made."),
                engine.getSpokenTextList());
    }

    @Test
    public void withoutAnEngineTheMessageShows() throws Exception {
        install();
        AmazemeGenerat reader = openFromChapters(43, "John", 21, 1);
        reader.findViewById(R.id.speechButton).performClick();
        engineReady(TextToSpeech.ERROR);
        // A failed init shows the first message of the ttsErrors array, and the button keeps its
        // untinted color.
        assertEquals(reader.getResources().getStringArray(R.array.ttsErrors)[0], ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(reader, R.color.textPrimary));
    }
}
