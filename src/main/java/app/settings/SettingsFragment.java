/*
 * Runs the settings screen: it inflates the preference XML, fills the language, Bible, commentary,
 * audio-language and voice lists, and turns preference changes into stored flags, alarms, locale
 * switches and permission requests. Three BackgroundTask loaders reach the fragment through weak
 * references, build paired label and value arrays, and copy them into the ListPreferences in
 * onPostExecute. A TextToSpeech engine is created in onCreatePreferences and again in onResume
 * after a shutdown. Its onInit starts the audio-language loader and the voice list. Changes reach
 * onSharedPreferenceChanged only between onResume and onPause, and suppressChanges keeps the click
 * listeners' own setValue calls from counting as user choices.
 */
package app.settings;

import app.R;
import app.ads.AlarmScheduler;
import app.ads.AppUtils;
import app.ads.RatingManager;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;
import app.ads2.BackgroundTask;
import app.ads2.HashUtils;
import app.ads2.SnackbarHelper;
import app.backup.FontSizeDialog;
import app.backup.ProgressDialogs;
import com.permissionx.guolindev.PermissionX;
import reminder.ReminderScheduler;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;
import contemporary.english.bible.activities.FavoritesActivity;
import contemporary.english.bible.playedsajzf.DoctrHusband;
import contemporary.english.bible.playedsajzf.MasterVexati;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.playedsajzf.WheatPlainl;
import contemporary.english.bible.database.RealmManager;
import contemporary.english.bible.settings.LanguagePreference;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.function.BiFunction;

import androidx.core.view.MenuCompat;

