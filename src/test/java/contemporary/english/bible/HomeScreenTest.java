/*
 * Robolectric tests that drive the home screen (MainActivity, the book grid) and the chapters
 * screen (VintagHelbah) as a user would. Each test installs the Bible with AppLauncher, starts a
 * screen with its launch extras, runs the main looper with run(n), then taps grid cells, menu
 * items, dialog buttons or back, and checks the intents the screen started and the values it
 * stored. The static helpers lay views out at a fixed size so grids have child views to click,
 * take started intents one at a time, and build an options menu outside any action bar. State is
 * shared through the "chewedSpeec" preferences, the static BibleApplication.lastSearchQuery and
 * the process-wide night mode, which the night-mode tests set back to day.
 */
package contemporary.english.bible;

import static run.AppLauncher.installBible;
import static run.AppLauncher.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.IdIds;

import contemporary.english.bible.activities.FavoritesActivity;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.playedsajzf.AmazemeGenerat;
import contemporary.english.bible.playedsajzf.BurdensJudge;
import contemporary.english.bible.playedsajzf.DoctrHusband;
import contemporary.english.bible.playedsajzf.DungeWitness;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.playedsajzf.SettingsActivity;
import contemporary.english.bible.playedsajzf.VintagHelbah;
import contemporary.english.bible.playedsajzf.WheatPlainl;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;

import models.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import run.AppLauncher;

