package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.database.RealmManager;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;

import models.BookInfo;
import models.Verse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First run: the bundled Bible installs from the assets, then a chapter reads back as the reader loads it. */
@RunWith(RobolectricTestRunner.class)
public class BundledBibleInstallTest {
    @Test
    public void installsTheBundledBibleAndReadsAChapter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RealmManager.INSTANCE.initRealms(app);
        ImportRun run = ImportRun.start();

        assertTrue(run.finished);
        assertEquals(new ArrayList<String>(), run.errors);
        assertTrue(BibleApplication.databaseReady);
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(app);
        assertTrue(prefs.getBoolean("mwatchCmfb", false));
        assertEquals("kjv", prefs.getString("jdivinatBlemi", ""));
        assertEquals(66, prefs.getInt("bookTotal", 0));

        // The books as the home screen lists them, and Psalm 23 as AmazemeGenerat loads a chapter.
        assertEquals(39, VerseStore.INSTANCE.loadBookList(app, "breapingBlemis").size());
        assertEquals(27, VerseStore.INSTANCE.loadBookList(app, "jdoorkeMerari").size());
        BookInfo psalms = VerseStore.INSTANCE.getBook(app, 19);
        assertEquals("Psalms", psalms.getName());
        assertEquals(150, psalms.getChapterCount());
        Realm verseRealm = BibleApplication.getRealm(prefs.getString("jdivinatBlemi", "kjv"));
        Realm userRealm = BibleApplication.getRealm("user");
        ArrayList<Verse> verses = VerseStore.INSTANCE.getVerseDetails(app, psalms.getBookNumber(), 23, "AmazemeGenerat",
                verseRealm, BibleApplication.getRealm("extras"), userRealm);
        verseRealm.close();
        userRealm.close();
        assertEquals(6, verses.size());
        assertEquals(1, verses.get(0).getVerse());
        assertEquals("The LORD is my shepherd; I shall not want.", verses.get(0).getText());
        assertEquals(6, verses.get(5).getVerse());
        // The installed version's store has records of its verse class (and none of bookmarks).
        assertTrue(RealmManager.INSTANCE.hasRecords(prefs.getString("jdivinatBlemi", "kjv"), "VerseRow"));
    }

    /** An archive that fails to extract (a folder stands where one of its stores goes) leaves the Bible uninstalled for the next start. */
    @Test
    public void anArchiveThatFailsToExtractIsNotMarkedInstalled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BibleApplication.databaseReady = false; // statics outlive a test
        BibleApplication.importRunning = false;
        RealmManager.INSTANCE.initRealms(app);
        assertTrue(new File(BibleApplication.getFilesDirPath(), app.getPackageName() + ".daily.realm/x").mkdirs());
        ImportRun run = ImportRun.start();

        assertTrue(run.finished);
        assertEquals(1, run.errors.size());
        assertFalse(BibleApplication.databaseReady);
        assertFalse(AdConsentStore.INSTANCE.getPreferences(app).contains("odaintieSeason"));
    }
}
