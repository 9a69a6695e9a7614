/*
 * Works the settings activity's preference fragment the way a user does: it clicks preferences,
 * picks entries in their list dialogs, then reads back the default shared preferences, the app
 * preferences obtained through AdConsentStore, the alarms in the shadow AlarmManager, toasts,
 * snackbars and started intents. Each test must call open() before touching a preference. open()
 * starts the activity, lets the main looper idle, finds the SettingsFragment in settings_container
 * and drains the intents started during start-up, so nextStarted() returns only what a tap opened.
 * runUntil alternates real sleeps with looper idling so background threads and posted work can
 * both finish. Some tests seed state before open(), such as speech voices, an extras store or a
 * search history.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.IdIds;
import app.ads2.AdConsentStore;
import app.ads2.BookmarkIndexTask;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;
import contemporary.english.bible.R;
import contemporary.english.bible.activities.FavoritesActivity;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.database.RealmManager;
import contemporary.english.bible.playedsajzf.DoctrHusband;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.playedsajzf.SettingsActivity;
import contemporary.english.bible.playedsajzf.WheatPlainl;

import io.realm.Realm;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import models.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import run.AppLauncher;

/** The settings screen as a user works it: every preference and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and resume the activity through its lifecycle.
     */
    private org.robolectric.android.controller.ActivityController<? extends Activity> controller;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    /**
     * Stops as soon as done is true, or after the given number of rounds. Each round sleeps 50 ms
     * of real time for background threads, then advances the main looper by 200 ms. With () ->
     * false it runs every round: 4 rounds is about 200 ms real and 800 ms looper time.
     */
    private static void runUntil(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private void open() throws Exception {
        controller = AppLauncher.start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        activity = (SettingsActivity) controller.get();
        // Four idle rounds let the fragment attach and post its first work before it is looked up.
        runUntil(() -> false, 4);
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Screens queued before (the start-up's own) are not what the taps below open.
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) { }
    }

    private SharedPreferences appPrefs() {
        // The app's own preferences, read through AdConsentStore, hold keys such as modType,
        // fontLevel and verFreq. They are separate from the default preferences, which hold keys
        // such as verTime.
        return AdConsentStore.INSTANCE.getPreferences(context);
    }

    private SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private <T extends Preference> T pref(String key) {
        // findPreference is generic, so the caller's target type picks T. A preference of another
        // type throws ClassCastException at the caller, and an unknown key gives null.
        return fragment.findPreference(key);
    }

    // Taps a list preference and picks the entry of this value in its dialog.
    private void choose(String key, String value) throws Exception {
        ListPreference list = pref(key);
        list.performClick();
        runUntil(() -> false, 2);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // findIndexOfValue returns -1 when the value is not among the entry values, which fails
        // the test with the key and value in the message.
        int index = list.findIndexOfValue(value);
        assertTrue(key + " offers " + value, index >= 0);
        // The dialog's adapter builds the row view for that index, and performItemClick fires the
        // dialog's item listener as a tap on that row would, with the index passed as both
        // position and id.
        rows.performItemClick(rows.getAdapter().getView(index, null, rows), index, index);
        runUntil(() -> false, 2);
    }

    private Intent nextStarted() {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String id) {
        // Returns the scheduled alarm whose PendingIntent wraps an intent with this action, or
        // null if there is none. These tests use "1" for the daily verse and "3" for the reminder.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (id.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    private static boolean showsText(View view, String text) {
        // Depth-first walk of the view tree that stops at the first TextView whose text equals the
        // given text exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void theChosenInterfaceLanguageIsStoredAndApplied() throws Exception {
        open();
        ListPreference language = pref("pref_language");
        // The language entries fill in after the screen opens. Up to 40 rounds, about 2 s of real
        // time, are allowed for more than one entry to appear.
        runUntil(() -> language.getEntries().length > 1, 40);
        assertTrue(Arrays.asList(language.getEntries()).contains("German (de)"));

        choose("pref_language", "de");

        // Choosing "de" stores it under "omaintenSqodt" in the default preferences, switches the
        // JVM default locale and shows the reload toast.
        assertEquals("de", defaultPrefs().getString("omaintenSqodt", ""));
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals(context.getString(R.string.message_reload_app), ShadowToast.getTextOfLatestToast());

        // Each Chinese entry keeps its region.
        for (String region : new String[] {"CN", "TW"}) {
            choose("pref_language", "zh_" + region);
            // The underscore in the entry value becomes a hyphen in the language tag, so "zh_TW"
            // must yield "zh-TW" and not plain "zh".
            assertEquals("zh-" + region, Locale.getDefault().toLanguageTag());
        }
        // The default locale is JVM-wide and outlives this test, so it is reset or later tests
        // would read German strings.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void nightModeSwitchesTheTheme() throws Exception {
        open();
        pref("pref_night_mode").performClick();
        runUntil(() -> false, 2);

        // modType defaults to 1 in this read. One click must store 2 and switch the app-wide night
        // mode to MODE_NIGHT_YES.
        assertEquals(2, appPrefs().getInt("modType", 1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static in AppCompatDelegate, so it is reset for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void theChosenTextSizeSticks() throws Exception {
        open();
        // The levels 8 and then 3 are each saved under fontLevel when OK is pressed. Reopening the
        // dialog afterwards must show 3, so the seek bar starts from the stored value.
        for (int level : new int[] {8, 3}) {
            pref("pref_text_size").performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((SeekBar) dialog.findViewById(IdIds.font_seek_bar)).setProgress(level);
            dialog.findViewById(IdIds.btn_ok).performClick();
            assertEquals(level, appPrefs().getInt("fontLevel", -1));
        }
        pref("pref_text_size").performClick();
        assertEquals(3, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(IdIds.font_seek_bar)).getProgress());
    }

    @Test
    public void dailyVerseFrequencyAndTimeArmItsAlarmOrNever() throws Exception {
        // Notifications are allowed before the screen opens, so the alarm checks below run with
        // the permission already held.
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        // Entry value "1" stores "week" under verFreq and arms an alarm whose intent action is
        // "1".
        choose("pref_daily_verses", "1");
        assertEquals("week", appPrefs().getString("verFreq", ""));
        assertNotNull(alarm("1"));

        pref("btnDateFilter").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 7:30 and pressing the positive button stores "7:30", with no leading zero on the
        // hour, and moves the alarm's trigger to 07:30 local time.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> false, 2);

        assertEquals("7:30", defaultPrefs().getString("verTime", ""));
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarm("1").getTriggerAtMs());
        assertEquals(7, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(java.util.Calendar.MINUTE));

        // Entry value "2" stores "never" and resets verTime to "0:00".
        choose("pref_daily_verses", "2");
        assertEquals("never", appPrefs().getString("verFreq", ""));
        assertEquals("0:00", defaultPrefs().getString("verTime", ""));
    }

    @Test
    public void twelvePmInTheSpinnerTimeDialogIsNoon() throws Exception {
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        choose("pref_daily_verses", "1");
        // Android 6 gets the dialog with hour, minute and AM/PM spinners.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so setting it to 23 makes the screen build its spinner
        // dialog. Only the click needs the value, because the dialog is built during it, and the
        // finally restores it at once.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            pref("btnDateFilter").performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.hour_spinner)).setSelection(12);
        ((Spinner) dialog.findViewById(R.id.minute_spinner)).setSelection(5);
        ((Spinner) dialog.findViewById(R.id.am_pm_spinner)).setSelection(1);
        // Hour position 12, minute position 5 and the second AM/PM entry must store "12:05".
        // Twelve PM is noon, hour 12 in 24-hour form, not 0 and not 24.
        dialog.findViewById(R.id.ok_button).performClick();
        runUntil(() -> false, 2);
        assertEquals("12:05", defaultPrefs().getString("verTime", ""));
    }

    @Test
    public void openingABibleWithNoContextDuringADownloadSaysSo() throws Exception {
        open();
        BibleApplication.isDownloading = true;
        try {
            // A null context while isDownloading is true must end in the download_in_progress
            // toast. The flag is static, so the finally clears it for later tests.
            fragment.openBible(null, "web");
        } finally {
            BibleApplication.isDownloading = false;
        }
        assertEquals(context.getString(R.string.download_in_progress), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRememberSwitchTurnsItsReminderOffAndOn() throws Exception {
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        // The switch starts checked. The first click turns it off and stores "0:00" under
        // rememberTime in the default preferences, and the second click arms an alarm with action
        // "3".
        assertTrue(((androidx.preference.TwoStatePreference) pref("pref_remember")).isChecked());
        pref("pref_remember").performClick();
        runUntil(() -> false, 2);
        assertEquals("0:00", defaultPrefs().getString("rememberTime", ""));

        pref("pref_remember").performClick();
        runUntil(() -> false, 2);
        assertNotNull(alarm("3"));
    }

    @Test
    public void audioLanguageAndVoiceListsFillFromTheEngine() throws Exception {
        // Robolectric's speech shadow is given German availability and two voices, one German and
        // one US English, before the screen opens.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE"));
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-nfh-local", Locale.GERMANY, 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg-local", Locale.US, 400, 200, false, Collections.emptySet()));
        open();
        // The user left the screen and came back: the engine answers again.
        controller.pause().resume();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(Shadows.shadowOf(tts).isShutdown());
        // The test calls the stored init listener with SUCCESS itself, which delivers the engine's
        // ready signal so the language list can fill.
        Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference audioLang = pref("pref_audio_lang");
        runUntil(() -> audioLang.getEntries().length > 1, 40);
        assertTrue(Arrays.asList(audioLang.getEntryValues()).contains("de"));

        choose("pref_audio_lang", "de");
        ListPreference voices = pref("pref_audio_voices");
        assertEquals("de", defaultPrefs().getString("pref_audio_lang", ""));
        // After German is chosen, the voice list holds one entry: the German voice, out of the two
        // voices added.
        assertEquals(1, voices.getEntryValues().length);
        choose("pref_audio_voices", voices.getEntryValues()[0].toString());
        // The stored voice value begins with the voice name and then the locale as de_DE, each
        // followed by a semicolon. The rest of the value is not checked.
        assertTrue(defaultPrefs().getString("pref_audio_voices", "").startsWith("de-de-x-nfh-local;de_DE;"));
    }

    @Test
    public void commentariesListTheInstalledOnesAndTurnOnAndOff() throws Exception {
        // An extras store with one study note for the installed version, as a version zip brings it.
        AdConsentStore store = AdConsentStore.INSTANCE;
        // The extras store is named "kjv.extras" and is opened with the key the app's own classes
        // derive. It receives one empty Bookmark and is closed before the index task reads it.
        Realm extras = Realm.getInstance(RealmManager.INSTANCE.openRealm(store.decrypt(RealmManager.INSTANCE.getEncryptionKey(), store.deriveKey(store.getKeyMaterial())), context, "kjv.extras"));
        extras.beginTransaction();
        extras.insert(new Bookmark());
        extras.commitTransaction();
        extras.close();
        new BookmarkIndexTask().execute();
        // The index task writes "kenchanFulfill" in the background. The test waits up to 40 rounds
        // for the key to appear, then checks its exact value.
        runUntil(() -> appPrefs().getString("kenchanFulfill", null) != null, 40);
        assertEquals("kjv;1@1", appPrefs().getString("kenchanFulfill", null));

        open();
        ListPreference commentaries = pref("pref_commentaries");
        assertTrue(commentaries.isVisible());
        // The entry values are the NoComments string first and then "kjv", compared as plain
        // strings.
        assertEquals(Arrays.asList(context.getString(R.string.NoComments), "kjv"), Arrays.asList(commentaries.getEntryValues()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));

        // Choosing NoComments stores false under showComments and shows the comments_disabled
        // toast.
        choose("pref_commentaries", context.getString(R.string.NoComments));
        assertFalse(appPrefs().getBoolean("showComments", true));
        assertEquals(context.getString(R.string.comments_disabled), ShadowToast.getTextOfLatestToast());

        // Choosing "kjv" stores it under "extras", points BibleApplication.extrasRealm at a file
        // named after the package plus ".kjv.extras.realm", turns showComments on and shows the
        // new-commentary toast.
        choose("pref_commentaries", "kjv");
        assertEquals("kjv", appPrefs().getString("extras", ""));
        assertTrue(BibleApplication.extrasRealm.getPath().endsWith(context.getPackageName() + ".kjv.extras.realm"));
        assertTrue(appPrefs().getBoolean("showComments", false));
        assertEquals(context.getString(R.string.toast_loaded_new_commentary), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBibleHistorySubscribeAndAutostart() throws Exception {
        // A second Bible is installed; the start-up's store opening finds it.
        runUntil(() -> false, 4);
        AdConsentStore store = AdConsentStore.INSTANCE;
        // An empty committed transaction is enough to create the "base" store's file. Running
        // initRealms again must then set settingsRealmEnabled.
        Realm base = Realm.getInstance(RealmManager.INSTANCE.openRealm(store.decrypt(RealmManager.INSTANCE.getEncryptionKey(), store.deriveKey(store.getKeyMaterial())), context, "base"));
        base.beginTransaction();
        base.commitTransaction();
        base.close();
        RealmManager.INSTANCE.initRealms(context);
        assertTrue(BibleApplication.settingsRealmEnabled);
        Intent autostart = AdConsentStore.INSTANCE.autostartIntents.get(0);
        // The shadow package manager is taught to resolve the first autostart intent, and the
        // autostart preference must be visible after open().
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = autostart.getComponent().getPackageName();
        info.activityInfo.name = autostart.getComponent().getClassName();
        Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(autostart, info);
        // One stored query under "dpeacoEijga" gives the delete-history click something to remove.
        appPrefs().edit().putStringSet("dpeacoEijga", new HashSet<>(Collections.singleton("shepherd"))).apply();
        open();

        Preference second = pref("pref_show_second_bible");
        assertTrue(second.isVisible());
        second.performClick();
        // Clicking the second-Bible preference must store false under "omerciesDeferre", which
        // defaults to true in this read.
        assertFalse(appPrefs().getBoolean("omerciesDeferre", true));

        pref("pref_delete_history").performClick();
        runUntil(() -> false, 2);
        assertFalse(appPrefs().contains("dpeacoEijga"));
        assertTrue(showsText(activity.getWindow().getDecorView(), context.getString(R.string.history_deleted)));

        pref("pref_subscribe").performClick();
        assertEquals(WheatPlainl.class.getName(), nextStarted().getComponent().getClassName());

        Preference autostartPref = pref("pref_perm_autostart");
        assertTrue(autostartPref.isVisible());
        autostartPref.performClick();
        runUntil(() -> false, 2);
        // The autostart click stores 1 under chinesePermission and starts the component of the
        // intent resolved above.
        assertEquals(1, appPrefs().getInt("chinesePermission", 0));
        assertEquals(autostart.getComponent(), nextStarted().getComponent());
    }

    /** The history-deleted snackbar rises by the bottom window inset once, however often the insets arrive. */
    @Test
    public void repeatedWindowInsetsLiftTheSnackbarOnlyOnce() throws Exception {
        open();
        pref("pref_delete_history").performClick();
        runUntil(() -> false, 2);
        // The snackbar comes from the delete-history click and is found by walking the decor view.
        View bar = snackbar(activity.getWindow().getDecorView());
        androidx.core.view.WindowInsetsCompat insets = new androidx.core.view.WindowInsetsCompat.Builder().setInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars(), androidx.core.graphics.Insets.of(0, 0, 0, 48)).build();
        // A bottom system-bar inset of 48 px is sent through the fragment's view, and the margin
        // after this first dispatch is recorded.
        androidx.core.view.ViewCompat.dispatchApplyWindowInsets(fragment.requireView(), insets);
        int lifted = ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin;
        androidx.core.view.ViewCompat.dispatchApplyWindowInsets(fragment.requireView(), insets); // e.g. the keyboard opens and closes
        // Had each dispatch added the inset, the second one would raise the margin by another 48
        // px. It must stay equal to the recorded value.
        assertEquals(lifted, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin);
    }

    private static View snackbar(View view) {
        // Depth-first walk that returns the first SnackbarLayout found, or null when the tree has
        // none.
        if (view instanceof com.google.android.material.snackbar.Snackbar.SnackbarLayout) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = snackbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void optionsMenuOpensTheOtherScreensAndUpCloses() throws Exception {
        open();
        // Each row pairs a menu item id with the activity class its click must start. Each intent
        // is read before the next click, so the queue stays in step.
        Object[][] items = {
                {R.id.menu_favorites, FavoritesActivity.class}, {R.id.menu_notes, MasterVexati.class},
                {R.id.menu_highlights, DoctrHusband.class}, {R.id.menu_search, SearchActivity.class},
                {R.id.menu_remove_ads, WheatPlainl.class}, {R.id.menu_home, MainActivity.class}};
        for (Object[] item : items) {
            assertTrue(Shadows.shadowOf(activity).clickMenuItem((Integer) item[0]));
            assertEquals(((Class<?>) item[1]).getName(), nextStarted().getComponent().getClassName());
        }
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_feedback);
        // Feedback starts a chooser intent instead of a named activity.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

        // Up, android.R.id.home, must finish the activity instead of starting another.
        Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