/** The home screen (book grid) and the chapters screen, used as the launcher opens them once the Bible is installed. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The application every screen here is started in; the preferences below are read from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences the screens read and write; tests seed keys here before opening a screen and
     * check others afterwards, e.g. lastTab, lastBook, numRun and modType.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);


    // MainActivity as the launcher opens it (source "judohkTimothe", a counted run), with its book grid filled.
    private MainActivity openHome(String source) throws InterruptedException {
        // AppLauncher.start returns a controller; get() gives the created activity.
        MainActivity home = (MainActivity) AppLauncher.start(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("znarroZurisha", source)).get();
        // The grid may have no adapter right after start, so up to 20 rounds of run(1) wait for
        // it; if it never arrives the method still returns and the caller's first adapter check
        // fails.
        GridView grid = home.findViewById(R.id.first_grid);
        for (int i = 0; i < 20 && grid.getAdapter() == null; i++) run(1);
        // Laid out here so that tap() finds child views on the first call.
        layout(grid);
        return home;
    }

    /**
     * Measures with EXACTLY specs, so the view takes 1080 x 4000 px whatever it asks for; a
     * GridView creates its child views only on layout, so without this getChildAt returns null.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // The tall area lets many rows be laid out at once, so positions further down the grid
        // also have a cell.
        view.layout(0, 0, 1080, 4000);
    }

    // A user's tap on the grid cell at this position.
    static void tap(GridView grid, int position) {
        // Laid out again because a tab switch or a new adapter drops the children of the last
        // layout.
        layout(grid);
        // Children are indexed from the first visible row: with first visible position 0, position
        // 3 is child 3.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // performItemClick calls the grid's item-click listener with this cell, position and id,
        // which is what a real tap on the cell reaches.
        grid.performItemClick(cell, position, grid.getAdapter().getItemId(position));
    }

    /**
     * Each call takes the oldest started intent not yet taken and returns null once none are left,
     * so every call consumes one intent.
     */
    static Intent next(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        // The message names the expected screen when nothing was started.
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        // Compares the component's class name; a link intent has no component, so tests check
        // those by their data string instead.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Takes every queued intent so that the next next() call sees only what is started after this
     * point, not what start-up opened.
     */
    static void clearStarted(Activity activity) {
        while (next(activity) != null) ;
    }

    private static String bookAt(GridView grid, int position) {
        // The grid adapters hold BookInfo items, whose names the tab checks compare.
        return ((BookInfo) grid.getAdapter().getItem(position)).getName();
    }

    // Runs each of the activity's options-menu items as a tap on it does.
    static Menu optionsMenu(Activity activity) {
        // A PopupMenu yields a Menu instance without an action bar; the activity's
        // onCreateOptionsMenu fills it, so findItem finds its items and tests hand them to
        // onOptionsItemSelected directly.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void swipe(View view, float fromX, float toX) {
        // The three events share downTime t so that they form one gesture.
        long t = SystemClock.uptimeMillis();
        // Down, a move at the midpoint and up, 20 ms apart; y drifts only 300 to 305, so the
        // gesture is mostly horizontal. From 100 to 900 the move lands at 500 and the whole swipe
        // covers 800 px in 40 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 302, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 305, 0));
    }

    @Test
    public void tabsSwipeAndTheRememberedTabAndBook() throws Exception {
        installBible(context);
        MainActivity home = openHome("judohkTimothe");
        GridView grid = home.findViewById(R.id.first_grid);
        // All 66 books before any tab is picked.
        assertEquals(66, grid.getAdapter().getCount());

        home.findViewById(R.id.sev_mm_tav).performClick();
        // run(3) lets the tab switch apply before the count is read.
        run(3);
        // The Old Testament tab: 39 books, indices 0 to 38, the last Malachi.
        assertEquals(39, grid.getAdapter().getCount());
        assertEquals("Malachi", bookAt(grid, 38));

        home.findViewById(R.id.key_tav).performClick();
        run(3);
        assertEquals(27, grid.getAdapter().getCount());
        assertEquals("Matthew", bookAt(grid, 0));

        // A swipe to the right goes on to the next tab (New -> Old), one to the left back (Old -> New).
        swipe(grid, 100, 900);
        run(3);
        assertEquals(39, grid.getAdapter().getCount());
        swipe(grid, 900, 100);
        run(3);
        assertEquals(27, grid.getAdapter().getCount());

        // The tapped tab and book are shown again on the next start, the book highlighted.
        tap(grid, 3); // John
        // John is position 3 on the New Testament tab (Matthew 0, Mark 1, Luke 2), so its book
        // number is 39 + 4 = 43.
        assertEquals("jdoorkeMerari", prefs.getString("lastTab", ""));
        assertEquals(43, prefs.getInt("lastBook", 0));
        // Reopened with the source "wshookHizvd" to check what a later start shows.
        MainActivity again = openHome("wshookHizvd");
        GridView grid2 = again.findViewById(R.id.first_grid);
        assertEquals(27, grid2.getAdapter().getCount());
        // The highlighted id is the remembered book number, 43.
        assertEquals(43, ((adapters.HighlightAdapter) grid2.getAdapter()).selectedId);
    }

    @Test
    public void aBookOpensItsChaptersAndTheSearchBoxOpensSearch() throws Exception {
        installBible(context);
        // The past queries stored under dpeacoEijga fill the search box's suggestions.
        prefs.edit().putStringSet("dpeacoEijga", new LinkedHashSet<>(Arrays.asList("grace", "light"))).commit();
        MainActivity home = openHome("judohkTimothe");
        GridView grid = home.findViewById(R.id.first_grid);
        clearStarted(home);
        ListAdapter suggestions = home.searchInput.getAdapter();
        assertEquals(2, suggestions.getCount());
        // The order of the stored set is not relied on, so the index of "light" is looked up
        // rather than assumed.
        int light = "light".equals(suggestions.getItem(0)) ? 0 : 1;
        assertEquals("light", suggestions.getItem(light));
        AdapterView.OnItemClickListener onSuggestion = home.searchInput.getOnItemClickListener();
        // The listener takes an AdapterView to read the item from; no drop-down is shown in this
        // test, so a ListView over the same adapter is passed to it.
        android.widget.ListView dropDown = new android.widget.ListView(home);
        dropDown.setAdapter(suggestions);
        onSuggestion.onItemClick(dropDown, null, light, light);
        assertOpens(SearchActivity.class, next(home));
        assertEquals("light", BibleApplication.lastSearchQuery);

        tap(grid, 1);
        Intent chapters = next(home);
        assertOpens(VintagHelbah.class, chapters);
        // Position 1 on the all-books grid is Exodus: book 2, 40 chapters, launch source "Main".
        assertEquals(2, chapters.getIntExtra("Book", 0));
        assertEquals("Exodus", chapters.getStringExtra("BookName"));
        assertEquals(40, chapters.getIntExtra("ChapQuant", 0));
        assertEquals("Main", chapters.getStringExtra("znarroZurisha"));

        // On the New Testament tab the book number goes on after the Old Testament's 39.
        home.findViewById(R.id.key_tav).performClick();
        run(3);
        tap(grid, 0);
        Intent matthew = next(home);
        // Matthew, position 0 on the New Testament tab, is book 39 + 1 = 40, with 28 chapters.
        assertEquals(40, matthew.getIntExtra("Book", 0));
        assertEquals(28, matthew.getIntExtra("ChapQuant", 0));

        // The keyboard's search action, the search icon and a past query each open search with the query.
        home.searchInput.setText("  love ");
        home.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertOpens(SearchActivity.class, next(home));
        // The query is trimmed: "  love " becomes "love".
        assertEquals("love", BibleApplication.lastSearchQuery);
        home.searchInput.setText("peace");
        home.findViewById(R.id.img_search).performClick();
        assertOpens(SearchActivity.class, next(home));
        assertEquals("peace", BibleApplication.lastSearchQuery);
        // An empty box opens search all the same, with no query.
        home.searchInput.setText("");
        home.findViewById(R.id.img_search).performClick();
        assertOpens(SearchActivity.class, next(home));
        assertEquals("", BibleApplication.lastSearchQuery);
    }

    @Test
    public void eachMenuItemAndThePendingScreen() throws Exception {
        installBible(context);
        // Both set to 1 before the screen opens; the table below expects the store and video items
        // each to open DungeWitness.
        prefs.edit().putInt("store", 1).putInt("video", 1).commit();
        MainActivity home = openHome("judohkTimothe");
        clearStarted(home);
        Menu menu = optionsMenu(home);

        // Pairs of menu item id and the screen it must open; each item is selected in turn and
        // exactly one started intent is taken per item.
        Object[][] screens = {
                {R.id.menu_favorites, FavoritesActivity.class}, {R.id.menu_notes, MasterVexati.class},
                {R.id.menu_marked, DoctrHusband.class}, {R.id.search_listing, SearchActivity.class},
                {R.id.menu_random, BurdensJudge.class}, {R.id.menu_setting, SettingsActivity.class},
                {R.id.dis_ads, WheatPlainl.class}, {R.id.menu_store, DungeWitness.class}, {R.id.menu_video, DungeWitness.class}};
        for (Object[] screen : screens) {
            home.onOptionsItemSelected(menu.findItem((Integer) screen[0]));
            assertOpens((Class<?>) screen[1], next(home));
        }
        // Without a stored verse of the day, the daily item shows a random verse.
        home.onOptionsItemSelected(menu.findItem(R.id.menu_daily));
        // With no bnvkyCpvgi stored, the intent carries the source "Random".
        assertEquals("Random", next(home).getStringExtra("znarroZurisha"));

        home.onOptionsItemSelected(menu.findItem(R.id.menu_rate));
        // The rate item opens a store link ending in this package's details id.
        assertTrue(next(home).getDataString().endsWith("details?id=contemporary.english.bible"));
        home.onOptionsItemSelected(menu.findItem(R.id.menu_apps));
        assertEquals(context.getString(R.string.more_apps), next(home).getDataString());
        home.onOptionsItemSelected(menu.findItem(R.id.menu_feedback));
        // Feedback and share start an intent that carries the real one under EXTRA_INTENT, as a
        // chooser does.
        Intent email = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(context.getString(R.string.feedback_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        home.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        Intent share = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=contemporary.english.bible"));

        // Night mode flips the stored theme (and back, so that later tests start in day mode).
        home.onOptionsItemSelected(menu.findItem(R.id.menu_theme));
        // The toggle stores modType 2 and sets the night mode, which is process-wide.
        assertEquals(2, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        run(1);
        // Set back to day so later tests do not start in night mode; run(1) on each side lets the
        // screen react.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        run(1);

        // A screen named by the launch opens with its extras: the stored verse of the day.
        prefs.edit().putString("bnvkyCpvgi", "2|19|23|1|5|150|Psalms|The LORD is my shepherd; I shall not want.|1")
                .putString("brukShaara", "Daily").commit();
        // The stored verse "2|19|23|1|5|150|Psalms|...|1" and the source "Daily" under brukShaara
        // are both in place before the next screen opens, which reads them on start.
        clearStarted(home);
        MainActivity pending = openHome("judohkTimothe");
        // run(2) lets the screen open the pending verse after it starts.
        run(2);
        Intent daily = next(pending);
        // Started intents are counted app-wide: a page or store link that a timer of the screens opened is passed over.
        while (daily != null && daily.getComponent() == null) daily = next(pending);
        assertOpens(BurdensJudge.class, daily);
        assertEquals("Daily", daily.getStringExtra("znarroZurisha"));
        // Traced through the asserts: field 2 (19) gives b_id, field 3 (23) c_number, field 4 (1)
        // v_number, field 6 (150) ChapQuant, field 7 (Psalms) b_name and field 5 (5) imgBg.
        assertEquals(19, daily.getIntExtra("b_id", 0));
        assertEquals(23, daily.getIntExtra("c_number", 0));
        assertEquals(1, daily.getIntExtra("v_number", 0));
        assertEquals(150, daily.getIntExtra("ChapQuant", 0));
        assertEquals("Psalms", daily.getStringExtra("b_name"));
        assertEquals(5, daily.getIntExtra("imgBg", 0));
        // brukShaara is emptied once used, so the pending screen opens only on this start.
        assertEquals("", prefs.getString("brukShaara", "?"));
        // The menu's daily item opens the same verse.
        pending.onOptionsItemSelected(optionsMenu(pending).findItem(R.id.menu_daily));
        // c_number 23 again, the stored verse rather than a random one.
        assertEquals(23, next(pending).getIntExtra("c_number", 0));
    }

    @Test
    public void backShowsTheExitDialog() throws Exception {
        installBible(context);
        MainActivity home = openHome("judohkTimothe");
        clearStarted(home);

        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // No keeps the screen open.
        exit.findViewById(R.id.no_button).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.getOnBackPressedDispatcher().onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        // The close icon also only dismisses the dialog.
        exit.findViewById(R.id.close_exit).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.getOnBackPressedDispatcher().onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        // More apps opens the developer page link and finishes the screen.
        exit.findViewById(R.id.moreApps).performClick();
        assertEquals(context.getString(R.string.more_apps), next(home).getDataString());
        assertTrue(home.isFinishing());

        // A second home screen is opened because the first is finishing.
        MainActivity second = openHome("wshookHizvd");
        second.getOnBackPressedDispatcher().onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        // Yes dismisses the dialog and finishes the screen.
        exit.findViewById(R.id.yes_button).performClick();
        assertFalse(exit.isShowing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void countedRunsAskForNotificationsAndShowTheRatePrompt() throws Exception {
        installBible(context);
        // Android 13+: the first counted run asks for the notification permission.
        MainActivity home = openHome("judohkTimothe");
        // run(5) gives the delayed permission request time to be made.
        run(5);
        // A start with the source "judohkTimothe" counts one run.
        assertEquals(1, prefs.getInt("numRun", 0));
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
        assertNotNull(request);
        // The request asks for POST_NOTIFICATIONS first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A refusal is counted.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        run(1);
        assertEquals(1, prefs.getInt("sekuboForest", 0));
        assertTrue(prefs.getInt("ieshbaaGenera", 0) >= 1);

        // A start that is not a counted run (e.g. back from another screen) counts nothing.
        openHome("wshookHizvd");
        // A start with the source "wshookHizvd" leaves numRun at 1.
        assertEquals(1, prefs.getInt("numRun", 0));

        // The third counted run shows the rate prompt.
        openHome("judohkTimothe");
        // The second counted run shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity third = openHome("judohkTimothe");
        // The third counted run brings numRun to 3 and the rate dialog with its yes button.
        assertEquals(3, prefs.getInt("numRun", 0));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(IdIds.btn_yes));
        // Once asked often enough, no more requests are made.
        prefs.edit().putInt("ieshbaaGenera", 3).commit();
        Shadows.shadowOf(third).getLastRequestedPermission();
        MainActivity fourth = openHome("judohkTimothe");
        run(5);
        // The fourth counted run makes no permission request, even after run(5).
        assertNull(Shadows.shadowOf(fourth).getLastRequestedPermission());
    }

    @Test
    public void chaptersGridPickerSearchMenuAndBack() throws Exception {
        installBible(context);
        // lastExodus "3" is the last chapter read; lastBook 2 is Exodus; "faith" is the only past
        // query.
        prefs.edit().putString("lastExodus", "3").putInt("lastBook", 2)
                .putStringSet("dpeacoEijga", new LinkedHashSet<>(Arrays.asList("faith"))).commit();
        // As the home screen opens it for Exodus.
        VintagHelbah chapters = (VintagHelbah) AppLauncher.start(VintagHelbah.class, new Intent(context, VintagHelbah.class)
                .putExtra("Book", 2).putExtra("BookName", "Exodus").putExtra("znarroZurisha", "Main").putExtra("ChapQuant", 40)).get();
        run(3);
        GridView grid = chapters.findViewById(R.id.sadah);
        layout(grid);
        assertEquals(40, grid.getAdapter().getCount());
        // Items are chapter numbers starting at 1.
        assertEquals(1, grid.getAdapter().getItem(0));
        // Chapter 3 sits at position 2, so it is the checked cell.
        assertEquals(2, grid.getCheckedItemPosition()); // chapter 3, the last read
        clearStarted(chapters);
        // Position 4 is chapter 5: the reader opens with Chap 5 and lastExodus becomes "5".
        tap(grid, 4);
        Intent reader = next(chapters);
        assertOpens(AmazemeGenerat.class, reader);
        assertEquals(2, reader.getIntExtra("Book", 0));
        assertEquals(5, reader.getIntExtra("Chap", 0));
        assertEquals(40, reader.getIntExtra("ChapQuant", 0));
        assertEquals("5", prefs.getString("lastExodus", ""));

        // The title opens the book picker with the current book checked; a pick switches the grid.
        chapters.findViewById(R.id.haelyinValt).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        GridView books = picker.findViewById(IdIds.book_grid);
        layout(books);
        assertEquals(66, books.getAdapter().getCount());
        // Exodus, book 2, sits at position 1 and is checked.
        assertEquals(1, books.getCheckedItemPosition());
        // Position 18 is Psalms, book 19, with 150 chapters; the pick closes the picker, retitles
        // the screen and stores lastBook 19.
        tap(books, 18);
        assertFalse(picker.isShowing());
        assertEquals("Psalms", ((TextView) chapters.findViewById(R.id.haelyinValt)).getText().toString());
        assertEquals(150, grid.getAdapter().getCount());
        assertEquals(19, prefs.getInt("lastBook", 0));

        // The search box and a past query open search.
        android.widget.ListView dropDown = new android.widget.ListView(chapters);
        dropDown.setAdapter(chapters.searchInput.getAdapter());
        // Position 0 is "faith", the single stored query.
        chapters.searchInput.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        assertOpens(SearchActivity.class, next(chapters));
        assertEquals("faith", BibleApplication.lastSearchQuery);
        chapters.searchInput.setText("mercy");
        chapters.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertOpens(SearchActivity.class, next(chapters));
        assertEquals("mercy", BibleApplication.lastSearchQuery);
        chapters.findViewById(R.id.search_jot).performClick();
        assertOpens(SearchActivity.class, next(chapters));

        // Each menu item does what the home screen's does.
        Menu menu = optionsMenu(chapters);
        // The chapters screen's own menu ids, each paired with the same screen the home screen's
        // item opens, with the home item first.
        Object[][] screens = {
                {R.id.haidez, MainActivity.class}, {R.id.godeniAdopt, FavoritesActivity.class},
                {R.id.lesdamDon, MasterVexati.class}, {R.id.hemogusBul, DoctrHusband.class},
                {R.id.betBul, SearchActivity.class}, {R.id.dhygs2, BurdensJudge.class},
                {R.id.swrdAdopt, SettingsActivity.class}, {R.id.myBul, WheatPlainl.class},
                {R.id.terlech, DungeWitness.class}, {R.id.soybtaChairs, DungeWitness.class}};
        for (Object[] screen : screens) {
            chapters.onOptionsItemSelected(menu.findItem((Integer) screen[0]));
            assertOpens((Class<?>) screen[1], next(chapters));
        }
        chapters.onOptionsItemSelected(menu.findItem(R.id.behBul));
        assertTrue(next(chapters).getDataString().endsWith("details?id=contemporary.english.bible"));
        chapters.onOptionsItemSelected(menu.findItem(R.id.gurdh1));
        assertEquals(context.getString(R.string.more_apps), next(chapters).getDataString());
        chapters.onOptionsItemSelected(menu.findItem(R.id.kaenAdopt));
        assertEquals(Intent.ACTION_SEND, ((Intent) next(chapters).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        chapters.onOptionsItemSelected(menu.findItem(R.id.bulZurtime));
        assertTrue(((Intent) next(chapters).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("contemporary.english.bible"));
        // A stored verse is seeded so the daily item opens it rather than a random one.
        prefs.edit().putString("bnvkyCpvgi", "2|19|23|1|5|150|Psalms|The LORD is my shepherd; I shall not want.|1").commit();
        chapters.onOptionsItemSelected(menu.findItem(R.id.addreAdopt));
        Intent daily = next(chapters);
        assertOpens(BurdensJudge.class, daily);
        assertEquals(19, daily.getIntExtra("b_id", 0));
        assertEquals("Psalms", daily.getStringExtra("b_name"));
        // Back closes the screen; opened from a reminder, it goes to the home screen instead.
        chapters.getOnBackPressedDispatcher().onBackPressed();
        // Opened with the source "Main", back finishes the screen.
        assertTrue(chapters.isFinishing());
        VintagHelbah fromReminder = (VintagHelbah) AppLauncher.start(VintagHelbah.class, new Intent(context, VintagHelbah.class)
                .putExtra("Book", 19).putExtra("BookName", "Psalms").putExtra("znarroZurisha", "Remember")).get();
        run(2);
        // No ChapQuant extra is given, yet the grid still has Psalms' 150 chapters.
        assertEquals(150, ((GridView) fromReminder.findViewById(R.id.sadah)).getAdapter().getCount()); // no chapter count given
        clearStarted(fromReminder);
        fromReminder.getOnBackPressedDispatcher().onBackPressed();
        // With the source "Remember", back starts the home screen and hands the source on.
        Intent home = next(fromReminder);
        assertOpens(MainActivity.class, home);
        assertEquals("Remember", home.getStringExtra("znarroZurisha"));
        // Night mode flips the stored theme.
        fromReminder.onOptionsItemSelected(optionsMenu(fromReminder).findItem(R.id.altasBul));
        // As on the home screen, the toggle stores modType 2; night mode is set back to day
        // afterwards.
        assertEquals(2, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        run(1);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        run(1);
    }

    @Test
    public void theChaptersScreenStartedWithoutExtrasResumesWithoutCrashing() throws Exception {
        installBible(context);
        // Only lastBook 2 is stored, and the intent carries no extras at all.
        prefs.edit().putInt("lastBook", 2).commit();
        org.robolectric.android.controller.ActivityController<? extends Activity> chapters =
                AppLauncher.start(VintagHelbah.class, new Intent(context, VintagHelbah.class));
        run(2);
        // A pause and resume with the missing extras must leave the screen open rather than
        // finishing or throwing.
        chapters.pause().resume();
        run(1);
        assertFalse(chapters.get().isFinishing());
    }
}