/**
 * The fragment is its own listener for three callbacks: changes in the default SharedPreferences,
 * the init result of every TextToSpeech engine it creates, and the result of the native
 * TimePickerDialog. Anything that changes the lifecycle methods below must keep the registration
 * of the first listener paired between onResume and onPause.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Set at the start of each onCreatePreferences. A WeakReference is used so that the static
     * field never keeps a destroyed fragment alive.
     */
    private static WeakReference<SettingsFragment> instance;
    /**
     * The four helpers are process-wide singletons read from their INSTANCE fields in the
     * constructor, so they are available before onAttach, unlike appContext and prefs.
     */
    private final AdConsentStore util;
    private final Analytics analytics;
    private final AppUtils appFlags;
    private final AlarmScheduler reminders;
    /**
     * App store from util.getPreferences, holding flags such as modType, omerciesDeferre, verFreq,
     * extras and showComments. It may be null, so most readers check it or fetch it again first.
     */
    private SharedPreferences prefs;
    /**
     * The preference screen's default store. The pref_ keys and verTime live here, and it is the
     * store whose changes are listened to.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Recomputed in onCreatePreferences. It becomes true once any intent in util.autostartIntents
     * resolves to an activity, and it decides whether the autostart switch and its category are
     * shown.
     */
    private boolean autostartSupported;
    private Context appContext;
    private Preference dateFilterPref;
    private TimePickerDialog timePicker;
    private Dialog timeDialog;
    private String verTime;
    private Activity parentActivity;
    private ListPreference languagePref;
    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    private ListPreference commentariesPref;
    private LanguagePreference biblesPref;
    private SwitchPreferenceCompat rememberPref;
    /**
     * Kept between requestStoragePermission and the grant callback. Only request code 1 reads it,
     * to hand it to ProgressDialogs.startCleanup.
     */
    private String pendingStoragePath;
    private AudioLangLoader audioLangLoader;
    private LanguageLoader languageLoader;
    private BibleLoader bibleLoader;
    private TextToSpeech tts;
    /**
     * Set by shutdownSpeech whenever it stops a non-null engine. onResume checks it to build a
     * replacement engine, and the new engine's onInit refills the audio lists.
     */
    private boolean speechShutDown;
    /**
     * Copy of the stored modType, default 1. Only the value 2 shows night mode as checked. The
     * same copy is passed to toggleNightMode later, so it reflects the state at screen creation.
     */
    private int themeMode = 1;
    /**
     * True only around setValue calls made inside click listeners. While it is set,
     * onSharedPreferenceChanged ignores pref_language and pref_commentaries, so preselecting the
     * stored entry does not reapply a locale or reopen a commentary realm.
     */
    private boolean suppressChanges;

    /**
     * autostartSupported starts false and is only switched on by the resolve loop in
     * onCreatePreferences.
     */
    public SettingsFragment() {
        this.autostartSupported = false;
        this.util = AdConsentStore.INSTANCE;
        this.analytics = Analytics.INSTANCE;
        this.appFlags = AppUtils.INSTANCE;
        this.reminders = AlarmScheduler.INSTANCE;
    }

    /**
     * Returns null before onCreatePreferences has run, or after the fragment has been collected.
     */
    public static SettingsFragment getInstance() {
        return (SettingsFragment.instance != null) ? SettingsFragment.instance.get() : null;
    }

    /**
     * Reached from onPermissionResult for any request code. It logs a "No" event for the
     * permission and shows a long, centered toast.
     */
    public void onPermissionDenied(final String permission) {
        this.analytics.logEvent("Permission", permission, "No");
        this.util.showToast(this.appContext, this.appContext.getString(R.string.Permission_denied), Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Asks for storage access only on API 28 and lower, and only when appFlags.hasPermission
     * reports it for this context. If it is already granted, this method stores the path and
     * starts nothing else.
     */
    public void requestStoragePermission(final String pendingStoragePath) {
        if (this.getActivity() == null) {
            return;
        }
        // Stored before the checks, so the later grant callback with request code 1 finds the
        // path.
        this.pendingStoragePath = pendingStoragePath;
        if (this.appFlags.hasPermission(this.appContext, "android.permission.WRITE_EXTERNAL_STORAGE") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (!PermissionX.isGranted(this.appContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.requestPermission(this.getActivity(), "WRITE_EXTERNAL_STORAGE", 1);
            }
        }
    }

    /**
     * Builds the screen in order. It publishes the instance, inflates the XML, resolves the
     * context and both preference stores, and looks up the preferences. Then it starts the
     * language, Bible and commentary lists, sets the initial state of the switches from stored
     * flags, creates the speech engine and wires the click listeners. PreferenceFragmentCompat
     * calls it from inside super.onCreate, so it runs after onAttach and before the rest of
     * onCreate.
     */
    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        SettingsFragment.instance = new WeakReference<SettingsFragment>(this);
        final int preferencesXml = R.xml.settings;
        this.setHasOptionsMenu(true);
        // Every findPreference call below depends on this inflation. Before it, each lookup would
        // return null.
        this.addPreferencesFromResource(preferencesXml);
        // onAttach normally sets appContext. The application context is the fallback.
        if (this.appContext == null) {
            this.appContext = BibleApplication.getAppContext();
        }
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(this.appContext);
        }
        if (this.prefs != null) {
            this.themeMode = this.prefs.getInt("modType", 1);
        }
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        this.dateFilterPref = this.findPreference("btnDateFilter");
        final SwitchPreferenceCompat autostartPref = this.findPreference("pref_perm_autostart");
        this.dailyVersesPref = this.findPreference("pref_daily_verses");
        this.audioLangPref = this.findPreference("pref_audio_lang");
        this.audioVoicesPref = this.findPreference("pref_audio_voices");
        this.languagePref = this.findPreference("pref_language");
        this.commentariesPref = this.findPreference("pref_commentaries");
        this.biblesPref = this.findPreference("pref_bibles");
        this.rememberPref = this.findPreference("pref_remember");
        // The language list gets a single placeholder entry at once, and LanguageLoader replaces
        // it when its background work finishes.
        this.startLanguageLoad(this.appContext);
        // The Bible list loads only when the stored las_biblias equals 1. Its default comes from
        // the enableLocalizedBibles resource, parsed with fallback 0. For example, a resource "1"
        // and no stored value loads the list, while a stored 0 hides it. The "ver" flag check
        // further down can still hide it after loading started.
        if (this.prefs == null || this.prefs.getInt("las_biblias", this.util.parseIntOrDefault(this.appContext.getResources().getString(R.string.enableLocalizedBibles), 0)) != 1) {
            this.biblesPref.setVisible(false);
        } else {
            this.startBibleLoad(this.appContext);
        }
        this.populateCommentaries(this.appContext);
        if (this.audioLangPref != null) {
            try {
                // A one-entry placeholder until AudioLangLoader or populateVoices supplies real
                // entries. Entry values are not set here.
                this.audioLangPref.setEntries(new String[] { this.appContext.getString(R.string.androidDefault) });
            } catch (final Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        if (this.audioVoicesPref != null) {
            try {
                this.audioVoicesPref.setEntries(new String[] { this.appContext.getString(R.string.androidDefault) });
            } catch (final Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        // Runs before the list dialog opens and preselects the entry that matches the stored
        // omaintenSqodt, which defaults to the device language. Returning false leaves the click
        // unhandled, so the dialog still opens.
        this.languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                final String storedLanguage = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.appContext).getString("omaintenSqodt", Locale.getDefault().getLanguage());
                for (final CharSequence entryValue : SettingsFragment.this.languagePref.getEntryValues()) {
                    // The regex unwraps any parenthesised part before comparing. For example,
                    // "(de)" compares as "de", and a plain value such as "zh_TW" is compared
                    // unchanged.
                    if (entryValue.toString().replaceAll("\\(([^)]+)\\)", "$1").equals(storedLanguage)) {
                        // The flag surrounds setValue so that the change callback returns early
                        // for pref_language instead of applying the locale and showing the reload
                        // toast again.
                        SettingsFragment.this.suppressChanges = true;
                        SettingsFragment.this.languagePref.setValue(entryValue.toString());
                        SettingsFragment.this.suppressChanges = false;
                        break;
                    }
                }
                return false;
            }
        });
        // When nothing is stored under pref_audio_lang yet, the resource default is selected
        // before the dialog opens. That setValue is a real change and reaches populateVoices
        // through the change listener.
        this.audioLangPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                if (SettingsFragment.this.defaultPrefs.getString("pref_audio_lang", null) == null) {
                    SettingsFragment.this.audioLangPref.setValue(SettingsFragment.this.getString(R.string.AudioLangPrefDefault));
                }
                return false;
            }
        });
        final TwoStatePreference nightModePref = this.findPreference("pref_night_mode");
        final SwitchPreferenceCompat secondBiblePref = this.findPreference("pref_show_second_bible");
        // The switch mirrors the stored theme: checked only for mode 2, unchecked for anything
        // else.
        if (this.themeMode == 2 && nightModePref != null) {
            nightModePref.setChecked(true);
        }
        else if (nightModePref != null) {
            nightModePref.setChecked(false);
        }
        // With the "ver" flag off, the Bible list is hidden even if BibleLoader was started above.
        if (!this.appFlags.isFlagEnabled(this.appContext, "ver")) {
            this.biblesPref.setVisible(false);
        }
        // omerciesDeferre defaults to true. The switch follows it only when settingsRealmEnabled
        // is set; otherwise the switch is disabled and hidden.
        final boolean showSecondBible = this.prefs.getBoolean("omerciesDeferre", true);
        if (BibleApplication.settingsRealmEnabled) {
            if (showSecondBible && secondBiblePref != null) {
                secondBiblePref.setChecked(true);
            }
            else if (secondBiblePref != null) {
                secondBiblePref.setChecked(false);
            }
        }
        else if (secondBiblePref != null) {
            secondBiblePref.setEnabled(false);
            secondBiblePref.setVisible(false);
        }
        // Checked below API 33, where no runtime notification permission exists, or when
        // POST_NOTIFICATIONS is granted.
        this.rememberPref.setChecked(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionX.isGranted(this.appContext, "android.permission.POST_NOTIFICATIONS"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionX.isGranted(this.appContext, "android.permission.POST_NOTIFICATIONS")) {
            // "2" is the value saveVerseAlarm maps to "never". The change listener is registered
            // only in onResume, so neither this setValue nor the setChecked above reaches
            // onSharedPreferenceChanged, and no alarm is rescheduled here.
            this.dailyVersesPref.setValue("2");
        }
        // Autostart counts as supported as soon as one intent resolves.
        for (final Intent intent : this.util.autostartIntents) {
            if (this.appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                this.autostartSupported = true;
                break;
            }
        }
        if (autostartPref != null) {
            autostartPref.setVisible(this.autostartSupported);
        }
        // The Google engine package is requested and the application context is used. The engine
        // reports back to this fragment's onInit, which starts the audio-language loading.
        this.tts = new TextToSpeech(BibleApplication.getAppContext(), this, "com.google.android.tts");
        this.analytics.trackScreen(this.parentActivity, "Settings");
        // The time button needs a daily-verse value to exist. It is hidden while the stored
        // frequency is "never", and a click opens showTimePicker, whose result goes to onTimeSet
        // or the spinner dialog's OK handler.
        if (this.dateFilterPref != null && this.dailyVersesPref != null && this.dailyVersesPref.getValue() != null) {
            if (this.prefs.getString("verFreq", "day").equals("never")) {
                this.dateFilterPref.setVisible(false);
            }
            this.dateFilterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    SettingsFragment.this.showTimePicker(SettingsFragment.this.appContext);
                    return false;
                }
            });
        }
        // Returning true from this and the next two listeners marks the click as handled.
        final Preference subscribePref = this.findPreference("pref_subscribe");
        if (subscribePref != null) {
            subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    SettingsFragment.this.analytics.logEvent("Preferences", "Button", "Subscribe");
                    final Intent intent = new Intent(SettingsFragment.this.parentActivity, WheatPlainl.class);
                    SettingsFragment.this.util.startActivitySafely(SettingsFragment.this.parentActivity, intent);
                    return true;
                }
            });
        }
        final Preference textSizePref = this.findPreference("pref_text_size");
        if (textSizePref != null) {
            textSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // The final argument is the host activity's simple class name. The other
                    // arguments are passed to FontSizeDialog as they stand.
                    FontSizeDialog.INSTANCE.showFontSizeDialog(SettingsFragment.this.appContext, 1, 1, 1, 1, "", 7, SettingsFragment.this.parentActivity.getClass().getSimpleName());
                    return true;
                }
            });
        }
        final Preference deleteHistoryPref = this.findPreference("pref_delete_history");
        if (deleteHistoryPref != null) {
            deleteHistoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    SettingsFragment.this.analytics.logEvent("Preferences", "Button", "mhnszFjin");
                    // apply updates the in-memory map at once, so the getStringSet read below
                    // already sees the key removed and returns the empty default, and the snackbar
                    // follows.
                    final SharedPreferences.Editor edit = SettingsFragment.this.prefs.edit();
                    edit.remove("dpeacoEijga");
                    edit.apply();
                    if (SettingsFragment.this.prefs.getStringSet("dpeacoEijga", new HashSet<String>()).isEmpty()) {
                        SnackbarHelper.INSTANCE.showSnackbar(SettingsFragment.this.appContext, SettingsFragment.this.requireView(), SettingsFragment.this.appContext.getResources().getString(R.string.history_deleted), "LONG", 5);
                    }
                    return true;
                }
            });
        }
        // The whole permissions category is hidden when the autostart switch is not visible.
        if (autostartPref != null && !autostartPref.isVisible()) {
            final PreferenceCategory permissionsCategory = this.findPreference("pref_permissions");
            if (permissionsCategory != null) {
                permissionsCategory.setVisible(false);
            }
        }
    }

    /**
     * The main menu is reused here. Its settings item is always hidden on this screen, and the
     * store and video items stay visible only while the "str" and "vid" flags are enabled.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        menuInflater.inflate(R.menu.main_menu, menu);
        final MenuItem settingsItem = menu.findItem(R.id.menu_settings);
        final MenuItem storeItem = menu.findItem(R.id.menu_store);
        final MenuItem videoItem = menu.findItem(R.id.menu_video);
        if (!this.appFlags.isFlagEnabled(this.appContext, "str")) {
            storeItem.setVisible(false);
        }
        if (!this.appFlags.isFlagEnabled(this.appContext, "vid")) {
            videoItem.setVisible(false);
        }
        settingsItem.setVisible(false);
    }

    /**
     * Open dialogs are dismissed and exceptions are ignored, so dismissing an already detached
     * window cannot abort the teardown. Loaders are shut down before super.onDestroy().
     */
    @Override
    public void onDestroy() {
        // tts still refers to the last engine even when onPause or onDestroyView already shut it
        // down. The call stops it again and sets speechShutDown.
        this.shutdownSpeech(this.tts);
        if (this.timeDialog != null) {
            try {
                if (this.timeDialog.isShowing()) {
                    this.timeDialog.dismiss();
                    this.timeDialog.cancel();
                }
            }
            catch (final Exception ex) {}
        }
        if (this.timePicker != null) {
            try {
                if (this.timePicker.isShowing()) {
                    this.timePicker.dismiss();
                    this.timePicker.cancel();
                }
            }
            catch (final Exception ex) {}
        }
        if (this.audioLangLoader != null) {
            this.audioLangLoader.shutdown();
        }
        if (this.bibleLoader != null) {
            this.bibleLoader.shutdown();
        }
        if (this.languageLoader != null) {
            this.languageLoader.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Stops speech when the view goes away. speechShutDown is set, so a later onResume builds a
     * new engine.
     */
    @Override
    public void onDestroyView() {
        this.shutdownSpeech(this.tts);
        super.onDestroyView();
    }

    /**
     * Here the engine is stopped directly instead of through shutdownSpeech, so speechShutDown is
     * not changed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        // After detach, code that tests appContext for null falls back to parentActivity's or
        // BibleApplication's context.
        this.appContext = null;
    }

    /**
     * Shared result handler for the requests this fragment starts. Code 1 starts the storage
     * cleanup with the pending path. Code 20 arms the remember alarm and the verse alarm again,
     * each only if its feature is enabled. Any other code is only logged.
     */
    public void onPermissionGranted(final int requestCode, final String permission) {
        this.analytics.logEvent("Permission", permission, "Yes");
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(this.appContext);
        }
        if (requestCode == 1) {
            ProgressDialogs.INSTANCE.startCleanup(this.pendingStoragePath);
        }
        else if (requestCode == 20) {
            // A granted notification permission is followed by setting up the alarms again, since
            // they may have been scheduled while the permission was missing.
            if (this.appFlags.isRememberEnabled(this.appContext)) {
                this.reminders.setRememberAlarm(this.appContext, false);
            }
            if (this.appFlags.isDailyVersesEnabled(this.appContext)) {
                this.reminders.setupVerseAlarm(this.appContext);
            }
        }
    }

    /**
     * The status argument is not checked, so the audio lists are rebuilt even when the engine
     * failed to start. In that case they come out empty and the placeholder entries stay. The
     * context falls back to parentActivity's application context, then to BibleApplication's.
     */
    @Override
    public void onInit(final int status) {
        if (this.appContext == null) {
            if (this.parentActivity != null) {
                this.appContext = this.parentActivity.getApplicationContext();
            }
            else {
                this.appContext = BibleApplication.getAppContext();
            }
        }
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(this.appContext);
        }
        this.startAudioLoad(this.appContext);
    }

    /**
     * Each handled item logs a "Conf menu" click, opens its target and returns true. Only ids
     * outside this chain reach super, and android.R.id.home first finishes the host activity.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_favorites) {
            this.analytics.logEvent("Conf menu", "Click", "Favorites");
            final Intent intent = new Intent(this.parentActivity, FavoritesActivity.class);
            this.util.startActivitySafely(this.parentActivity, intent);
        }
        else if (itemId == R.id.menu_notes) {
            this.analytics.logEvent("Conf menu", "Click", "Notes");
            final Intent intent = new Intent(this.parentActivity, MasterVexati.class);
            this.util.startActivitySafely(this.parentActivity, intent);
        }
        else if (itemId == R.id.menu_highlights) {
            this.analytics.logEvent("Conf menu", "Click", "High");
            final Intent intent = new Intent(this.parentActivity, DoctrHusband.class);
            this.util.startActivitySafely(this.parentActivity, intent);
        }
        else if (itemId == R.id.menu_search) {
            // lastSearchQuery is cleared so that search opens without the previous query.
            this.analytics.logEvent("Conf menu", "Click", "Search");
            final Intent intent = new Intent(this.parentActivity, SearchActivity.class);
            BibleApplication.lastSearchQuery = "";
            this.util.startActivitySafely(this.parentActivity, intent);
        }
        else if (itemId == R.id.menu_feedback) {
            this.analytics.logEvent("Conf menu", "Click", "Feedback");
            // A mail chooser addressed to the my_email resource. The subject is the app name, a
            // colon and the package name, for example "App: com.example.app". It is started with
            // startActivity rather than startActivitySafely.
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.EMAIL", new String[] { this.getResources().getString(R.string.my_email) });
            intent.putExtra("android.intent.extra.SUBJECT", this.getResources().getString(R.string.app_name) + ": " + this.appContext.getPackageName());
            intent.setType("message/rfc822");
            this.startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.send_email)));
        }
        else if (itemId == R.id.menu_store) {
            this.analytics.logEvent("Conf menu", "Click", "Store");
            this.util.openSection(this.appContext, "str");
        }
        else if (itemId == R.id.menu_video) {
            this.analytics.logEvent("Conf menu", "Click", "Video");
            this.util.openSection(this.appContext, "vid");
        }
        else if (itemId == R.id.menu_remove_ads) {
            this.analytics.logEvent("Conf menu", "Click", "Remove ads");
            // Remove-ads opens the subscription screen only when the remove_ad string resource is
            // not empty.
            if (!this.appContext.getResources().getString(R.string.remove_ad).isEmpty()) {
                final Intent intent = new Intent(this.parentActivity, WheatPlainl.class);
                this.util.startActivitySafely(this.parentActivity, intent);
            }
        }
        else {
            // menu_home falls out of this inner if and opens MainActivity; every other unmatched
            // id returns the superclass result instead.
            if (itemId != R.id.menu_home) {
                if (itemId == android.R.id.home) {
                    this.util.finishActivity(this.parentActivity);
                }
                return super.onOptionsItemSelected(menuItem);
            }
            this.analytics.logEvent("Conf menu", "Click", "Home");
            final Intent intent = new Intent(this.parentActivity, MainActivity.class);
            this.util.startActivitySafely(this.parentActivity, intent);
        }
        return true;
    }

    /**
     * permission is the part after "android.permission.". The result is passed back to
     * onPermissionResult with the same requestCode.
     */
    public void requestPermission(final FragmentActivity activity, final String permission, final int requestCode) {
        if (activity == null) {
            return;
        }
        final SettingsFragment settingsFragment = this;
        // If PermissionX asks for a rationale, it shows see_rationale with ok and cancel buttons.
        // The result lambda captures requestCode and the short permission name, so
        // onPermissionResult can send the outcome to the right branch.
        PermissionX.init(activity).permissions("android.permission." + permission).onExplainRequestReason((scope, list) -> scope.showRequestReasonDialog(list, activity.getString(R.string.see_rationale), activity.getString(R.string.ok), activity.getString(R.string.cancel))).request((granted, grantedList, deniedList) -> settingsFragment.onPermissionResult(requestCode, permission, granted, grantedList, deniedList));
    }

    /**
     * Only the overall granted flag decides which handler runs; the granted and denied lists are
     * passed in but not read.
     */
    private void onPermissionResult(final int requestCode, final String permission, final boolean granted, final List grantedList, final List deniedList) {
        if (granted) {
            this.onPermissionGranted(requestCode, permission);
        }
        else {
            this.onPermissionDenied(permission);
        }
    }

    /**
     * Opens or fetches a Bible by id. It refuses while another download runs, then checks the
     * local zip's MD5 against field 3 of the version info. With neither a valid zip nor a realm
     * file, it downloads when the network is up. Otherwise the same dialog opens with the loading
     * message.
     */
    public void openBible(Context context, final String bibleId) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (BibleApplication.isDownloading) {
            this.util.showToast(context, context.getString(R.string.download_in_progress), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        final String packageName = context.getPackageName();
        // The file name is the package name, a dot and the id. Package "com.example.app" and id
        // "abc" look for "com.example.app.abc" with the zip extension.
        File file = this.util.findFile(BibleApplication.getFilesDirPath(), packageName + "." + bibleId, "zip");
        if (file != null) {
            // An empty checksum skips verification and keeps the zip.
            final String checksum = this.util.getVersionInfo(context, bibleId, 3);
            // A zip that fails verification is removed together with its description file
            if (!checksum.isEmpty() && !HashUtils.verifyMd5(checksum, file)) {
                this.util.deleteFile(BibleApplication.getFilesDirPath() + packageName + "." + bibleId, "zip");
                this.util.deleteFile(BibleApplication.getFilesDirPath() + packageName + "." + bibleId, "txt");
                file = null;
            }
        }
        // Either a zip that passed the check or an existing realm file counts as present and skips
        // the download branch.
        if (file == null && !this.util.hasFile(BibleApplication.getFilesDirPath(), context.getPackageName() + "." + bibleId, "realm")) {
            if (this.appFlags.isNetworkAvailable(context)) {
                final Context activity = this.parentActivity;
                // A download needs parentActivity, which hosts the dialog, and shows an error toast
                // without it.
                if (activity != null) {
                    RatingManager.INSTANCE.showDownloadDialog(activity, bibleId, activity.getString(R.string.downloading_bible));
                    return;
                }
                this.util.showToast(context, context.getString(R.string.download_error), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }
            this.util.showToast(context, context.getString(R.string.no_connection), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        // Reached when a usable zip or realm exists. The same dialog is shown with loading_bible
        // text instead of downloading_bible.
        RatingManager.INSTANCE.showDownloadDialog(this.parentActivity, bibleId, this.parentActivity.getString(R.string.loading_bible));
    }

    /**
     * The listener is unregistered here and registered again in onResume, so changes are seen only
     * between the two.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.shutdownSpeech(this.tts);
        if (this.defaultPrefs != null) {
            this.defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause shut the engine down: a new one fills the audio lists again in onInit.
        if (this.speechShutDown) {
            this.speechShutDown = false;
            this.tts = new TextToSpeech(BibleApplication.getAppContext(), this, "com.google.android.tts");
        }
        if (this.defaultPrefs != null) {
            this.defaultPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * appContext becomes the attaching context and parentActivity the host activity; both take
     * priority over the fallbacks used elsewhere.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.appContext = context;
        this.parentActivity = this.getActivity();
    }

    /**
     * The null checks below follow onCreatePreferences, which super.onCreate has already run, so
     * they normally find both fields set.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (this.appContext == null) {
            this.appContext = this.getContext();
        }
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(this.appContext);
        }
        // Startup tasks run only while the network is available.
        if (this.appFlags.isNetworkAvailable(this.appContext)) {
            this.util.runStartupTasks(this.appContext);
        }
    }

    /**
     * Result of the native picker. The notification permission may be requested with code 20, but
     * the alarm is saved whatever the outcome of that request.
     */
    @Override
    public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
        if (this.appFlags.hasPermission(this.appContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionX.isGranted(this.appContext, "android.permission.POST_NOTIFICATIONS") && this.getActivity() != null) {
            this.requestPermission(this.getActivity(), "POST_NOTIFICATIONS", 20);
        }
        // The parts are saved unpadded. For example, 7:05 is saved as "7" and "5" and stored as
        // verTime "7:5".
        this.saveVerseAlarm(this.appContext, this.dailyVersesPref, String.valueOf(hourOfDay), String.valueOf(minute));
    }

    /**
     * The keys are tested in a chain of separate ifs, so each branch handles its own key. The
     * pref_language and pref_commentaries branches return early in some cases and skip the checks
     * after them.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(this.appContext);
        }
        if (sharedPreferences != null) {
            // Any change of the autostart switch opens the first resolving device screen; the
            // switch's new value is not read. The stored chinesePermission is then set to 1.
            if (key.equals("pref_perm_autostart")) {
                for (final Intent intent : this.util.autostartIntents) {
                    if (this.appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        // The device's autostart screen, where the user allows it.
                        this.util.startActivitySafely(this.parentActivity, intent);
                        if (this.prefs != null) {
                            this.prefs.edit().putInt("chinesePermission", 1).apply();
                            break;
                        }
                        break;
                    }
                }
            }
            // May ask for the notification permission with code 20 first. After updating the
            // alarm, resetRememberCache runs for both values of the switch.
            if (key.equals("pref_remember") && this.rememberPref != null) {
                if (this.appFlags.hasPermission(this.appContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionX.isGranted(this.appContext, "android.permission.POST_NOTIFICATIONS") && this.getActivity() != null) {
                    this.requestPermission(this.getActivity(), "POST_NOTIFICATIONS", 20);
                }
                // On, the remember alarm is armed through setRememberAlarm. Off, the same alarm
                // action is scheduled with frequency "never" at "00:00", id 3 and time key
                // rememberTime.
                if (sharedPreferences.getBoolean("pref_remember", true)) {
                    this.reminders.setRememberAlarm(this.appContext, false);
                }
                else {
                    this.reminders.scheduleAlarm("00:00", this.appContext, "never", "gravingoec.RemembrToward", 3, "rememberTime", true);
                }
                this.appFlags.resetRememberCache();
            }
            // The switch value is not read here; toggleNightMode receives the themeMode captured
            // at screen creation.
            if (key.equals("pref_night_mode")) {
                this.analytics.logEvent("Preferences", "Action", "NightMode");
                this.util.toggleNightMode(this.appContext, this.themeMode, "Settings");
            }
            // The value is flipped instead of reading the switch. This keeps omerciesDeferre in
            // step only while the switch started from the same flag, as onCreatePreferences sets it.
            if (key.equals("pref_show_second_bible") && this.prefs != null) {
                if (this.prefs.getBoolean("omerciesDeferre", true)) {
                    this.prefs.edit().putBoolean("omerciesDeferre", false).apply();
                }
                else {
                    this.prefs.edit().putBoolean("omerciesDeferre", true).apply();
                }
            }
            // A new audio language rebuilds the voice list unless BibleApplication reports voices
            // are still loading.
            if (key.equals("pref_audio_lang") && !BibleApplication.voicesLoading) {
                this.populateVoices(this.appContext);
            }
            if (key.equals("pref_audio_voices") && this.audioVoicesPref != null && !BibleApplication.voicesLoading) {
                // The selected voice value is written back under the same key through
                // util.putPref.
                this.util.putPref(sharedPreferences, this.audioVoicesPref.getValue(), "pref_audio_voices");
            }
            // Changing the frequency keeps the stored time and reschedules. It may first ask for
            // notifications with code 20. The time button is shown for every frequency except "2".
            if (key.equals("pref_daily_verses") && this.dailyVersesPref != null && this.dailyVersesPref.getValue() != null) {
                if (this.appFlags.hasPermission(this.appContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionX.isGranted(this.appContext, "android.permission.POST_NOTIFICATIONS") && this.getActivity() != null) {
                    this.requestPermission(this.getActivity(), "POST_NOTIFICATIONS", 20);
                }
                // "0:00" counts as unset and is replaced by the current time. A stored "7:30"
                // splits into "7" and "30" for saveVerseAlarm. A string without a colon skips the
                // reschedule.
                this.verTime = sharedPreferences.getString("verTime", this.reminders.currentTimeString());
                if (this.verTime.equals("0:00")) {
                    this.verTime = this.reminders.currentTimeString();
                }
                final String[] split = this.verTime.split(":");
                if (split.length > 1) {
                    this.saveVerseAlarm(this.appContext, this.dailyVersesPref, split[0], split[1]);
                }
                if (this.dateFilterPref != null) {
                    this.dateFilterPref.setVisible(!this.dailyVersesPref.getValue().equals("2"));
                }
            }
            if (key.equals("pref_language")) {
                if (this.suppressChanges) {
                    return;
                }
                if (this.languagePref.getEntry() != null) {
                    final String value = this.languagePref.getValue();
                    // The placeholder entry carries the androidDefault text, so choosing it
                    // changes nothing.
                    if (value.equals(this.appContext.getResources().getString(R.string.androidDefault))) {
                        return;
                    }
                    // For Chinese, "cn" is stored for the mainland entry ("zh_CN"), and "tw"
                    // otherwise.
                    if (value.contains("zh")) {
                        this.prefs.edit().putString("ewastesCorrupt", value.endsWith("CN") ? "cn" : "tw").apply();
                    }
                    if (this.appContext == null) {
                        if (this.parentActivity != null) {
                            this.appContext = this.parentActivity.getApplicationContext();
                        }
                        else {
                            this.appContext = BibleApplication.getAppContext();
                        }
                    }
                    // After the language code is stored under omaintenSqodt, the cached locale is
                    // cleared before setLocale. That way getLocaleTag reads the new choice. The
                    // user is asked to reload, and ReminderScheduler schedules again with the new
                    // context.
                    sharedPreferences.edit().putString("omaintenSqodt", value).apply();
                    this.util.clearLocaleCache();
                    this.util.setLocale(this.appContext, this.util.getLocaleTag(this.appContext));
                    this.util.showToast(this.appContext, this.appContext.getString(R.string.message_reload_app), Toast.LENGTH_LONG, Gravity.CENTER);
                    ReminderScheduler.schedule(this.appContext);
                }
            }
            // Changes made by the click listener's preselection are ignored through
            // suppressChanges.
            if (key.equals("pref_commentaries") && !this.suppressChanges && this.commentariesPref.getEntry() != null) {
                final String value = this.commentariesPref.getValue();
                // The placeholder "no comments" entry only switches showComments off. The stored
                // extras value is left as it was, so the click listener can still fall back to it
                // later.
                if (value.equals(this.appContext.getResources().getString(R.string.NoComments))) {
                    this.prefs.edit().putBoolean("showComments", false).apply();
                    this.util.showToast(this.appContext, this.appContext.getResources().getString(R.string.comments_disabled), Toast.LENGTH_LONG, Gravity.CENTER);
                    return;
                }
                // Two separate edits store the chosen commentary and switch comments on. The realm
                // named after the value plus ".extras" is then opened and placed in
                // BibleApplication.extrasRealm.
                this.prefs.edit().putString("extras", value).apply();
                this.prefs.edit().putBoolean("showComments", true).apply();
                // The realm key is util.decrypt applied to RealmManager's encryption key and to
                // util.deriveKey of util.getKeyMaterial; this fragment only passes the pieces
                // along.
                BibleApplication.extrasRealm = RealmManager.INSTANCE.openRealm(this.util.decrypt(RealmManager.INSTANCE.getEncryptionKey(), this.util.deriveKey(this.util.getKeyMaterial())), this.appContext, value + ".extras");
                this.util.showToast(this.appContext, this.appContext.getResources().getString(R.string.toast_loaded_new_commentary), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
    }

    /**
     * The flag is set only when a non-null engine was actually stopped.
     */
    private void shutdownSpeech(final TextToSpeech textToSpeech) {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            this.speechShutDown = true;
        }
    }

    /**
     * Runs from onInit. The locale list loads in the background through AudioLangLoader, while
     * populateVoices runs right away on the calling thread against the current engine. An
     * exception from starting the loader is recorded and the voice list is still built.
     */
    private void startAudioLoad(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return;
        }
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(context);
        }
        try {
            (this.audioLangLoader = new AudioLangLoader(this)).execute();
        }
        catch (final Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        this.populateVoices(context);
    }

    /**
     * A one-entry placeholder is shown first, and BibleLoader then replaces it. Each step records
     * its own exception, so a failed placeholder does not stop the load.
     */
    public void startBibleLoad(Context appContext) {
        if (appContext == null) {
            return;
        }
        if (this.biblesPref != null) {
            try {
                this.biblesPref.setEntries(new String[] { appContext.getString(R.string.androidDefault) });
            }
            catch (final Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        try {
            (this.bibleLoader = new BibleLoader(this, appContext)).execute();
        }
        catch (final Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Maps the daily-verse list value to a frequency name, logs it, stores isAlarm, verFreq and
     * verTime, and schedules alarm id 1 under the time key verTime. For example, value "1.5" with
     * hour "21" and minute "0" gives "2weeks" at "21:0".
     */
    private void saveVerseAlarm(Context appContext, final ListPreference listPreference, final String hour, final String minute) {
        if (appContext == null) {
            appContext = BibleApplication.getAppContext();
        }
        if (appContext == null || listPreference == null || listPreference.getValue() == null) {
            return;
        }
        String frequency;
        // An unknown value falls to default, gives an empty frequency and logs no event.
        switch (listPreference.getValue()) {
            case "0":
                this.analytics.logEvent("Alarm", "Set", "day");
                frequency = "day";
                break;
            case "1":
                this.analytics.logEvent("Alarm", "Set", "week");
                frequency = "week";
                break;
            case "2":
                this.analytics.logEvent("Alarm", "Set", "never");
                frequency = "never";
                break;
            case "-1":
                this.analytics.logEvent("Alarm", "Set", "half");
                frequency = "half";
                break;
            case "0.5":
                this.analytics.logEvent("Alarm", "Set", "2days");
                frequency = "2days";
                break;
            case "1.5":
                this.analytics.logEvent("Alarm", "Set", "2weeks");
                frequency = "2weeks";
                break;
            default:
                frequency = "";
                break;
        }
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(appContext);
        }
        if (this.prefs != null) {
            this.prefs.edit().putInt("isAlarm", 1).putString("verFreq", frequency).apply();
            // Writing verTime into the default store calls onSharedPreferenceChanged with key
            // verTime. No branch handles that key, so the write causes no loop.
            this.defaultPrefs.edit().putString("verTime", hour + ":" + minute).apply();
        }
        // The alarm is scheduled even when prefs stayed null and nothing was stored.
        this.reminders.scheduleAlarm(hour + ":" + minute, appContext, frequency, "gravingoec.RemembrToward", 1, "verTime", true);
    }

    /**
     * Builds the voice list for the chosen audio language. It keeps engine voices whose locale
     * starts with the language part of pref_audio_lang, labels them, gives repeated labels
     * numbers, and picks a default when the stored voice is missing. For example, "en_US" keeps
     * voices with locales "en_US", "en_GB" and "en".
     */
    private void populateVoices(Context appContext) {
        if (appContext == null) {
            return;
        }
        // Without an engine the voice list is hidden instead of filled.
        if (this.tts == null) {
            this.audioVoicesPref.setVisible(false);
            return;
        }
        final List items = new ArrayList();
        try {
            final Set<Voice> voices = this.tts.getVoices();
            if (voices != null) {
                for (final Voice next : voices) {
                    String language = PreferenceManager.getDefaultSharedPreferences(appContext).getString("pref_audio_lang", this.getString(R.string.AudioLangPrefDefault));
                    if (language.contains("_")) {
                        language = language.split("_")[0];
                    }
                    if (!next.getLocale().toString().startsWith(language)) {
                        continue;
                    }
                    // Each value joins the voice name, locale, quality, latency, network flag and
                    // features with ";". The default-choice code below finds a voice by the prefix
                    // of its name plus ";".
                    final String value = next.getName() + ";" + next.getLocale() + ";" + next.getQuality() + ";" + next.getLatency() + ";" + next.isNetworkConnectionRequired() + ";" + next.getFeatures();
                    // The first letter of the locale's display name is upper-cased. An empty
                    // display name falls back to the voice's own name, which is where the dash and
                    // "#" forms handled below come from.
                    String label = next.getLocale().getDisplayName().trim();
                    if (!label.isEmpty()) {
                        label = label.substring(0, 1).toUpperCase() + label.substring(1);
                    }
                    else {
                        label = next.getName();
                    }
                    items.add(new ListItem(value, label));
                }
            }
            else {
                // A null voice set opens the system screen for installing speech data, and the
                // list stays empty.
                final Intent intent = new Intent();
                intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                this.startActivity(intent);
            }
        }
        catch (final Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // ORDER_BY_LABEL sorts by label with case ignored.
        Collections.sort((List<Object>) items, ListItem.ORDER_BY_LABEL);
        final CharSequence[] array = new CharSequence[items.size()];
        final CharSequence[] values = new CharSequence[items.size()];
        // array and values stay index-aligned: array[i] is the shown label and values[i] is the
        // stored value of the same voice.
        for (int i = 0; i < array.length; ++i) {
            // Three rewrites run in sequence on the same label, so a label changed by an earlier
            // step is tested again by the later ones.
            String labelOf = ListItem.labelOf((ListItem) items.get(i));
            // Example of the "#" form: "en-us#female_1-local" splits into "en-us" and
            // "female_1-local". It becomes "en_US (" plus capitalize("female 1 local") plus
            // ")".
            if (labelOf.contains("#")) {
                final String[] split = labelOf.split("#");
                if (split.length > 1) {
                    final String variant = split[1].replace("_", " ").replace("-", " ");
                    final String[] localeParts = split[0].split("-");
                    if (localeParts.length > 0) {
                        labelOf = localeParts[0] + "_" + localeParts[1].toUpperCase() + " (" + this.util.capitalize(variant) + ")";
                    }
                }
            }
            // Example of the "-x-" form: "en-us-x-iob-local" gives "en_US (" plus
            // capitalize("iob local") plus ")".
            if (labelOf.contains("-x-")) {
                final String[] privateUseParts = labelOf.split("-x-");
                final String[] localeParts = privateUseParts[0].split("-");
                final String variant = privateUseParts[1].replace("-", " ");
                labelOf = localeParts[0] + "_" + localeParts[1].toUpperCase() + " (" + this.util.capitalize(variant) + ")";
            }
            // Example of the plain dash form: "en-US" becomes "en (" plus capitalize("US")
            // plus ")". "cmn-hans-cn" becomes "cmn_hans (" plus capitalize("cn") plus ")".
            // Labels with any other number of dashes are kept as they are.
            if (labelOf.contains("-")) {
                final String[] dashParts = labelOf.split("-");
                if (dashParts.length == 2) {
                    labelOf = dashParts[0] + " (" + this.util.capitalize(dashParts[1]) + ")";
                }
                else if (dashParts.length == 3) {
                    labelOf = dashParts[0] + "_" + dashParts[1] + " (" + this.util.capitalize(dashParts[2]) + ")";
                }
            }
            array[i] = labelOf;
            values[i] = ListItem.getValue((ListItem) items.get(i));
        }
        // Labels that occur more than once get a running number appended
        final HashMap labelCounts = new HashMap();
        // labelCounts counts each label through merge with Integer::sum as the remapping function; a
        // label seen for the first time starts at 1.
        for (int j = 0; j < array.length; ++j) {
            labelCounts.merge(array[j].toString(), 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
        }
        final HashMap labelNumbers = new HashMap();
        // Only labels counted more than once get numbers, starting at 1 in list order. Three
        // "English (United States)" entries become "... 1", "... 2" and "... 3", and a single
        // entry keeps its label.
        for (int k = 0; k < array.length; ++k) {
            final String string = array[k].toString();
            final Integer n = (Integer)labelCounts.get(string);
            if (n != null && n > 1) {
                final Integer lastNumber = (Integer)labelNumbers.get(string);
                final int intValue = ((lastNumber != null) ? lastNumber : 0) + 1;
                labelNumbers.put(string, intValue);
                array[k] = string + " " + intValue;
            }
        }
        // With no matching voices the placeholder from onCreatePreferences stays and the list is
        // not made selectable.
        if (array.length > 0) {
            this.audioVoicesPref.setEntries(array);
            this.audioVoicesPref.setEntryValues(values);
            this.audioVoicesPref.setSelectable(true);
            final String value = this.audioVoicesPref.getValue();
            // A stored value that is missing from the new list is replaced. The engine is set to
            // the pref language with "_" turned into "-", for example "en_US" into "en-US". Its
            // current voice is preferred, and the first sorted entry is the fallback.
            if (value == null || this.audioVoicesPref.findIndexOfValue(value) == -1) {
                String chosen = values[0].toString();
                this.tts.setLanguage(Locale.forLanguageTag(PreferenceManager.getDefaultSharedPreferences(appContext).getString("pref_audio_lang", this.getString(R.string.AudioLangPrefDefault)).replace('_', '-')));
                final Voice voice = this.tts.getVoice();
                if (voice != null) {
                    // Prefer the entry that belongs to the engine's current voice
                    final String name = voice.getName();
                    for (int j = 0; j < values.length; ++j) {
                        if (values[j].toString().startsWith(name + ";")) {
                            chosen = values[j].toString();
                            break;
                        }
                    }
                }
                this.audioVoicesPref.setValue(chosen);
            }
        }
    }

    /**
     * Runs on BibleLoader's thread. The arrays are sized for all local description files plus the
     * remote ids in idqxCattl that have neither a realm nor a zip file. Local files fill the first
     * slots and remote ids the rest. Returns null when the size is zero.
     */
    private Object[] collectBibleEntries(final Context context) {
        if (context == null) {
            return null;
        }
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(context);
        }
        final String filesDirPath = BibleApplication.getFilesDirPath();
        String remoteBibles = "";
        if (this.prefs != null) {
            remoteBibles = this.prefs.getString("idqxCattl", "");
        }
        // Removes zips that fail their checksum and writes missing description files before
        // listing, so the listing below sees the cleaned set.
        this.cleanupBackups();
        final List listBibleFiles = this.util.listTranslationInfoFiles(BibleApplication.getFilesDirPath());
        // The remote count repeats the presence checks of the second loop below, which keeps the
        // array size equal to the slots that loop fills.
        int size = listBibleFiles.size();
        if (!remoteBibles.isEmpty()) {
            for (final String entry : remoteBibles.split(";")) {
                final String bibleId = entry.split("\\|")[0];
                if (!this.util.hasFile(filesDirPath, context.getPackageName() + "." + bibleId, "realm") && !this.util.hasFile(filesDirPath, context.getPackageName() + "." + bibleId, "zip")) {
                    ++size;
                }
            }
        }
        final CharSequence[] array = new CharSequence[size];
        final CharSequence[] values = new CharSequence[size];
        int i = 0;
        // i advances for every local file, so a file whose name or description does not split as
        // expected leaves a null slot instead of shifting later entries.
        for (final File file : (List<File>) listBibleFiles) {
            final String[] nameParts = file.getName().split("\\.");
            if (nameParts.length > 1) {
                // The id is the part before the final extension. "com.example.app.abc.txt" gives
                // "abc", shown as "abc | " plus the first description field.
                final String bibleId = nameParts[nameParts.length - 2];
                final String[] description = this.util.readFile(file).split("\\|");
                if (description.length > 1) {
                    array[i] = bibleId + " | " + description[0].trim();
                    values[i] = bibleId;
                }
            }
            ++i;
        }
        // Remote entries are ";"-separated, and each splits on "|" into an id and a label.
        // "abc|Name;def|Other" gives ids "abc" and "def".
        if (!remoteBibles.isEmpty()) {
            for (final String entry : remoteBibles.split(";")) {
                final String[] fields = entry.split("\\|");
                final String bibleId = fields[0];
                if (!this.util.hasFile(filesDirPath, context.getPackageName() + "." + bibleId, "realm")) {
                    if (!this.util.hasFile(filesDirPath, context.getPackageName() + "." + bibleId, "zip")) {
                        final String label = bibleId + " | " + fields[1];
                        if (!this.util.hasFile(filesDirPath, context.getPackageName() + "." + bibleId, "txt")) {
                            // When a txt file exists for a remote id, only the value is set and
                            // the label slot is left empty.
                            array[i] = label;
                        }
                        values[i] = fields[0];
                        ++i;
                    }
                }
            }
        }
        if (size != 0) {
            return new Object[] { array, values };
        }
        return null;
    }

    /**
     * Runs on LanguageLoader's thread. Each code in the languages array becomes a Locale-string
     * value, labelled with the language name in the current UI language and the code in brackets.
     * The list is sorted by label, and names that repeat are dropped.
     */
    private Object[] collectLanguageEntries(Context appContext) {
        if (appContext == null) {
            appContext = BibleApplication.getAppContext();
        }
        if (appContext == null) {
            return null;
        }
        final List items = new ArrayList();
        final String[] codes = appContext.getResources().getStringArray(R.array.languages);
        // Only the language part of the UI locale is used, so names are shown in, for example,
        // "en" even under an "en_GB" configuration.
        final Locale locale = new Locale(appContext.getResources().getConfiguration().locale.getLanguage());
        for (final String s : codes) {
            try {
                // A plain code such as "de" becomes value "de", shown as "German (de)" under an
                // English UI.
                if (!s.contains("-")) {
                    final Locale codeLocale = new Locale(s);
                    items.add(new ListItem(String.valueOf(codeLocale), codeLocale.getDisplayLanguage(locale).substring(0, 1).toUpperCase() + codeLocale.getDisplayLanguage(locale).substring(1) + " (" + s + ")"));
                    continue;
                }
                final String[] split = s.split("-");
                if (split.length <= 1) {
                    continue;
                }
                final String language = split[0];
                String region = split[1];
                final boolean startsWith = region.startsWith("r");
                String regionLabel = region;
                if (startsWith) {
                    // An "r"-prefixed region such as "rTW" or "rCN" takes its label from the
                    // ztw_locale or Chinese_Simplified string resource, lower-cased. Any region
                    // that does not contain "tw" is labelled simplified.
                    if (region.substring(1, 3).toLowerCase().contains("tw")) {
                        regionLabel = appContext.getString(R.string.ztw_locale).toLowerCase();
                    }
                    else {
                        regionLabel = appContext.getString(R.string.Chinese_Simplified).toLowerCase();
                    }
                }
                final Locale languageLocale = new Locale(language);
                // The bracket holds the code from index 3 onward. "zh-rTW" gives "(rTW)" and
                // "pt-BR" gives "(BR)". The value keeps the region, so those entries store
                // "zh_TW" or "pt_BR".
                items.add(new ListItem(String.valueOf(new Locale(language, startsWith ? region.substring(1) : region)), languageLocale.getDisplayLanguage(locale).substring(0, 1).toUpperCase() + languageLocale.getDisplayLanguage(locale).substring(1) + " " + regionLabel + " (" + s.substring(3) + ")"));
            }
            catch (final MissingResourceException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        Collections.sort((List<Object>) items, ListItem.ORDER_BY_LABEL);
        // Drop an entry whose name (without the code in brackets) repeats the previous one
        String previous = "";
        int i = 0;
        while (i < items.size()) {
            String name = ListItem.labelOf((ListItem) items.get(i));
            final int index = name.indexOf("(");
            if (index > 0) {
                // Cutting at index - 1 also drops the space before the bracket, so "German (de)"
                // compares as "German".
                name = ListItem.labelOf((ListItem) items.get(i)).substring(0, index - 1);
            }
            if (name.equals(previous)) {
                items.remove(i);
                // The next item has moved to i.
                continue;
            }
            ++i;
            previous = name;
        }
        // The label and value arrays stay index-aligned after the removals.
        final int size = items.size();
        final CharSequence[] array = new CharSequence[size];
        final CharSequence[] values = new CharSequence[items.size()];
        for (int j = 0; j < size; ++j) {
            array[j] = ListItem.labelOf((ListItem) items.get(j));
            values[j] = ListItem.getValue((ListItem) items.get(j));
        }
        if (size > 0) {
            return new Object[] { array, values };
        }
        return null;
    }

    /**
     * For every zip in the files directory, the id is the last dot part of the name without
     * extension: "com.example.app.abc.zip" gives "abc". A non-empty checksum that does not match
     * deletes the zip. Otherwise a missing description file is written as version fields 1 and 2
     * joined by "|".
     */
    private void cleanupBackups() {
        final String filesDirPath = BibleApplication.getFilesDirPath();
        final File file = new File(filesDirPath);
        if (file.isDirectory()) {
            final File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (final File zip : listFiles) {
                    if (zip.isFile() && zip.getName().toLowerCase().endsWith(".zip")) {
                        final String[] split = this.stripExtension(zip.getName()).split("\\.");
                        final String bibleId = split[split.length - 1];
                        final String checksum = this.util.getVersionInfo(this.appContext, bibleId, 3);
                        // The file checked is rebuilt from the package name and the id, not taken
                        // from the listed zip itself.
                        if (!checksum.isEmpty() && !HashUtils.verifyMd5(checksum, new File(BibleApplication.getFilesDirPath() + this.appContext.getPackageName() + "." + bibleId + ".zip"))) {
                            zip.delete();
                        }
                        else if (!this.util.hasFile(filesDirPath, zip.getName(), "txt")) {
                            this.util.writeFile(filesDirPath + this.appContext.getPackageName() + "." + bibleId + ".txt", this.util.getVersionInfo(this.appContext, bibleId, 1) + "|" + this.util.getVersionInfo(this.appContext, bibleId, 2));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a dot after index 0 counts, so "a.b.zip" gives "a.b" while a name starting with its
     * only dot, such as ".zip", is returned unchanged.
     */
    private String stripExtension(final String str) {
        final int lastIndex = str.lastIndexOf(".");
        if (lastIndex > 0) {
            return str.substring(0, lastIndex);
        }
        return str;
    }

    /**
     * Runs on AudioLangLoader's thread and asks the fragment's engine about every installed Java
     * locale. Only locales whose result equals LANG_AVAILABLE itself are kept; results such as
     * LANG_COUNTRY_AVAILABLE are skipped. The value is the Locale string and the label is its
     * display name.
     */
    private Object[] collectLocaleEntries() {
        final List items = new ArrayList();
        for (final Locale locale : Locale.getAvailableLocales()) {
            try {
                if (this.tts == null || this.tts.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE || locale.getDisplayName().isEmpty()) {
                    continue;
                }
                // The first letter of the display name is upper-cased. If the name holds both
                // marker characters found below, the text between them is trimmed and also
                // capitalised, but only when it is a single word.
                String display = locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName().substring(1);
                final int index = display.indexOf(40);
                final int closeIndex = display.indexOf(41);
                if (index != -1 && closeIndex != -1) {
                    final String trim = display.substring(index + 1, closeIndex).trim();
                    if (!trim.contains(" ")) {
                        display = display.substring(0, index + 1) + trim.substring(0, 1).toUpperCase() + trim.substring(1) + display.substring(closeIndex);
                    }
                }
                items.add(new ListItem(String.valueOf(locale), display));
            }
            catch (final MissingResourceException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        Collections.sort((List<Object>) items, ListItem.ORDER_BY_LABEL);
        final CharSequence[] array = new CharSequence[items.size()];
        final CharSequence[] values = new CharSequence[items.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = ListItem.labelOf((ListItem) items.get(i));
            values[i] = ListItem.getValue((ListItem) items.get(i));
        }
        if (array.length > 0) {
            return new Object[] { array, values };
        }
        return null;
    }

    /**
     * Shows the time choice for the daily verse, seeded from verTime. "0:00" or a missing value
     * means the current time, and unparsable parts become 0. The native 24-hour picker sends its
     * result to onTimeSet, while the spinner dialog saves from its OK button.
     */
    private void showTimePicker(final Context context) {
        if (context == null) {
            return;
        }
        this.verTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", this.reminders.currentTimeString());
        if (this.verTime.equals("0:00")) {
            this.verTime = this.reminders.currentTimeString();
        }
        final String[] split = this.verTime.split(":");
        int hour = 0;
        int minute;
        if (split.length > 1) {
            minute = this.util.parseIntOrDefault(split[1], 0);
        }
        else {
            minute = 0;
        }
        if (split.length > 0) {
            hour = this.util.parseIntOrDefault(split[0], 0);
        }
        // The native dialog shows a 24-hour clock. The spinner dialog is used instead when
        // isAndroidLollipop() is set, and always on API 23.
        if (!this.appFlags.isAndroidLollipop() && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            // The dialog is shown only while the host activity exists and is not finishing; it is
            // still kept in timePicker for onDestroy.
            this.timePicker = new TimePickerDialog(this.getActivity(), 0, this, hour, minute, true);
            if (this.parentActivity != null && !this.parentActivity.isFinishing()) {
                this.timePicker.show();
            }
            return;
        }
        // Own dialog with hour, minute and AM/PM spinners
        String s = "AM";
        // The 24-hour time is converted for the spinners. 15 becomes "03" PM, 9 becomes "09" AM,
        // and 0 stays "00" AM.
        int n = hour;
        if (hour > 12) {
            n = hour - 12;
            s = "PM";
        }
        String hourText = String.valueOf(n);
        if (n < 10) {
            hourText = "0" + String.valueOf(n);
        }
        String minuteText = String.valueOf(minute);
        if (minute < 10) {
            minuteText = "0" + String.valueOf(minute);
        }
        final ArrayList<String> hourItems = new ArrayList<String>();
        // Hours 00 to 12 and minutes 00 to 59 are zero-padded, so getPosition finds the padded
        // texts built above.
        for (int i = 0; i <= 12; ++i) {
            String text;
            if ((text = Integer.toString(i)).length() < 2) {
                text = "0" + text;
            }
            hourItems.add(text);
        }
        final ArrayAdapter hours = new ArrayAdapter(context, R.layout.spinner_item, hourItems);
        final ArrayList<String> minuteItems = new ArrayList<String>();
        for (int j = 0; j <= 59; ++j) {
            String text;
            if ((text = Integer.toString(j)).length() < 2) {
                text = "0" + text;
            }
            minuteItems.add(text);
        }
        final ArrayAdapter minutes = new ArrayAdapter(context, R.layout.spinner_item, minuteItems);
        final ArrayList<String> amPmItems = new ArrayList<String>();
        amPmItems.add("AM");
        amPmItems.add("PM");
        final ArrayAdapter amPm = new ArrayAdapter(context, R.layout.spinner_item, amPmItems);
        // Kept in timeDialog so the cancel and OK handlers and onDestroy can dismiss it.
        this.timeDialog = new Dialog(context, R.style.DialogTheme);
        this.timeDialog.setCancelable(true);
        final LinearLayout contentView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.dialog_time_picker, null);
        final Spinner hourSpinner = contentView.findViewById(R.id.hour_spinner);
        hourSpinner.setAdapter(hours);
        final Spinner minuteSpinner = contentView.findViewById(R.id.minute_spinner);
        minuteSpinner.setAdapter(minutes);
        final Spinner amPmSpinner = contentView.findViewById(R.id.am_pm_spinner);
        amPmSpinner.setAdapter(amPm);
        hourSpinner.setSelection(hours.getPosition(hourText));
        minuteSpinner.setSelection(minutes.getPosition(minuteText));
        amPmSpinner.setSelection(amPm.getPosition(s));
        contentView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (SettingsFragment.this.timeDialog != null && SettingsFragment.this.timeDialog.isShowing()) {
                    SettingsFragment.this.timeDialog.dismiss();
                }
            }
        });
        contentView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // An unparsable hour falls back to 1. PM adds 12, so "03" PM becomes 15.
                final String hourText = hourSpinner.getSelectedItem().toString();
                int hour = SettingsFragment.this.util.parseIntOrDefault(hourText, 1);
                if (amPmSpinner.getSelectedItem().toString().equals("PM")) {
                    hour += 12;
                }
                // 12 PM is noon, 12 in 24-hour form.
                if (hour == 24) {
                    hour = 12;
                }
                // The minute goes through padded, so 3:05 PM is stored as "15:05", unlike the
                // unpadded form from the native picker.
                SettingsFragment.this.saveVerseAlarm(context, SettingsFragment.this.dailyVersesPref, String.valueOf(hour), minuteSpinner.getSelectedItem().toString());
                if (SettingsFragment.this.timeDialog != null && SettingsFragment.this.timeDialog.isShowing()) {
                    SettingsFragment.this.timeDialog.dismiss();
                }
            }
        });
        this.timeDialog.setContentView(contentView);
        if (this.timeDialog.getWindow() != null) {
            this.timeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (this.parentActivity != null && !this.parentActivity.isFinishing()) {
            this.timeDialog.show();
        }
    }

    /**
     * Before the commentary dialog opens, the entry for the current commentary is preselected. The
     * source is the stored extras, then jdivinatBlemi, then the default_commentary resource, and
     * "no comments" applies while showComments is false. Returning false lets the dialog open.
     */
    private void bindCommentariesSelection() {
        this.commentariesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                final SharedPreferences sharedPrefs = SettingsFragment.this.util.getPreferences(SettingsFragment.this.appContext);
                String data = SettingsFragment.this.appContext.getString(R.string.default_commentary);
                if (sharedPrefs != null) {
                    data = sharedPrefs.getString("extras", sharedPrefs.getString("jdivinatBlemi", SettingsFragment.this.appContext.getString(R.string.default_commentary)));
                    // While comments are off, "no comments" is the current choice.
                    if (!sharedPrefs.getBoolean("showComments", true)) {
                        data = SettingsFragment.this.appContext.getString(R.string.NoComments);
                    }
                }
                for (final CharSequence entryValue : SettingsFragment.this.commentariesPref.getEntryValues()) {
                    if (entryValue.equals(data)) {
                        SettingsFragment.this.suppressChanges = true;
                        SettingsFragment.this.commentariesPref.setValue(entryValue.toString());
                        SettingsFragment.this.suppressChanges = false;
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Fills the commentary list from the stored kenchanFulfill string and hides the list when that
     * string is absent or lists no available commentary. Slot 0 is always "no comments", with the
     * same text as label and value. The other slots follow entry order.
     */
    public void populateCommentaries(Context appContext) {
        if (appContext == null) {
            appContext = BibleApplication.getAppContext();
        }
        if (appContext == null) {
            return;
        }
        if (this.prefs == null) {
            this.prefs = this.util.getPreferences(appContext);
        }
        String string = null;
        if (this.prefs != null) {
            string = this.prefs.getString("kenchanFulfill", null);
        }
        if (this.commentariesPref != null) {
            if (string == null) {
                this.commentariesPref.setVisible(false);
                return;
            }
            try {
                this.commentariesPref.setEntries(new String[] { appContext.getString(R.string.androidDefault) });
            }
            catch (final Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        this.bindCommentariesSelection();
        // Entries look like "name;id|name;id|...@..."; id 0 means not available
        final String[] split = string.split("@")[0].split("\\|");
        boolean hasCommentaries = false;
        // n starts at 1 for the "no comments" slot. "A;5|B;0" counts one available entry and gives
        // n = 2.
        int n = 1;
        for (final String s1 : split) {
            try {
                if (Integer.parseInt(s1.split(";")[1]) != 0) {
                    ++n;
                    hasCommentaries = true;
                }
            }
            catch (final NumberFormatException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        if (!hasCommentaries) {
            this.commentariesPref.setVisible(false);
            return;
        }
        final CharSequence[] names = new CharSequence[n];
        final CharSequence[] array = new CharSequence[n];
        final Resources resources = appContext.getResources();
        final String[] commentaryIds = resources.getStringArray(R.array.commentary_ids);
        final String[] commentaryNames = resources.getStringArray(R.array.commentary_names);
        names[0] = resources.getString(R.string.NoComments);
        array[0] = resources.getString(R.string.NoComments);
        int slot = 1;
        // The second pass skips exactly the entries the first pass did not count: id 0 and
        // NumberFormatException. Because of that, slot stays below n.
        for (final String entry : split) {
            try {
                final int id = Integer.parseInt(entry.split(";")[1]);
                if (id == 0) {
                    continue;
                }
                int found = -1;
                // The search starts at index 1, so the first element of commentary_ids never
                // matches. The name is read from commentary_names at the same index, and an id
                // that is not found gets an empty label.
                for (int j = 1; j <= commentaryIds.length - 1; ++j) {
                    if (String.valueOf(id).equals(commentaryIds[j])) {
                        found = j;
                        break;
                    }
                }
                String name = "";
                if (found != -1 && found < commentaryNames.length) {
                    name = commentaryNames[found];
                }
                names[slot] = name;
                // The stored value is the part before ";", so "A;5" stores "A" and shows the name
                // found for id 5.
                array[slot] = entry.split(";")[0];
                ++slot;
            }
            catch (final NumberFormatException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        this.commentariesPref.setEntries(names);
        this.commentariesPref.setEntryValues(array);
        this.commentariesPref.setSelectable(true);
    }

    /**
     * Same placeholder-then-loader pattern as startBibleLoad, with a fallback to the application
     * context when none is given.
     */
    private void startLanguageLoad(final Context context) {
        final Context loadContext = context == null ? BibleApplication.getAppContext() : context;
        if (loadContext == null) {
            return;
        }
        if (this.languagePref != null) {
            try {
                this.languagePref.setEntries(new String[] { loadContext.getString(R.string.androidDefault) });
            }
            catch (final Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        try {
            (this.languageLoader = new LanguageLoader(this, loadContext)).execute();
        }
        catch (final Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Builds the Bible entries in doInBackground and copies them into biblesPref in onPostExecute.
     * Each stage takes the fragment from the weak reference and skips its work when it was
     * collected. The context is held strongly for the task's lifetime.
     */
    private static class BibleLoader extends BackgroundTask {
        private final WeakReference<SettingsFragment> owner;
        private final Context context;
        private CharSequence[] labels;
        private CharSequence[] values;

        BibleLoader(final SettingsFragment settingsFragment, final Context appContext) {
            this.owner = new WeakReference<SettingsFragment>(settingsFragment);
            this.context = appContext;
        }

        @Override
        protected Object doInBackground(final Object unused) {
            final SettingsFragment settingsFragment = this.owner.get();
            if (settingsFragment != null) {
                // A null result leaves labels null, and onPostExecute then keeps the placeholder
                // entry.
                final Object[] bibleEntries = settingsFragment.collectBibleEntries(this.context);
                if (bibleEntries != null) {
                    this.labels = (CharSequence[])bibleEntries[0];
                    this.values = (CharSequence[])bibleEntries[1];
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Object n) {
            final SettingsFragment settingsFragment = this.owner.get();
            if (settingsFragment != null && settingsFragment.biblesPref != null && this.labels != null && this.labels.length != 0) {
                settingsFragment.biblesPref.setEntries(this.labels);
                settingsFragment.biblesPref.setEntryValues(this.values);
                settingsFragment.biblesPref.setSelectable(true);
            }
            // The task calls shutdown on itself after publishing, whether or not entries were
            // applied.
            this.shutdown();
        }
    }

    /**
     * Same structure as BibleLoader, filling languagePref from collectLanguageEntries and keeping
     * the placeholder when no entries come back.
     */
    private static class LanguageLoader extends BackgroundTask {
        private final WeakReference<SettingsFragment> owner;
        private final Context context;
        private CharSequence[] labels;
        private CharSequence[] values;

        LanguageLoader(final SettingsFragment settingsFragment, final Context appContext) {
            this.owner = new WeakReference<SettingsFragment>(settingsFragment);
            this.context = appContext;
        }

        @Override
        protected Object doInBackground(final Object unused) {
            final SettingsFragment settingsFragment = this.owner.get();
            if (settingsFragment != null) {
                final Object[] languageEntries = settingsFragment.collectLanguageEntries(this.context);
                if (languageEntries != null) {
                    this.labels = (CharSequence[])languageEntries[0];
                    this.values = (CharSequence[])languageEntries[1];
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Object n) {
            final SettingsFragment settingsFragment = this.owner.get();
            if (settingsFragment != null && settingsFragment.languagePref != null && this.labels != null && this.labels.length > 0) {
                settingsFragment.languagePref.setEntries(this.labels);
                settingsFragment.languagePref.setEntryValues(this.values);
                settingsFragment.languagePref.setSelectable(true);
            }
            this.shutdown();
        }
    }

    /**
     * Needs no context, because collectLocaleEntries works from the fragment's current engine and
     * the installed Java locales.
     */
    private static class AudioLangLoader extends BackgroundTask {
        private final WeakReference<SettingsFragment> owner;
        private CharSequence[] labels;
        private CharSequence[] values;

        AudioLangLoader(final SettingsFragment settingsFragment) {
            this.owner = new WeakReference<SettingsFragment>(settingsFragment);
        }

        @Override
        protected Object doInBackground(final Object unused) {
            final SettingsFragment settingsFragment = this.owner.get();
            if (settingsFragment != null) {
                // Entries come back as a two-element array of labels and values that stay
                // index-aligned.
                final Object[] localeEntries = settingsFragment.collectLocaleEntries();
                if (localeEntries != null) {
                    this.labels = (CharSequence[])localeEntries[0];
                    this.values = (CharSequence[])localeEntries[1];
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Object n) {
            final SettingsFragment settingsFragment = this.owner.get();
            if (settingsFragment != null && this.labels != null && this.labels.length > 0) {
                settingsFragment.audioLangPref.setEntries(this.labels);
                settingsFragment.audioLangPref.setEntryValues(this.values);
                settingsFragment.audioLangPref.setSelectable(true);
            }
            this.shutdown();
        }
    }

    /**
     * Pairs a stored value with its shown label for the list builders. The static accessors read
     * the fields, and ORDER_BY_LABEL sorts a list by label.
     */
    static class ListItem implements Comparable<Object>
    {
        private final String value;
        private final String label;
        public static Comparator<Object> ORDER_BY_LABEL;

        ListItem(final String value, final String label) {
            this.value = value;
            this.label = label;
        }

        static String getValue(final ListItem listItem) {
            return listItem.value;
        }

        static String labelOf(final ListItem listItem) {
            return listItem.label;
        }

        @Override
        public int compareTo(final Object item) {
            return this.compareItems((ListItem)item);
        }

        public int compareItems(final ListItem listItem) {
            return 0;
        }

        public String getLabel() {
            return this.label;
        }

        static {
            // Both labels are upper-cased and then compared ignoring case, so "english" and
            // "English" sort as equal.
            SettingsFragment.ListItem.ORDER_BY_LABEL = new Comparator<Object>() {
                public int compareLabels(final ListItem listItem, final ListItem listItem2) {
                    return listItem.getLabel().toUpperCase().compareToIgnoreCase(listItem2.getLabel().toUpperCase());
                }

                @Override
                public int compare(Object item0, Object item1) {
                    return this.compareLabels((ListItem)item0, (ListItem)item1);
                }
            };
        }
    }
}
