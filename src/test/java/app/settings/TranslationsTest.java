/*
 * Holds the helpers that the download-failure tests import statically, and runs a second
 * translation end to end against LocalServer serving the project's server folder. runUntil steps
 * the main looper in rounds, openSettings starts SettingsActivity once a network is seen, and row,
 * tapAndConfirm and deleteFromList work the Bible list dialog as taps do. The main test goes from
 * first start through the list, download and install of "web", reading Genesis 1:1 in each
 * version, switching back to "kjv" and deleting "web". A second test checks that deleting "ab"
 * leaves "abc".
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.ListPreference;

import app.IdIds;
import app.StringResIds;
import app.ads.AppUtils;
import app.ads2.AdConsentStore;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.R;
import contemporary.english.bible.playedsajzf.AmazemeGenerat;
import contemporary.english.bible.playedsajzf.PhiliHouses;
import contemporary.english.bible.playedsajzf.SettingsActivity;

import devserver.LocalServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import models.Verse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import run.AppLauncher;

/**
 * Other translations from the settings' Bible list, in one session after the first start (the
 * stores opened stay for the process): the list from the server, download and install of the
 * served translation with the reader switched to it, the switch back to the installed one, and
 * the deletion of the downloaded one.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same store TranslationDownloadFailuresTest reads the idqxCattl and jdivinatBlemi keys
     * from.
     */
    private final SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);

    /**
     * The condition is checked before each round, so a done condition costs nothing. Each round
     * sleeps 100 ms of real time, letting background threads run, then idles the main looper 500
     * ms. It returns without failing when rounds run out, so callers assert afterwards.
     * runUntil(() -> false, n) just runs n rounds.
     */
    static void runUntil(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    static File file(Context context, String suffix) {
        // The suffix includes the extension: "web.zip" gives <files dir>/<package>.web.zip, the
        // name the served zips use.
        return new File(BibleApplication.getFilesDirPath(), context.getPackageName() + "." + suffix);
    }

    // The settings screen, once the app sees a network (it rechecks at most every 10 s).
    static SettingsActivity openSettings(Context context) throws Exception {
        AppLauncher.announceValidatedNetwork(context);
        // Waits up to 150 rounds for the app's network check to report a network.
        runUntil(() -> AppUtils.INSTANCE.isNetworkAvailable(context), 150);
        SettingsActivity activity = (SettingsActivity) AppLauncher.start(SettingsActivity.class, new Intent(context, SettingsActivity.class)).get();
        // Four rounds let the new activity finish starting before its fragment is used.
        runUntil(() -> false, 4);
        return activity;
    }

    static SettingsFragment fragment(SettingsActivity activity) {
        // The cast fails if the settings container holds another fragment type.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    // Opens the Bible list dialog as a tap on the preference does.
    static ListView openBibleList(SettingsActivity activity) {
        fragment(activity).findPreference("pref_bibles").performClick();
        // The latest alert dialog is taken to be the one the preference opened, and it must be
        // showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog.getListView();
    }

    // The row of this translation code in the Bible list.
    static View row(ListView list, String code) {
        // Each row is inflated anew with a null convert view, so clicks go to the listeners
        // getView sets on it.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            // The title must start with the code and a space: "web ▼" matches "web", while "abc ✓"
            // does not match "ab". Null is returned when no row matches.
            if (((TextView) view.findViewById(IdIds.languageTitle)).getText().toString().startsWith(code + " ")) return view;
        }
        return null;
    }

    static String title(View row) {
        return ((TextView) row.findViewById(IdIds.languageTitle)).getText().toString();
    }

    // Taps the row and confirms the download or install dialog it opens.
    // Taps the version's delete icon in the Bible list and answers yes.
    static void deleteFromList(SettingsActivity settings, String code) throws Exception {
        // Fails with a NullPointerException if the code has no row.
        row(openBibleList(settings), code).findViewById(IdIds.languageIcon).performClick();
        runUntil(() -> false, 2);
        // The yes button is looked up in the dialog the icon opened, after two rounds let it show.
        ShadowDialog.getLatestDialog().findViewById(IdIds.yesButton).performClick();
        runUntil(() -> false, 10);
    }

    static void tapAndConfirm(View row) throws Exception {
        row.performClick();
        runUntil(() -> false, 2);
        Dialog offer = ShadowDialog.getLatestDialog();
        // A tap that opens no dialog fails here, before any confirm is pressed.
        assertTrue(offer.isShowing());
        offer.findViewById(IdIds.btn_confirm).performClick();
        runUntil(() -> false, 2);
    }

    private boolean switchedTo(String version) {
        // A switch counts as finished only when the preference names the version, the database is
        // ready and no import is still running.
        return version.equals(prefs.getString("jdivinatBlemi", "")) && BibleApplication.databaseReady && !BibleApplication.importRunning;
    }

    private String firstVerseOfGenesis() throws Exception {
        // Opens the reader at book 1, chapter 1, verse 1, with 50 chapters, the values that
        // position the reader at Genesis 1:1.
        Activity reader = AppLauncher.start(AmazemeGenerat.class, new Intent(context, AmazemeGenerat.class).putExtra("Book", 1)
                .putExtra("Chap", 1).putExtra("Ver", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis")
                .putExtra("Daily", 0).putExtra("znarroZurisha", "Main")).get();
        ListView verses = reader.findViewById(IdIds.verseList);
        // Waits up to 60 rounds for the verse list's adapter; afterwards, without an adapter, the
        // loop below throws.
        runUntil(() -> verses.getAdapter() != null, 60);
        for (int i = 0; i < verses.getAdapter().getCount(); i++) {
            // Items that are not Verse objects are skipped, and null is returned if there is none.
            if (verses.getAdapter().getItem(i) instanceof Verse) return ((Verse) verses.getAdapter().getItem(i)).getText();
        }
        return null;
    }

    @Test
    public void listDownloadInstallSwitchAndDelete() throws Exception {
        System.setProperty("devserver.port", "8790");
        // Serves the project's server folder, the same one the failure tests copy web's zip from.
        LocalServer server = LocalServer.start(new File("server"));
        try {
            // First start: the bundled translation is installed.
            AppLauncher.start(PhiliHouses.class, new Intent(context, PhiliHouses.class));
            // The first start can take up to 300 rounds while the bundled translation is
            // installed.
            runUntil(() -> BibleApplication.databaseReady, 300);
            assertTrue(BibleApplication.databaseReady);

            // The list comes from the server when a screen opens; the settings list shows it, the
            // installed translation checked and chosen.
            openSettings(context);
            runUntil(() -> !prefs.getString("idqxCattl", "").isEmpty(), 100);
            // The stored list must hold the web entry as code|name|language| before the settings
            // list is checked.
            assertTrue(prefs.getString("idqxCattl", "").contains("web|World English Bible|en|"));
            SettingsActivity settings = openSettings(context);
            ListView list = openBibleList(settings);
            View kjv = row(list, "kjv");
            View web = row(list, "web");
            // ✓ marks an installed version, and ▼ marks one offered for download.
            assertEquals("kjv ✓", title(kjv));
            assertTrue(((RadioButton) kjv.findViewById(IdIds.languageRadio)).isChecked());
            assertEquals("web ▼", title(web));
            assertFalse(((RadioButton) web.findViewById(IdIds.languageRadio)).isChecked());
            // Built from the entry's language and size fields: en and 0.01 give "English - (0.01
            // MB)".
            assertEquals("English - (0.01 MB)", ((TextView) web.findViewById(IdIds.languageSize)).getText().toString());

            // Download with the progress dialog, then install from its OK button.
            tapAndConfirm(web);
            // Three more rounds after 100 % let the dialog show the completed status.
            runUntil(() -> BibleApplication.downloadProgress == 100, 100);
            runUntil(() -> false, 3);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertEquals(context.getString(StringResIds.downloadComplete), ((TextView) progress.findViewById(IdIds.statusText)).getText().toString());
            assertTrue(file(context, "web.zip").isFile());
            // OK opens the install dialog, whose confirm starts the import.
            progress.findViewById(IdIds.okButton).performClick();
            runUntil(() -> false, 2);
            Dialog install = ShadowDialog.getLatestDialog();
            install.findViewById(IdIds.btn_confirm).performClick();
            runUntil(() -> switchedTo("web"), 300);
            assertTrue(switchedTo("web"));
            assertTrue(file(context, "web.realm").isFile());
            // Once installed, only the realm stays; the zip is removed.
            assertFalse(file(context, "web.zip").exists());
            assertEquals("In the beginning, God created the heavens and the earth.", firstVerseOfGenesis());

            // An installed translation is switched to directly.
            settings = openSettings(context);
            list = openBibleList(settings);
            assertEquals("web ✓", title(row(list, "web")));
            // kjv is installed, so the confirm switches to it without a download.
            tapAndConfirm(row(list, "kjv"));
            runUntil(() -> switchedTo("kjv"), 300);
            assertTrue(switchedTo("kjv"));
            assertEquals("In the beginning God created the heaven and the earth.", firstVerseOfGenesis());

            // Deleting the other one: its files go, the list offers it for download again.
            settings = openSettings(context);
            deleteFromList(settings, "web");
            assertFalse(file(context, "web.realm").exists());
            assertFalse(file(context, "web.txt").exists());
            // Deleting web must leave the version in use untouched.
            assertTrue(file(context, "kjv.realm").isFile());
            assertEquals(context.getString(StringResIds.versionDeleted), ShadowToast.getTextOfLatestToast());
            ListPreference bibles = fragment(settings).findPreference("pref_bibles");
            // Both versions are still listed as "code | name" entries, because web stays
            // downloadable.
            assertEquals(Arrays.asList("kjv | King James Version", "web | World English Bible"), Arrays.asList(bibles.getEntries()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
            assertEquals("web ▼", title(row(openBibleList(settings), "web")));
            assertNotNull(row(openBibleList(settings), "kjv"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deletingAVersionLeavesTheOneWhoseNameHoldsItsName() throws Exception {
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(new File("server"));
        try {
            // Two installed versions, "ab" and "abc".
            for (String code : new String[] {"ab", "abc"}) {
                // Fakes two installed versions by writing, for each code, a text of "<code>
                // Version|en" and a realm file, so no download is needed.
                Files.write(file(context, code + ".txt").toPath(), (code + " Version|en").getBytes(StandardCharsets.UTF_8));
                Files.write(file(context, code + ".realm").toPath(), "realm-text 1".getBytes(StandardCharsets.UTF_8));
            }
            // Deleting "ab" relies on row matching "ab " exactly, so that "abc" is neither picked
            // nor removed.
            deleteFromList(openSettings(context), "ab");
            assertFalse(file(context, "ab.realm").exists());
            assertFalse(file(context, "ab.txt").exists());
            assertTrue(file(context, "abc.realm").isFile());
            assertTrue(file(context, "abc.txt").isFile());
        } finally {
            server.stop();
        }
    }
}
