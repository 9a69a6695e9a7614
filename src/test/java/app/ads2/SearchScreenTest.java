/*
 * Drives the search screen under Robolectric the way a user does, then checks its result list,
 * status line, query suggestions, paging, worker threads and the screens it opens. Before each
 * test, install() resets the application's static flags, opens the stores and runs the import to
 * completion, then deletes the user store. The helpers work in a fixed order: start an activity
 * from an intent and let queued work settle, type a query and press start, lay out the result list
 * so its rows exist, and read the status line. ListScreensTest supplies the looper runs and the
 * row readers that every test shares.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import adapters.ItemAdapter;

import app.IdIds;
import app.StringResIds;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.database.RealmManager;
import contemporary.english.bible.playedsajzf.AmazemeGenerat;
import contemporary.english.bible.playedsajzf.DoctrHusband;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.playedsajzf.SettingsActivity;
import contemporary.english.bible.playedsajzf.VintagHelbah;

import java.util.ArrayList;
import java.util.List;

import models.Verse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import run.AppLauncher;

/** The search screen over the installed Bible, reached as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    /**
     * The Robolectric application, used to build intents, read string resources and open shared
     * preferences in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void install() throws Exception {
        // Each test installs the Bible anew and starts with no marks; statics outlive a test.
        BibleApplication.databaseReady = false;
        BibleApplication.importRunning = false;
        BibleApplication.lastSearchQuery = null; // the last query and the mode, as in a new process
        BibleApplication.searchMode = null;
        // The stores are set up before the import runs, and the import must report finished,
        // otherwise the test stops here before any screen opens.
        RealmManager.INSTANCE.initRealms(context);
        assertTrue(ImportRun.start().finished);
        // Removing the user store's files leaves the Bible text from the import in place while
        // dropping whatever the user store held before.
        io.realm.Realm.deleteRealm(BibleApplication.userRealm);
    }

    /**
     * The activity class is looked up by the intent's component name, so an intent the app itself
     * produced, such as the one the chapters screen fires, starts the same way as one built here.
     * The activity is made visible, then queued main-thread work is run so its loading has posted
     * before the caller reads the screen.
     */
    private Activity start(Intent intent) throws Exception {
        Activity activity = AppLauncher.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).visible().get();
        ListScreensTest.run(8);
        return activity;
    }

    private Activity openSearch() throws Exception {
        return start(new Intent(context, SearchActivity.class));
    }

    /**
     * Sets the query and presses start as a user would, then runs queued work so the results are
     * posted before the caller reads them. The caller must pass a search activity, since the ids
     * are looked up on it.
     */
    private static void search(Activity search, String query) throws Exception {
        ((AutoCompleteTextView) search.findViewById(IdIds.searchQueryInput)).setText(query);
        search.findViewById(IdIds.searchStartButton).performClick();
        ListScreensTest.run(8);
    }

    private static ListView results(Activity search) {
        ListView list = search.findViewById(IdIds.searchResultList);
        // Measuring at exactly 720 px wide and at most 8000 px tall, then laying out at that size,
        // makes the ListView create its row views, so row counts and first-row reads have children
        // to inspect.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 8000);
        return list;
    }

    private static String status(Activity search) {
        // String.valueOf turns the CharSequence into a plain String, so contains() and
        // assertEquals compare text rather than span objects.
        return String.valueOf(((TextView) search.findViewById(IdIds.searchStatusText)).getText());
    }

    @Test
    public void aQueryFromTheChaptersScreenRunsOnOpen() throws Exception {
        Activity chapters = start(new Intent(context, VintagHelbah.class).putExtra("Book", 1).putExtra("BookName", "Genesis")
                .putExtra("znarroZurisha", "Main").putExtra("ChapQuant", 50));
        ((AutoCompleteTextView) chapters.findViewById(contemporary.english.bible.R.id.poeti)).setText("shepherd");
        // Under Robolectric the button's click only records the intent, so the test takes the next
        // started intent and starts it itself.
        chapters.findViewById(contemporary.english.bible.R.id.search_jot).performClick();
        Intent next = Shadows.shadowOf(chapters).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        Activity search = start(next);
        // Refs read as book:chapter:verse, so "19:23:1" is book 19, chapter 23, verse 1, the same
        // verse the reader extras carry in the tapping test. The query field must also show the
        // query that came in the intent.
        assertEquals(List.of("19:23:1"), ListScreensTest.refs(results(search)));
        assertEquals("shepherd", String.valueOf(((TextView) search.findViewById(IdIds.searchQueryInput)).getText()));
    }

    @Test
    public void aTypedQueryListsEveryVerseHoldingItHighlightedWithTheCount() throws Exception {
        Activity search = openSearch();
        search(search, "light");
        ListView list = results(search);
        List<String> refs = ListScreensTest.refs(list);
        // Genesis 1 holds "light" (or lights) in 8 verses, John 1 in 6.
        assertEquals(14, refs.size());
        assertTrue(refs.contains("1:1:3") && refs.contains("43:1:9"));
        // The status string is passed as the assertion message, so a failure prints it. It must
        // name the shown range 1-14 and the total of 14.
        assertTrue(status(search), status(search).contains("1-14") && status(search).contains("14"));
        // The first row's holder is stored as the row view's tag. Its title text is a Spanned with
        // colour spans over the matches, and the first span must cover exactly "light". Case is
        // ignored, so "Light" at the start of a sentence also passes.
        ItemAdapter.ItemViewHolder row = (ItemAdapter.ItemViewHolder) ListScreensTest.firstRow(list).getTag();
        Spanned text = (Spanned) row.titleView.getText();
        ForegroundColorSpan[] marks = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertTrue(marks.length > 0);
        assertEquals("light", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString().toLowerCase());

        // Word mode keeps only whole words: "lights" and "lighteth" alone no longer match.
        search.findViewById(IdIds.wordRadio).performClick();
        // Clicking the radio button alone must rerun the search, with no new press on start,
        // before the refs are read again.
        ListScreensTest.run(8);
        refs = ListScreensTest.refs(results(search));
        assertFalse(refs.contains("1:1:14"));
        assertTrue(refs.contains("1:1:16"));
    }

    /**
     * 106 matches at 50 a page gives the pages 1-50, 51-100 and 101-106, and the last page holds
     * 106 - 100 = 6 rows. On the last page Next is disabled, and Prev steps back one page to
     * 51-100.
     */
    @Test
    public void manyMatchesArePagedFiftyAtATime() throws Exception {
        Activity search = openSearch();
        search(search, "the"); // 106 of the bundled verses hold it
        assertEquals(50, ListScreensTest.refs(results(search)).size());
        assertTrue(status(search), status(search).contains("1-50 de 106"));
        List<String> first = ListScreensTest.refs(results(search));
        search.findViewById(IdIds.searchNextButton).performClick();
        ListScreensTest.run(8);
        assertTrue(status(search), status(search).contains("51-100 de 106"));
        // The first ref of page one must be gone from page two, so Next replaces the rows rather
        // than appending to them.
        assertFalse(ListScreensTest.refs(results(search)).contains(first.get(0)));
        search.findViewById(IdIds.searchNextButton).performClick();
        ListScreensTest.run(8);
        assertTrue(status(search), status(search).contains("101-106 de 106"));
        assertEquals(6, ListScreensTest.refs(results(search)).size());
        assertFalse(search.findViewById(IdIds.searchNextButton).isEnabled());
        search.findViewById(IdIds.searchPrevButton).performClick();
        ListScreensTest.run(8);
        assertTrue(status(search), status(search).contains("51-100 de 106"));
    }

    @Test
    public void pastQueriesAreOfferedAndTheSettingsClearThem() throws Exception {
        Activity search = openSearch();
        search(search, "shepherd");
        // The query field's adapter holds the past queries. After a single search it offers
        // exactly that one query.
        ListAdapter offered = ((AutoCompleteTextView) search.findViewById(IdIds.searchQueryInput)).getAdapter();
        assertEquals(1, offered.getCount());
        assertEquals("shepherd", offered.getItem(0));
        // A second visit offers it too.
        search = openSearch();
        assertEquals("shepherd", ((AutoCompleteTextView) search.findViewById(IdIds.searchQueryInput)).getAdapter().getItem(0));

        Activity settings = start(new Intent(context, SettingsActivity.class));
        androidx.preference.PreferenceFragmentCompat fragment = (androidx.preference.PreferenceFragmentCompat)
                ((androidx.fragment.app.FragmentActivity) settings).getSupportFragmentManager().getFragments().get(0);
        // The settings screen's first fragment is the preference fragment. Clicking
        // pref_delete_history must leave no string set under "dpeacoEijga" in the "chewedSpeec"
        // preferences (mode 0 is MODE_PRIVATE) and must show the history_deleted text.
        fragment.findPreference("pref_delete_history").performClick();
        ListScreensTest.run(2);
        assertTrue(context.getSharedPreferences("chewedSpeec", 0).getStringSet("dpeacoEijga", null) == null);
        assertTrue(ListScreensTest.shows(settings, context.getText(contemporary.english.bible.R.string.history_deleted)));
    }

    @Test
    public void tappingAResultOpensTheReaderAtThatVerse() throws Exception {
        Activity search = openSearch();
        search(search, "shepherd");
        ListScreensTest.firstRow(results(search)).performClick();
        // A tap on the first "shepherd" row must start AmazemeGenerat with that verse as book 19,
        // chapter 23, verse 1, and with 150 under ChapQuant.
        Intent reader = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(AmazemeGenerat.class.getName(), reader.getComponent().getClassName());
        assertEquals(19, reader.getIntExtra("Book", 0));
        assertEquals(23, reader.getIntExtra("Chap", 0));
        assertEquals(1, reader.getIntExtra("Ver", 0));
        assertEquals(150, reader.getIntExtra("ChapQuant", 0));
    }

    // The search screen's worker threads that are alive.
    private static java.util.Set<Thread> searchWorkers() {
        java.util.Set<Thread> workers = new java.util.HashSet<>();
        // Thread.getAllStackTraces covers every thread in the JVM. Keeping the live ones named
        // "dsoreUzzie" picks out the search workers.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().equals("dsoreUzzie")) workers.add(thread);
        }
        return workers;
    }

    @Test
    public void eachSearchEndsTheWorkerOfTheSearchBefore() throws Exception {
        // Workers still alive from earlier tests in the same JVM are recorded first and then
        // subtracted, so only threads started by this test are counted.
        java.util.Set<Thread> before = searchWorkers();
        Activity search = openSearch();
        search(search, "light");
        search(search, "shepherd");
        search(search, "mercy");
        // Only the last search's worker (and its stores) is left, for the pages that follow.
        AppLauncher.runUntil(() -> {
            java.util.Set<Thread> workers = searchWorkers();
            workers.removeAll(before);
            // After three searches the wait ends only when exactly one new worker remains, so the
            // workers of "light" and "shepherd" must have ended.
            return workers.size() == 1;
        });
    }

    @Test
    public void aStoreThatFailsToOpenLeavesTheSearchToTheOthers() throws Exception {
        Activity search = openSearch();
        // The user store is not opened (as before the start-up's thread has opened the stores).
        io.realm.RealmConfiguration user = BibleApplication.userRealm;
        // With userRealm null the user store cannot be opened for this search. The finally puts
        // the configuration back so later searches and tests get it again.
        BibleApplication.userRealm = null;
        try {
            search(search, "shepherd");
        } finally {
            BibleApplication.userRealm = user;
        }
        // The Bible stores still answer, giving the same single "shepherd" hit as with all stores
        // open.
        assertEquals(List.of("19:23:1"), ListScreensTest.refs(results(search)));
    }

    @Test
    public void aShortQueryOrNoMatchShowsTheCodesMessage() throws Exception {
        Activity search = openSearch();
        // "lo" has only two letters, so the status line shows the minimum-length message in place
        // of results.
        search(search, "lo");
        assertEquals(context.getString(StringResIds.searchMinChars), status(search));
        search(search, "zebulunite");
        // A query with no match leaves the list empty and puts the no-results text in the list's
        // empty view, android.R.id.empty, not in the status line.
        assertEquals(context.getString(StringResIds.noResults), String.valueOf(((TextView) search.findViewById(android.R.id.empty)).getText()));
        assertEquals(0, ListScreensTest.refs(results(search)).size());
    }

    @Test
    public void optionsMenuOpensTheOtherScreens() throws Exception {
        Activity search = openSearch();
        // clickMenuItem returns true when the activity handled the item. Each click queues one
        // started intent, which is read before the next click.
        assertTrue(Shadows.shadowOf(search).clickMenuItem(IdIds.menu_notes));
        assertEquals(MasterVexati.class.getName(), Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Shadows.shadowOf(search).clickMenuItem(IdIds.menu_highlights));
        assertEquals(DoctrHusband.class.getName(), Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Shadows.shadowOf(search).clickMenuItem(IdIds.menu_settings));
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tap on a clickable view that carries the screen's swipe listener clicks it once. */
    @Test
    public void aTapOnAClickableViewWithTheSwipeListenerClicksItOnce() throws Exception {
        Activity search = openSearch();
        // A bare view added to the content at 200x200 px carries both a click counter and the
        // swipe listener, whose swipe callbacks do nothing here.
        View button = new View(search);
        ((ViewGroup) search.findViewById(android.R.id.content)).addView(button, 200, 200);
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        button.setOnTouchListener(new SwipeTouchListener(search) {
            @Override public void onSwipeLeft() { }
            @Override public void onSwipeRight() { }
        });
        // One looper run lays the new view out, so the touches at (10, 10) land inside its bounds.
        ListScreensTest.run(1);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap with no movement. The listener
        // has to pass it through so that exactly one click is counted, neither swallowed nor
        // doubled.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ListScreensTest.run(1);
        assertEquals(1, clicks[0]);
    }
}
