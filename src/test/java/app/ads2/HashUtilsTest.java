/*
 * Writes a known string to a temporary file, then checks that computeMd5 of the file equals md5 of
 * the same string. verifyMd5 must accept that digest in upper case and reject a different digest,
 * a file that does not exist, and an empty expected value.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The checksum check that the database install relies on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HashUtilsTest {
    @Test
    public void verifiesAFileAgainstItsMd5() throws Exception {
        File file = File.createTempFile("bible", ".zip");
        Files.write(file.toPath(), "In the beginning".getBytes("UTF-8"));
        String md5 = HashUtils.md5("In the beginning");
        assertEquals(md5, HashUtils.computeMd5(file));
        // The upper-case digest still matches, so the comparison ignores letter case.
        assertTrue(HashUtils.verifyMd5(md5.toUpperCase(), file));
        assertFalse(HashUtils.verifyMd5(HashUtils.md5("other"), file));
        // A missing file yields false rather than an exception.
        assertFalse(HashUtils.verifyMd5(md5, new File(file.getPath() + ".missing")));
        assertFalse(HashUtils.verifyMd5("", file));
    }
}
