package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import contemporary.english.bible.database.RealmManager;

import java.util.ArrayList;

import models.Annotation;
import models.Verse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A verse marked with a colour, made a favourite and given a note, read back as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class UserMarkTest {
    @Test
    public void aMarkIsWrittenAndReadBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RealmManager.INSTANCE.initRealms(app);
        assertTrue(ImportRun.start().finished);
        VerseStore store = VerseStore.INSTANCE;

        // John 1:14, as the reader's mark sheet and the note dialog write it.
        assertTrue(store.setUserFlag(43, 1, 14, 3, null));
        assertTrue(store.toggleBookmark(43, 1, 14, null));
        store.saveUserNote(43, 1, 14, "Grace and truth", "", null);

        Annotation mark = store.getUserEntry(43, 1, 14, null);
        assertEquals(3, mark.getColor());
        assertTrue(mark.isFavorite());
        assertEquals("Grace and truth", mark.getNote());
        Verse verse = ((ArrayList<Verse>) store.getVerseDetails(app, 43, 1, "AmazemeGenerat", null, null, null)).get(13);
        assertEquals(14, verse.getVerse());
        assertEquals(3, verse.getHighlight());
        assertTrue(verse.isFavorite());
        assertEquals("Grace and truth", verse.getNote());
        // The favourites, marked and notes lists.
        assertEquals(1, store.getFavoriteVerses("kjv", null, null).size());
        assertEquals(1, store.getMarkedVerses("kjv", null, null).size());
        assertEquals(1, store.getNotedVerses("kjv", null, null).size());
    }
}
