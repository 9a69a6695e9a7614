/*
 * Swaps the resource id of the expected checksum for another string resource and runs the import.
 * It then checks that the import reports the mismatch, writes no translation store, leaves the
 * database not ready and the install flag unset, and still calls onFinished.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.StringResIds;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.R;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bundled zip whose md5 is not the expected one is not installed, and the import says why. */
@RunWith(RobolectricTestRunner.class)
public class ChecksumMismatchTest {
    @Test
    public void aChecksumMismatchStopsTheInstall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The real id is kept here and put back in finally: StringResIds is static, so a swap left
        // in place would break later tests in the process.
        int checksum = StringResIds.zipChecksum;
        StringResIds.zipChecksum = R.string.defaultTranslation; // "kjv": not the zip's md5
        ImportRun run;
        try {
            run = ImportRun.start();
        } finally {
            StringResIds.zipChecksum = checksum;
        }

        assertEquals(Collections.singletonList("Checksum verification failed"), run.errors);
        // The store the install would write for the default translation must not exist, so nothing
        // was extracted before the check failed.
        assertFalse(new File(BibleApplication.getFilesDirPath(), app.getPackageName() + ".kjv.realm").exists());
        assertFalse(BibleApplication.databaseReady);
        assertFalse(AdConsentStore.INSTANCE.getPreferences(app).getBoolean("mwatchCmfb", false));
        // The listener still gets onFinished after the error, so the import screen is not left
        // waiting.
        assertTrue(run.finished);
    }
}
