/*
 * Shows one chapter of a book as a list of verse rows and handles reading it aloud, marking,
 * sharing, searching and moving between chapters. loadChapter reads verses, intros and parallel
 * text from three realm databases on a worker thread and hands them to applyChapterData on the
 * main thread, which builds a fresh adapter from createAdapter and scrolls to the requested verse.
 * Speech goes through one static TextToSpeech engine: startSpeech creates it, speakChapter or
 * speakVerse queue tagged utterances, and the utterance listener scrolls the list and moves to the
 * next chapter once the number of finished utterances reaches the number queued. Marking passes
 * the chosen verse through preference keys from showMarkSheet to bcisterNoxhr, which handles the
 * mark sheet's buttons. The lifecycle methods open the realms in onStart, close them in onStop and
 * onDestroy, and stop speech only when the screen is finishing.
 */
package contemporary.english.bible.playedsajzf;

import app.ads.AdManager;
import app.ads.AdMobAdLoader;
import app.ads.InterstitialAdManager;
import app.ads.PangleAdLoader;

import adapters.DetailAdapter;
import adapters.IconTextAdapter;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import app.AnimIds;
import app.AnimatorIds;
import app.LayoutIds;
import app.AttrIds;
import app.BaseActivity;
import app.ColorIds;
import app.DrawableIds;
import app.IdIds;
import app.StringIds;

import callbacks.AppLogger;
import callbacks.ChapterSelectListener;
import listeners.ChapterMenuListener;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;

import app.backup.ChapterPickerDialog;
import app.backup.FontSizeDialog;
import app.backup.VerseActionDialog;

import io.realm.Realm;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;

import models.BookInfo;
import models.Verse;

import app.ads2.ConnectionSpeedProbe;
import app.ads2.IconLabel;
import app.ads2.SnackbarHelper;
import app.ads2.VerseLinkMovementMethod;
import app.ads2.VerseStore;
import contemporary.english.bible.activities.SearchActivity;
import contemporary.english.bible.activities.FavoritesActivity;

/**
 * Receives the search query callbacks, chapter picks, note updates and chapter changes through the
 * implemented interfaces. The helpers it uses throughout (adConsentStore, settingsHelper,
 * appUtils, imageHelper, preferences, analytics, baseContext and wordList) are not declared here,
 * so they come from BaseActivity or its ancestors.
 */
public class AmazemeGenerat extends BaseActivity implements SearchView.OnQueryTextListener, ChapterSelectListener, AppLogger, ChapterMenuListener {

    /**
     * Static, so the engine outlives a recreated activity. Because it is a SoftReference the
     * system may reclaim the engine, so every use checks both the field and get() for null.
     * stopSpeech sets the field to null, and getTextToSpeech hands it to the listener classes.
     */
    private static SoftReference ttsRef;
    /**
     * Both fields are static and are filled once by initSearchManager on a worker thread.
     * onCreateOptionsMenu attaches the searchable info only when both are non-null, so a menu
     * built before that lookup finishes gets none.
     */
    private static SearchableInfo searchableInfo;
    private static SearchManager searchManager;
    /**
     * Fallback for the "jdivinatBlemi" preference, which names the realm that holds the verses. It
     * is set in onCreate before any realm is opened or any menu item checks for the extras file.
     */
    private static String defaultRealmName;

    /**
     * Theme colors, read once in onCreate. createAdapter paints rows with them, and
     * onCreateContextMenu compares a row's background with backgroundColor and textColor to tell a
     * plain or target row from a user-marked one.
     */
    private int backgroundColor;
    private int highlightTextColor;
    private int accentColor;
    private int mutedColor;
    /**
     * Zero until the first image share. It is then set to a style picked by imageHelper, and later
     * shares on this screen reuse that style.
     */
    private int shareImageStyle;
    /**
     * Comes from the "modType" preference, default 1. The value 2 selects the alternate mode icon
     * and label in both menus and draws a marked row's number, label and icon in the highlight
     * text color.
     */
    private int modType;
    /**
     * spokenDone counts onDone callbacks and queuedCount counts the items speakChapter queued.
     * speakChapter resets both to zero, and when they become equal the listener schedules the next
     * chapter.
     */
    private int spokenDone;
    private int queuedCount;
    /**
     * The list position that reading follows. Position 0 is the header row, so verse n is at
     * position n. Each finished SilenceVerse utterance adds one.
     */
    private int scrollIndex;
    private int orientation;
    /**
     * Captured in onCreate before any adapter is set. The footer's back-to-top button uses it as
     * its target position.
     */
    private int firstVisiblePosition;
    /**
     * Speech settings from the default preferences, reread on every startSpeech call. Speed and
     * pitch are stored as tenths, so 12 becomes 1.2, and 0 means the value was never set.
     */
    private double speechRate;
    private double speechPitch;
    private String bookName;
    private String audioLang;
    private String audioVoices;
    /**
     * chapterIntro and bookIntro hold HTML from the extras realm. bookIntro is only loaded for
     * chapter 1; for every other chapter it is an empty string.
     */
    private String chapterIntro;
    private String bookIntro;
    private String verseNote;
    /**
     * Records where the screen was opened from, taken from the intent extra "znarroZurisha".
     * Values used here are "Search", "Daily", "Remember", "After" and "btxwoApproac", and
     * navigation assigns "Verse". It decides whether the target row is drawn inverted, whether an
     * interstitial is shown and where back leads.
     */
    private String launchSource;
    /**
     * True once the engine has initialised with SUCCESS. onResume sets it to false after audio
     * settings change, so the next listen request goes through startSpeech again and builds an
     * engine with the new settings.
     */
    private boolean ttsEnabled;
    /**
     * True while the search view is expanded or a query is being typed. speakVerse refuses to
     * speak while it is true, and applySearchResults drops results that arrive after it has gone
     * false.
     */
    private boolean searching;
    /**
     * These display toggles are saved under "showComments", "showNotes", "showNumbers" and
     * "omerciesDeferre". onTopMenuToggle flips them and rebuilds the adapter, and createBottomMenu
     * chooses its labels from them.
     */
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    private boolean showDeferred;
    private boolean adsBlocked;
    /**
     * Set by a new intent or by an orientation change. While it is true, applyChapterData shows no
     * interstitial; chapter navigation clears it.
     */
    private boolean needsReload;
    /**
     * speaking means chapter reading is in progress and should carry on into the next chapter.
     * ttsActive is set while a single verse is read. stopReading(0) clears both flags, and any
     * other action clears only ttsActive.
     */
    private boolean speaking;
    private boolean ttsActive;
    private boolean noBanner;
    /**
     * Record which view a long press came from. Each is set just before openContextMenu and
     * cleared in onContextMenuClosed, and onContextItemSelected uses them to choose which text to
     * copy or act on.
     */
    private boolean longPressedExtra;
    private boolean longPressedNote;
    private boolean longPressedLink;
    /**
     * forceScroll makes the next onChapterSelected scroll even when the verse has not changed, and
     * is cleared there. pendingScroll asks applyChapterData to scroll to verseNumber once, after
     * the next load.
     */
    private boolean forceScroll;
    private boolean pendingScroll;
    private TextView headerView;
    private SharedPreferences audioPrefs;
    private TextView toolbarTitle;
    private AdManager adManager;
    private TextView emptyView;
    private InterstitialAdManager interstitialAdManager;
    private ImageView speechToggleButton;
    private AdMobAdLoader adMobLoader;
    private ImageView prevPageButton;
    private PangleAdLoader pangleAdLoader;
    private ImageView nextPageButton;
    /**
     * bookNumber is the book's position, from 1 to totalBooks. It drives the navigation limits and
     * the saved "lastBook" preference. bookId is the group value from BookInfo that the verse and
     * extras queries receive.
     */
    private int bookNumber;
    private ImageView prevBottomButton;
    private int chapterNumber;
    private ImageView nextBottomButton;
    private int chapterCount;
    private ImageView bottomMenuButton;
    private int bookId;
    /**
     * Overwritten on every getView call, so these hold the row that was bound most recently.
     */
    private View selectedRow;
    private int verseNumber;
    private DetailAdapter.DetailViewHolder selectedHolder;
    /**
     * Set to 1 when the screen was opened for the daily verse. The target row is then drawn
     * inverted and the value is passed to FontSizeDialog. navigateChapter resets it to 0.
     */
    private int dailyFlag;
    private DetailAdapter verseAdapter;
    /**
     * Reset to 0 when the utterance listener is installed. speakChapter queues the title and
     * intros only while it is 0.
     */
    private int speechStage;
    private AppCompatActivity activity;
    /**
     * Highlight key of the row being bound or clicked; 0 means the verse is unmarked.
     */
    private int rowHighlight;
    private Menu optionsMenu;
    /**
     * Number of books, from the "bookTotal" preference with default 0. The next-button limit and
     * cross-book navigation both test against it.
     */
    private int totalBooks;
    private RelativeLayout loadingLayout;
    private int textColor;
    private LinearLayout selectorLayout;
    private BottomSheetDialog bottomSheet;
    private FrameLayout adContainer;
    private ViewGroup contentRoot;
    private ProgressDialog progressDialog;
    /**
     * List scroll state, saved in onPause and restored in onResume.
     */
    private Parcelable listState;
    private UtteranceProgressListener utteranceListener;
    /**
     * verses holds the chapter's Verse objects in order, so verse n is at index n - 1, and every
     * lookup bounds-checks that index first. notes holds the parallel version's verses, or null
     * when settingsRealmEnabled is false.
     */
    private ArrayList verses;
    private ArrayList notes;
    /**
     * The verse that the latest click, long press or sheet action refers to. Its favorite,
     * highlight and note values are changed in place, so the next adapter refresh shows the change
     * without reloading the chapter.
     */
    private Verse selectedVerse;
    private CustomPowerMenu bottomMenu;
    private final SnackbarHelper snackbarHelper = SnackbarHelper.INSTANCE;
    /**
     * Opened in onStart and closed in onStop and onDestroy. speakVerse reads commentary from
     * extrasRealm, and the notes toggle checks userRealm. loadChapter does not use these
     * instances; it opens its own on its worker thread.
     */
    private Realm verseRealm = null;
    private Realm extrasRealm = null;
    private Realm userRealm = null;
    /**
     * Posts the delayed new-intent notice. onPause and onDestroy remove pendingRunnable from it.
     */
    private final ChapterHandler chapterHandler = new ChapterHandler(this);
    /**
     * Only the most recently posted runnable is kept, and each new post replaces the reference.
     * onPause and onDestroy can therefore cancel just that one.
     */
    private Runnable pendingRunnable;

    // Handles selections in the bottom options menu
    private final OnMenuItemClickListener bottomMenuListener = new OnMenuItemClickListener() {
        @Override
        public void onItemClick(int index, Object item) {
            handleSelection(index, (IconLabel) item);
        }

        public void handleSelection(int index, IconLabel item) {
            if (index == 0) {
                ChapterPickerDialog.INSTANCE.showChapterPicker(baseContext, bookNumber, bookName);
                return;
            }
            if (index == 1) {
                FontSizeDialog.INSTANCE.showFontSizeDialog(baseContext, verseNumber, bookNumber, chapterNumber,
                        chapterCount, bookName, dailyFlag, activity.getClass().getSimpleName());
                return;
            }
            if (index == 2) {
                adConsentStore.toggleNightMode(baseContext, modType, "Verses");
                return;
            }
            if (index == 3) {
                onTopMenuToggle(2);
                return;
            }
            if (index == 4) {
                onTopMenuToggle(3);
                return;
            }
            // Index 5 toggles comments only when an extras.realm file is found for the current
            // verses realm; otherwise index 5, and also index 6, toggles the parallel text.
            // Example: with both optional items present and the file found, index 5 calls
            // onTopMenuToggle(1) and index 6 calls onTopMenuToggle(4).
            if (index == 5 && adConsentStore.findFile(BibleApplication.getFilesDirPath(),
                    baseContext.getPackageName() + "." + preferences.getString("jdivinatBlemi", defaultRealmName),
                    "extras.realm") != null) {
                onTopMenuToggle(1);
                return;
            }
            onTopMenuToggle(4);
        }
    };

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };

    /**
     * Initializes text-to-speech and then reads a chapter (action 1) or a verse (action 2).
     */
    private void startSpeech(int action, String verseText, String verseLabel) {
        // A new progress dialog replaces any earlier one. The first onStart, onRangeStart or
        // onDone callback dismisses it, and so does any failure. A non-empty verseLabel means a
        // single verse and picks that title; chapter reading passes an empty label.
        progressDialog = new ProgressDialog(baseContext);
        if (verseLabel != null && !verseLabel.isEmpty()) {
            progressDialog.setTitle(getResources().getString(StringIds.listenVerse));
        } else {
            progressDialog.setTitle(getResources().getString(StringIds.listenChapter));
        }
        progressDialog.setMessage(getResources().getString(StringIds.loadingVoice));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        // The dialog is shown only while the activity is still alive, because a finishing activity
        // cannot host a dialog window.
        if (activity != null && !activity.isFinishing()) {
            progressDialog.show();
        }

        // Settings are reread on every start, so changes made on the settings screen reach the new
        // engine.
        audioPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioLang = audioPrefs.getString("pref_audio_lang", getString(StringIds.defaultAudioLang));
        audioVoices = audioPrefs.getString("pref_audio_voices", null);

        speechRate = audioPrefs.getInt("pref_audio_speed", 0);
        speechPitch = audioPrefs.getInt("pref_audio_voice", 0);

        // Speed is stored in tenths. A stored 0 means unset and gives 1.1; a stored 12 gives 12 /
        // 10 = 1.2.
        if (speechRate == 0) {
            speechRate = 1.1D;
        } else {
            speechRate = (float) speechRate / 10;
        }
        // Pitch uses the same scale with a default of 0.8. A stored 8 also gives 0.8.
        if (speechPitch == 0) {
            speechPitch = 0.8D;
        } else {
            speechPitch = (float) speechPitch / 10;
        }

        // An engine still referenced (of a screen before recreation, or of audio settings since
        // changed) is released before its replacement.
        if (ttsRef != null && ttsRef.get() != null) {
            ((TextToSpeech) ttsRef.get()).shutdown();
        }
        // The engine is created with the application context and asks for the
        // "com.google.android.tts" engine package. Initialisation is asynchronous, so all reading
        // starts inside onInit and not after this call.
        ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (ttsRef != null && ttsRef.get() != null) {
                            // Any result other than LANG_AVAILABLE, including a country-level
                            // match, triggers the fallback. "tl" becomes "fil", "gu" becomes
                            // "gu_IN", and any other code falls back to the default audio language
                            // resource.
                            if (((TextToSpeech) ttsRef.get()).isLanguageAvailable(new Locale(audioLang)) != TextToSpeech.LANG_AVAILABLE) {
                                if (audioLang.equals("tl")) {
                                    audioLang = "fil";
                                } else if (audioLang.equals("gu")) {
                                    audioLang = "gu_IN";
                                } else {
                                    audioLang = baseContext.getResources().getString(StringIds.defaultAudioLang);
                                }
                            }
                            Locale locale = new Locale(audioLang);
                            ((TextToSpeech) ttsRef.get()).setLanguage(locale);

                            // Set pitch and rate
                            ((TextToSpeech) ttsRef.get()).setPitch((float) speechPitch);
                            ((TextToSpeech) ttsRef.get()).setSpeechRate((float) speechRate);

                            // When no voice string is saved, the engine's current voice is
                            // recorded as name;locale;quality;latency;network flag;features and
                            // stored under "pref_audio_voices". The next startSpeech reads it back
                            // and restores that voice.
                            if (audioVoices == null || !audioVoices.contains(";")) {
                                Voice voice = ((TextToSpeech) ttsRef.get()).getVoice();
                                if (voice != null) {
                                    // Save voice settings for reference
                                    String voiceInfo = voice.getName() + ";" +
                                            voice.getLocale() + ";" +
                                            voice.getQuality() + ";" +
                                            voice.getLatency() + ";" +
                                            voice.isNetworkConnectionRequired() + ";" +
                                            voice.getFeatures();

                                    adConsentStore.putPref(audioPrefs, voiceInfo, "pref_audio_voices");
                                }
                            }
                        }

                        // Restore the saved voice
                        if (audioVoices != null && audioVoices.contains(";") && audioVoices.length() > 1) {
                            String[] voiceParams = audioVoices.split(";");
                            if (voiceParams.length > 1) {
                                // A locale such as en_US splits into a language and a country. A
                                // locale with no underscore gives one part, and then the voice is
                                // not restored.
                                String[] localeParts = voiceParams[1].split("_");
                                String[] features = voiceParams[5].substring(1, voiceParams[5].length() - 1).split(",");

                                if (localeParts.length > 1 && features.length > 0) {
                                    Set<String> featureSet = new HashSet<>(Arrays.asList(features));
                                    // The name is tested for "male" without "female" first,
                                    // because "female" contains "male". A name containing "female"
                                    // therefore gets only the female feature.
                                    if (voiceParams[0].contains("male") && !voiceParams[0].contains("female")) {
                                        featureSet.add("male");
                                    } else if (voiceParams[0].contains("female")) {
                                        featureSet.add("female");
                                    }

                                    // Quality and latency are parsed back from their numeric text,
                                    // and the network flag from "true" or "false".
                                    Voice voice = new Voice(
                                            voiceParams[0],
                                            new Locale(localeParts[0], localeParts[1]),
                                            Integer.parseInt(voiceParams[2]),
                                            Integer.parseInt(voiceParams[3]),
                                            Boolean.parseBoolean(voiceParams[4]),
                                            featureSet
                                    );

                                    if (ttsRef != null && ttsRef.get() != null) {
                                        ((TextToSpeech) ttsRef.get()).setVoice(voice);
                                    }
                                }
                            }
                        }

                        // Keeps the screen on while reading. Action 1 reads the loaded chapter,
                        // action 2 reads the single verse given by verseText and verseLabel,
                        // and any other value only closes the dialog.
                        ttsEnabled = true;
                        // FLAG_KEEP_SCREEN_ON is cleared again by stopReading and by onPause's
                        // setKeepScreenOn call.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        if (action == 1) {
                            speakChapter(verses);
                        } else if (action == 2) {
                            speakVerse(verseText, verseLabel);
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    } catch (NullPointerException nullEx) {
                        FirebaseCrashlytics.getInstance().recordException(nullEx);
                    }
                } else if (status == TextToSpeech.ERROR) {
                    // On ERROR the flags and the button are reset and the first message of the
                    // ttsErrors array is shown. ttsEnabled stays false, so the next listen request
                    // tries startSpeech again.
                    ttsEnabled = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    adConsentStore.showToast(activity, getResources().getStringArray(LayoutIds.ttsErrors)[0], Toast.LENGTH_LONG, Gravity.CENTER);
                    ttsActive = false;
                    speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
                }
            }
        }, "com.google.android.tts"));

        // Only register listener if we have a valid TTS instance
        if (ttsRef.get() != null) {
            // Resetting the stage here makes the next speakChapter read the title and intros
            // again.
            speechStage = 0;
            // The callbacks arrive on a thread of the speech engine, so button and list changes
            // are moved to the main thread with runOnUiThread or postDelayed.
            utteranceListener = new UtteranceProgressListener() {
                /**
                 * Resets the speech state after an error.
                 */
                private void finishSpeech() {
                    // Runs on the main thread via onError and resets the state in the same way as
                    // the ERROR branch of onInit.
                    speechStage = 0;
                    ttsEnabled = false;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    adConsentStore.showToast(activity, getResources().getStringArray(LayoutIds.ttsErrors)[0], Toast.LENGTH_LONG, Gravity.CENTER);
                    ttsActive = false;
                    speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
                }

                @Override
                public void onError(String utteranceId) {
                    // Skipped once the activity is finishing or destroyed, so no toast or view
                    // update reaches a screen that is gone.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.runOnUiThread(() -> finishSpeech());
                    }
                }

                @Override
                public void onStart(String utteranceId) {
                    // The first utterance starting shows that the voice has loaded, so the loading
                    // dialog is closed.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    // SilenceFinalVerse is queued only by speakVerse, after the verse text, so its
                    // end marks the end of a single-verse reading and turns the button back.
                    if (utteranceId.equals("SilenceFinalVerse")) {
                        ttsActive = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
                            }
                        });
                    }

                    // Counted for every utterance id, including Header, Silence and Titulo,
                    // because speakChapter counts every queued item the same way.
                    spokenDone++;

                    // During chapter reading, SilenceVerse follows each verse and the last intro,
                    // and each one moves the list down one row. Example: with no intro read,
                    // scrollIndex starts at 1; the end of verse 1's silence sets it to 2 and
                    // brings verse 2 to the top 150 ms later.
                    if (utteranceId.equals("SilenceVerse")) {
                        scrollIndex++;
                        Runnable scrollRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    wordList.setSelectionFromTop(scrollIndex, 0);
                                } catch (Exception scrollEx) {
                                    FirebaseCrashlytics.getInstance().recordException(scrollEx);
                                }
                            }
                        };
                        pendingRunnable = scrollRunnable;
                        wordList.postDelayed(scrollRunnable, 150);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // When all queued utterances are done, move to next chapter
                    if (spokenDone == queuedCount) {
                        Runnable advanceRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // After a 3 s pause the next chapter loads if the next button
                                    // is enabled, that is, unless this is the last chapter of the
                                    // last book. speaking stays true, so applyChapterData starts
                                    // reading the new chapter. At the very end, speaking is
                                    // cleared and the button reset.
                                    if (nextPageButton.isEnabled()) {
                                        speaking = true;
                                        navigateChapter("next");
                                    } else {
                                        speaking = false;
                                        speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
                                    }
                                } catch (Exception advanceEx) {
                                    FirebaseCrashlytics.getInstance().recordException(advanceEx);
                                }
                            }
                        };
                        pendingRunnable = advanceRunnable;
                        wordList.postDelayed(advanceRunnable, 3000);
                    }
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    // Word-range progress is used only to close the loading dialog.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            };
            ((TextToSpeech) ttsRef.get()).setOnUtteranceProgressListener(utteranceListener);
        }
    }

    /**
     * Built during field initialisation on the main thread, so the no-argument Handler constructor
     * binds it to the main looper. It carries the delayed new-intent notice.
     */
    private static class ChapterHandler extends Handler {
        public ChapterHandler(AmazemeGenerat activity) {
            new WeakReference<>(activity);
        }
    }

    /**
     * Stops and releases text-to-speech.
     */
    private void stopSpeech() {
        // Stop and shutdown TTS on background thread to avoid blocking UI
        if (ttsRef != null && ttsRef.get() != null) {
            // The engine is taken out of ttsRef first, so later calls find no engine and fall
            // through their null checks. Stopping and shutting down then run on a separate thread,
            // off the main thread.
            TextToSpeech tts = (TextToSpeech) ttsRef.get();
            ttsRef = null;
            speaking = false;
            ttsActive = false;

            new Thread(() -> {
                tts.stop();
                tts.shutdown();
            }).start();
        }

        // Clean up listener
        if (utteranceListener != null) {
            utteranceListener = null;
        }

        // The button is null when onCreate returned early because the database was not ready.
        if (speechToggleButton != null) {
            speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
        }
    }

    /**
     * Animates the verse list when the chapter changes.
     */
    private void animateChapterChange() {
        // Callers start this together with loadChapter, so the fade plays while the new chapter
        // loads.
        Animation animation = AnimationUtils.loadAnimation(baseContext, AttrIds.chapterFadeIn);
        wordList.startAnimation(animation);
    }

    /**
     * Sets up the previous, next and back-to-top buttons of the list footer.
     */
    private void setupNavigationButtons(View footerView) {
        // The footer buttons repeat the toolbar's previous and next buttons.
        // updateNavigationButtons greys and enables both pairs together.
        ImageView previousImage = footerView.findViewById(IdIds.footerPrev);
        nextBottomButton = footerView.findViewById(IdIds.footerNext);
        ImageView jumpImage = footerView.findViewById(IdIds.footerTop);
        prevBottomButton = previousImage;

        previousImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopReading(1) halts the engine but keeps speaking set, so when a chapter was
                // being read, applyChapterData goes on to read the chapter that loads next.
                stopReading(1);
                navigateChapter("prev");
            }
        });

        nextBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopReading(1);
                navigateChapter("next");
            }
        });

        jumpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the position saved in onCreate. After 200 ms, once the list has moved,
                // it scrolls selectorLayout back to its top through adConsentStore.
                wordList.setSelection(firstVisiblePosition);
                Runnable scrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adConsentStore.scrollLayoutTo(selectorLayout, 0);
                        } catch (Exception scrollEx) {
                            FirebaseCrashlytics.getInstance().recordException(scrollEx);
                        }
                    }
                };
                pendingRunnable = scrollRunnable;
                wordList.postDelayed(scrollRunnable, 200);
            }
        });
    }

    /**
     * Inflates the mark bottom sheet asynchronously if it does not exist yet.
     */
    private void showBottomSheet() {
        // The sheet is inflated once; after that showMarkSheet reuses it.
        if (bottomSheet != null) {
            return;
        }

        // AsyncLayoutInflater inflates off the main thread and delivers the view on the main
        // thread, and bottomSheet stays null until then. A second call before the first result
        // arrives starts another inflation, and setupBottomSheet discards that second result.
        AsyncLayoutInflater inflatorAsync = new AsyncLayoutInflater(this);
        inflatorAsync.inflate(AnimIds.markSheet, null, (view, resid, parent) -> {
            setupBottomSheet(view, resid, parent);
        });
    }

    /**
     * Creates the adapter that powers the chapter detail list.
     */
    private DetailAdapter createAdapter(boolean commentsOn, boolean notesOn, boolean numbersOn, boolean deferredOn, ArrayList verses) {

        // Resource flags switch each optional part on for this build. Comments, verse titles and
        // verse labels appear only when their resource equals "1", and then only when the passed
        // toggles and the fields also allow them.
        boolean showVerseComments = baseContext.getString(StringIds.commentsFlag).equals("1");
        boolean showVerseTitles = baseContext.getString(StringIds.notesFlag).equals("1");
        boolean showVerseLabels = baseContext.getString(StringIds.labelsFlag).equals("1");

        int iconColor = ContextCompat.getColor(baseContext, ColorIds.textPrimary);
        int labelColor = ContextCompat.getColor(baseContext, ColorIds.highlightText);
        // Width given to a hidden verse number so the verse text keeps its indent.
        int numberWidth = adConsentStore.dpToPx(baseContext, 10.0F);
        String verseUnmarked = String.valueOf(getResources().getText(StringIds.verseUnmarked));

        // VerseLinkMovementMethod is a shared instance, so its context is set before the links in
        // the intros are bound.
        VerseLinkMovementMethod.getInstance().setContext(baseContext);

        // Each link is wrapped in bold before Html.fromHtml runs. The conversion is done once per
        // adapter, not per row, and a null intro gives null, which hides that view.
        CharSequence bookIntroText = (this.bookIntro != null) ? Html.fromHtml(this.bookIntro.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")) : null;
        CharSequence chapterIntroText = (this.chapterIntro != null) ? Html.fromHtml(this.chapterIntro.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")) : null;

        // getView is overridden to apply visibility, colors and listeners after DetailAdapter
        // binds the row. A new adapter is created on every load, toggle and search.
        return new DetailAdapter(getLocaleContext(), verses) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The holder comes from the row's tag. When the tag is missing, convertView is
                // returned instead of the bound row.
                selectedRow = super.getView(position, convertView, parent);
                selectedHolder = (DetailAdapter.DetailViewHolder) selectedRow.getTag();

                if (selectedHolder != null) {

                    TextView title = selectedHolder.titleView;
                    TextView number = selectedHolder.countView;
                    TextView detail = selectedHolder.dateView;
                    TextView subtitle = selectedHolder.authorView;
                    TextView note = selectedHolder.sourceView;
                    TextView summary = selectedHolder.noteView;
                    TextView link = selectedHolder.linkView;
                    TextView commentary = selectedHolder.extraView;
                    ImageView expandIcon = selectedHolder.thumbnail;

                    // Book, chapter and verse come from the holder, not from the position, so they
                    // describe the verse the row shows even in a filtered search list.
                    int chapter = selectedHolder.chapterNumber;
                    int book = selectedHolder.bookNumber;
                    int rowVerse = selectedHolder.verseNumber;

                    number.setText(String.valueOf(rowVerse));

                    String noteText = "";

                    // Parallel entries are looked up by index rowVerse - 1 and accepted only
                    // when their verse number matches.
                    if (AmazemeGenerat.this.notes != null && rowVerse - 1 < AmazemeGenerat.this.notes.size()) {
                        // A recycled row keeps the last verse's parallel text until a matching
                        // entry replaces it.
                        commentary.setVisibility(View.GONE);
                        commentary.setText("");
                        try {
                            Verse verse = (Verse) AmazemeGenerat.this.notes.get(rowVerse - 1);

                            if (verse != null && verse.getVerse() == rowVerse && verse.getText() != null) {
                                noteText = verse.getText();
                                commentary.setVisibility(View.VISIBLE);
                                commentary.setText(noteText);
                            }
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    } else {
                        // Hide commentary view if no data is available
                        commentary.setVisibility(View.GONE);
                        commentary.setText("");
                    }
                    // A starred row shows its title in italics. The typeface is set in both
                    // branches because rows are recycled.
                    boolean starred = selectedHolder.starred;
                    rowHighlight = selectedHolder.highlight;
                    String subtitleText = selectedHolder.note;

                    expandIcon.setColorFilter(iconColor);
                    String clickNoteText = noteText;
                    if (starred) {
                        title.setTypeface(null, Typeface.ITALIC);
                    } else {
                        title.setTypeface(null, Typeface.NORMAL);
                    }

                    // holder.summary is shown in the sourceView label only when the labels
                    // resource flag is "1" and the text is not empty.
                    if (showVerseLabels) {
                        verseNote = selectedHolder.summary;
                        if (verseNote != null && !verseNote.isEmpty()) {
                            note.setVisibility(View.VISIBLE);
                            note.setText(verseNote);
                        } else {
                            note.setVisibility(View.GONE);
                        }

                    } else {
                        note.setVisibility(View.GONE);
                    }

                    // Bind commentary and intros if enabled
                    if (showVerseComments && commentsOn) {

                        CharSequence body = selectedHolder.body;
                        if (body != null && showComments) {
                            detail.setText(body);
                            detail.setVisibility(View.VISIBLE);
                        } else {
                            detail.setVisibility(View.GONE);
                        }

                        // The book intro belongs only to chapter 1, verse 1, and the chapter intro
                        // to verse 1 of any chapter. Both are made visible only while no chapter
                        // reading is in progress. A long press records which of them was pressed,
                        // for Copy commentary.
                        if (bookIntroText != null && chapter == 1 && rowVerse == 1) {
                            link.setText(bookIntroText);
                            link.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    longPressedLink = true;
                                    openContextMenu(view);
                                    return true;
                                }
                            });
                            if (!speaking) {
                                link.setVisibility(View.VISIBLE);
                            }
                        } else {
                            link.setVisibility(View.GONE);
                        }

                        if (chapterIntroText != null && rowVerse == 1) {
                            summary.setText(chapterIntroText);
                            summary.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    longPressedNote = true;
                                    openContextMenu(view);
                                    return true;
                                }
                            });
                            if (!speaking) {
                                summary.setVisibility(View.VISIBLE);
                            }
                        } else {
                            summary.setVisibility(View.GONE);
                        }

                    } else {
                        detail.setVisibility(View.GONE);
                        summary.setVisibility(View.GONE);
                        link.setVisibility(View.GONE);
                    }

                    // A row is drawn inverted, with a textColor background and a backgroundColor
                    // title, when it is the target verse, the screen came from the daily verse or
                    // from search, and the user has not marked it. Example: opened from search at
                    // verse 5, row 5 stays inverted until navigation sets launchSource to "Verse"
                    // and dailyFlag to 0.
                    if ((dailyFlag == 1 && rowVerse == verseNumber && rowHighlight == 0) || (launchSource != null && launchSource.equals("Search") && rowVerse == verseNumber && rowHighlight == 0)) {
                        selectedRow.setBackgroundColor(AmazemeGenerat.this.textColor);
                        title.setTextColor(backgroundColor);
                        number.setTextColor(highlightTextColor);
                        expandIcon.setColorFilter(highlightTextColor);
                        note.setTextColor(highlightTextColor);
                        if (AmazemeGenerat.this.notes != null) {
                            commentary.setTextColor(backgroundColor);
                        }
                    } else {
                        selectedRow.setBackgroundColor(backgroundColor);
                        title.setTextColor(accentColor);
                        number.setTextColor(AmazemeGenerat.this.textColor);
                        expandIcon.setColorFilter(AmazemeGenerat.this.textColor);
                        note.setTextColor(mutedColor);
                        if (AmazemeGenerat.this.notes != null) {
                            commentary.setTextColor(accentColor);
                        }
                        // A user mark replaces the background with that mark's color. In mode 2
                        // the number, label and icon switch to the highlight text color.
                        if (rowHighlight != 0) {
                            selectedRow.setBackgroundColor(appUtils.getFeatureColor(baseContext, appUtils.getFeatureName(rowHighlight)));
                            if (modType == 2) {
                                note.setTextColor(labelColor);
                                expandIcon.setColorFilter(labelColor);
                                number.setTextColor(labelColor);
                            }
                        } else {
                            selectedRow.setBackgroundColor(backgroundColor);
                        }
                    }

                    // Show the verse subtitle if notes are enabled
                    if (showVerseTitles && notesOn) {
                        // The verse subtitle comes from holder.note. It needs the notes resource
                        // flag, the passed toggle and showNotes, and a non-empty text.
                        if ((subtitleText != null) && !subtitleText.isEmpty() && showNotes) {
                            subtitle.setVisibility(View.VISIBLE);
                            subtitle.setText(subtitleText);
                        } else {
                            subtitle.setVisibility(View.GONE);
                        }
                    } else {
                        subtitle.setVisibility(View.GONE);
                    }

                    // A number is hidden only when both the field and the argument are false. It
                    // then stays INVISIBLE with a fixed 10 dp width, so the verse text keeps its
                    // indent.
                    if (!showNumbers && !numbersOn) {
                        number.setWidth(numberWidth);
                        number.setVisibility(View.INVISIBLE);
                    } else {
                        number.setVisibility(View.VISIBLE);
                    }

                    // With the parallel text switched off and the parallel realm enabled, the
                    // commentary view that holds the parallel text is hidden, whatever was bound
                    // above.
                    if (!showDeferred && !deferredOn && BibleApplication.settingsRealmEnabled) {
                        commentary.setVisibility(View.GONE);
                    }

                    subtitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the subtitle opens the verse actions for the row's book
                            // number, chapter and verse, with source "Vers".
                            VerseActionDialog.INSTANCE.showVerseActions(baseContext, book, chapter, rowVerse, "Vers");
                        }
                    });

                    commentary.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The row's current background color is where the mark or unmark
                            // animation starts.
                            int rowColor = ((ColorDrawable) selectedRow.getBackground()).getColor();
                            // The highlight is read from the loaded Verse at index rowVerse - 1,
                            // so a mark set earlier on this screen is taken into account.
                            if (AmazemeGenerat.this.verses != null && rowVerse > 0 && rowVerse - 1 < AmazemeGenerat.this.verses.size()) {
                                selectedVerse = (Verse) AmazemeGenerat.this.verses.get(rowVerse - 1);
                            } else {
                                selectedVerse = null;
                            }
                            if (selectedVerse != null) {
                                rowHighlight = selectedVerse.getHighlight();
                            }
                            if (rowHighlight == 0) {
                                // position + 1 turns the adapter position into a list position
                                // that counts the header row. onVerseClick already receives a list
                                // position.
                                showMarkSheet(book, chapter, position + 1, rowColor, rowVerse, clickNoteText);
                            } else {
                                // An existing mark is cleared instead: key 0 is stored, the row
                                // fades to backgroundColor over 300 ms, and a snackbar confirms.
                                settingsHelper.setUserFlag(book, chapter, rowVerse, 0, null);
                                if (selectedVerse != null) {
                                    selectedVerse.setHighlight(0);
                                }
                                adConsentStore.animateBackground(baseContext, selectedRow, rowColor, backgroundColor, 300, dailyFlag);
                                snackbarHelper.showSnackbar(baseContext, contentRoot, verseUnmarked, "SHORT", 3);
                            }
                            if (verseAdapter != null) {
                                verseAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    commentary.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            longPressedExtra = true;
                            openContextMenu(view);
                            return true;
                        }
                    });

                    expandIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContextMenu(view);
                        }
                    });
                    // The loading overlay added in onCreate is hidden as soon as any row is bound.
                    loadingLayout.setVisibility(View.INVISIBLE);
                } else {
                    return convertView;
                }
                return selectedRow;
            }
        };
    }

    /**
     * Builds the utterance parameters for the given utterance id.
     */
    private HashMap<String, String> createUtteranceParams(String utteranceId) {
        // "utteranceId" is the key that the HashMap forms of speak and playSilence read, so onDone
        // and the other callbacks receive these ids.
        HashMap<String, String> params = new HashMap<>();
        params.put("utteranceId", utteranceId);
        return params;
    }

    /**
     * Reads a single verse aloud.
     */
    private void speakVerse(String verseText, String verseLabel) {

        // The event is logged even when speech turns out to be unavailable.
        if (analytics != null) {
            analytics.logEvent("Chapter", "TTS", bookName + " " + chapterNumber);
        }

        // Speech runs only when the engine is ready and no search is active. Otherwise, or when
        // the engine has been reclaimed, the error toast below is shown.
        if (ttsEnabled && !searching) {
            if (ttsRef != null && ttsRef.get() != null) {
                HashMap<String, String> verseParams = createUtteranceParams("Verse");
                HashMap<String, String> headerParams = createUtteranceParams("Header");
                HashMap<String, String> silenceParams = createUtteranceParams("Silence");
                HashMap<String, String> finalSilenceParams = createUtteranceParams("SilenceFinalVerse");

                // A muted device gets a snackbar, but the reading still goes ahead.
                if (appUtils.isMuted(baseContext)) {
                    snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.volumeMuted)), "SHORT", 4);
                }

                // The speech button turns to the accent color while reading; the SilenceFinalVerse
                // callback turns it back.
                speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.accent));
                ((TextToSpeech) ttsRef.get()).speak(bookName + " " + chapterNumber + " " + verseLabel, TextToSpeech.QUEUE_ADD, headerParams);
                ((TextToSpeech) ttsRef.get()).playSilence(1000, TextToSpeech.QUEUE_ADD, silenceParams);
                // The verse label is parsed to a number, with 1 as the fallback, to look up
                // commentary in extrasRealm. When commentary exists it is read between the heading
                // and the verse. Every call uses QUEUE_ADD, so a verse requested while something
                // else is playing is read after it.
                String commentary = settingsHelper.getExtraText(bookId, chapterNumber, adConsentStore.parseIntOrDefault(verseLabel, 1), extrasRealm);
                if (commentary != null && !commentary.isEmpty()) {
                    ((TextToSpeech) ttsRef.get()).speak(commentary, TextToSpeech.QUEUE_ADD, headerParams);
                    ((TextToSpeech) ttsRef.get()).playSilence(900, TextToSpeech.QUEUE_ADD, silenceParams);
                }
                // Set before the verse is queued, so stopReading sees that a reading is in
                // progress.
                ttsActive = true;
                ((TextToSpeech) ttsRef.get()).speak(verseText.toLowerCase(), TextToSpeech.QUEUE_ADD, verseParams);
                ((TextToSpeech) ttsRef.get()).playSilence(900, TextToSpeech.QUEUE_ADD, finalSilenceParams);
                return;
            }
        }

        adConsentStore.showToast(activity, getResources().getStringArray(LayoutIds.ttsErrors)[0], Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Loads the current chapter from the realm databases in the background.
     */
    private void loadChapter() {

        // Runs for every load, including navigation and chapter picks. The realm name is read on
        // the main thread before the worker starts.
        BibleApplication.connectionFast = ConnectionSpeedProbe.isConnectionFast();
        wordList.requestFocus();
        adConsentStore.bindActivity(this);
        String realm = preferences.getString("jdivinatBlemi", defaultRealmName);

        // Run database query in background
        new Thread(() -> {
            // Realm instances are confined to the thread that opened them, so the worker opens its
            // own three and closes them in finally, even when a query throws.
            Realm localVerseRealm = null;
            Realm localExtrasRealm = null;
            Realm localUserRealm = null;

            try {
                // settingsHelper can still be null here, in which case the worker uses the shared
                // VerseStore instance.
                if (settingsHelper == null) {
                    settingsHelper = VerseStore.INSTANCE;
                }
                localVerseRealm = BibleApplication.getRealm(realm);
                localExtrasRealm = BibleApplication.getRealm("extras");
                localUserRealm = BibleApplication.getRealm("user");

                // The fourth argument carries the caller's name here. searchInBackground passes
                // the query in the same place and null realms.
                final ArrayList verses = settingsHelper.getVerseDetails(baseContext, bookId, chapterNumber, "AmazemeGenerat", localVerseRealm, localExtrasRealm, localUserRealm);
                final String chapterIntro = settingsHelper.getNoteText(bookId, chapterNumber, localExtrasRealm);
                // Chapter 0 in the extras holds the book intro, which is read only for chapter 1.
                // Other chapters get an empty string, which speakChapter skips.
                final String bookIntro = chapterNumber == 1 ? settingsHelper.getNoteText(bookId, 0, localExtrasRealm) : "";
                // Parallel verses come from the verses realm under the version named by the
                // parallelVersion resource, and only when settingsRealmEnabled is true.
                final ArrayList notes = BibleApplication.settingsRealmEnabled ? settingsHelper.getAllVerses(bookId, chapterNumber, baseContext.getResources().getString(StringIds.parallelVersion), localVerseRealm) : null;

                // Update UI on main thread
                runOnUiThread(() -> applyChapterData(verses, chapterIntro, bookIntro, notes));

            } catch (Exception ex) {
                // A failed load is logged and nothing reaches the UI, so the previous chapter
                // stays on screen.
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                // Close realms
                if (localVerseRealm != null) localVerseRealm.close();
                if (localExtrasRealm != null) localExtrasRealm.close();
                if (localUserRealm != null) localUserRealm.close();
            }
        }).start();
    }

    /**
     * Shows or removes the banner ad after chapter navigation.
     */
    private void refreshBanner() {
        // With adsOnEveryChapter, every navigation requests a banner. Otherwise a banner is
        // requested when openCount is a multiple of the interval, or when isWithinHours(1,
        // lastBannerAdTime) is false. Example: with an interval of 5 (from "iproclaiUnder", else the
        // resource, else 5), openCount 0, 5 and 10 qualify. Without network the container is
        // emptied instead.
        if (BibleApplication.adsOnEveryChapter) {
            // Even in every-chapter mode, the request is skipped without a network connection,
            // when the noBanner preference is set, or when adsBlocked is true.
            if (appUtils.isNetworkAvailable(baseContext) && !noBanner && !adsBlocked) {
                interstitialAdManager.showBannerAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, adMobLoader, pangleAdLoader);
            }
        } else if (BibleApplication.openCount % preferences.getInt("iproclaiUnder", adConsentStore.parseIntOrDefault(baseContext.getResources().getString(StringIds.adInterval), 5)) == 0 || !adConsentStore.isWithinHours(1, BibleApplication.lastBannerAdTime)) {
            if (appUtils.isNetworkAvailable(baseContext) && !noBanner && !adsBlocked) {
                interstitialAdManager.showBannerAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, adMobLoader, pangleAdLoader);
            } else if (!appUtils.isNetworkAvailable(baseContext) && (activity != null && !activity.isFinishing()) && !activity.isDestroyed()) {
                // Only the offline case empties the container; when the banner is skipped because
                // of noBanner or adsBlocked, the container is left as it is.
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
            }
        }
    }

    /**
     * Enables or greys out the previous and next chapter buttons.
     */
    private void updateNavigationButtons() {

        // Chapter navigation: grey out prev at start, grey out next at end
        if (bookNumber == 1 && chapterNumber == 1) {
            // Book 1, chapter 1 has no previous chapter, so both previous buttons are greyed and
            // disabled; any other chapter enables them.
            prevPageButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.disabled));
            prevPageButton.setEnabled(false);
            prevBottomButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.disabled));
            prevBottomButton.setEnabled(false);
        } else {
            prevPageButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
            prevPageButton.setEnabled(true);
            prevBottomButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
            prevBottomButton.setEnabled(true);
        }
        // The last chapter of book totalBooks disables both next buttons, and the utterance
        // listener checks nextPageButton to decide whether reading continues. If "bookTotal" was
        // never saved, totalBooks is 0 and this case never matches.
        if (bookNumber == totalBooks && chapterNumber == chapterCount) {
            nextPageButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.disabled));
            nextPageButton.setEnabled(false);
            nextBottomButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.disabled));
            nextBottomButton.setEnabled(false);
        } else {
            nextPageButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
            nextPageButton.setEnabled(true);
            nextBottomButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
            nextBottomButton.setEnabled(true);
        }

    }

    /**
     * Snaps the list to the specified position (a smooth scroll started with it would run on past the row).
     */
    private void scrollToPosition(int verse) {
        try {
            wordList.setSelection(verse);
        } catch (Exception scrollEx) {
            FirebaseCrashlytics.getInstance().recordException(scrollEx);
        }
    }

    /**
     * Applies the loaded chapter data to the UI on the main thread.
     */
    private void applyChapterData(ArrayList verses, String chapterIntro, String bookIntro, ArrayList notes) {
        // The load finishes on a worker thread and may arrive after the screen has closed; such a
        // result is dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        this.verses = verses;
        this.chapterIntro = chapterIntro;
        this.bookIntro = bookIntro;
        this.notes = notes;

        if (toolbarTitle != null) {
            // The toolbar title and the list header both show the book name followed by the
            // chapter number.
            toolbarTitle.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));
        }
        headerView.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));

        if (this.verses != null) {
            // A new adapter per load puts the list back at its top, which is why the scroll to
            // verseNumber waits until this point.
            verseAdapter = createAdapter(showComments, showNotes, showNumbers, showDeferred, this.verses);
            wordList.setAdapter(verseAdapter);

            // Scroll to the requested verse once
            if (pendingScroll) {
                pendingScroll = false;
                // The position equals the verse number because the header row sits at 0. Example:
                // verse 7 scrolls to position 7. With a chapter intro and verse 1 the list goes to
                // position 0, so verse 1's row with its intro is fully in view. The post lets the
                // list lay out the new adapter first.
                final int scrollTo = (this.chapterIntro != null && verseNumber == 1) ? 0 : verseNumber;
                wordList.post(() -> scrollToPosition(scrollTo));
            }
        }

        // While a chapter is being read, the engine's queue is cleared and the new chapter queued.
        // stopReading(0) clears speaking, and speakChapter sets it again.
        if (speaking) {
            stopReading(0);
            speakChapter(this.verses);
        } else {
            speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
        }

        // The buttons are updated after every load because navigation has changed bookNumber and
        // chapterNumber.
        updateNavigationButtons();

        adManager.attachBanner(baseContext, activity, adsBlocked, adContainer);

        // Show an interstitial unless the chapter was opened from one of these sources
        if (launchSource != null && !needsReload && !launchSource.equals("After") && !launchSource.equals("Daily") && !launchSource.equals("Remember") && !adsBlocked && !speaking) {
            adManager.showInterstitial(baseContext, activity, adsBlocked, interstitialAdManager, adMobLoader, pangleAdLoader);
        }
    }

    /**
     * Looks up the searchable configuration of this activity.
     */
    private void initSearchManager() {
        try {
            // Runs on a worker thread started from onCreate. Any failure is ignored and leaves the
            // static fields null.
            searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                searchableInfo = searchManager.getSearchableInfo(getComponentName());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies bottom margin for the ad banner area respecting system insets.
     */
    private WindowInsetsCompat applyBottomInsets(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The bottom margin is the system bar inset plus 2 dp. Example: a 48 px navigation bar at
        // density 2.0 gives 48 + 4 = 52 px.
        int extraPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        mlp.bottomMargin = systemBars.bottom + extraPixels;
        view.setLayoutParams(mlp);
        return windowInsets;
    }

    /**
     * Applies top margin below the status bar and toolbar.
     */
    private WindowInsetsCompat applyTopInsets(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        // Calculate toolbar height
        int toolBarHeight = 0;
        TypedValue tv = new TypedValue();
        // The action bar height comes from the theme's actionBarSize attribute, and is 0 if the
        // theme does not resolve it.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            toolBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Add 10dp for landscape, 5dp for portrait
        int extraPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isLandscape ? 10 : 5, getResources().getDisplayMetrics());

        // Example: at density 3.0 in portrait, a 72 px status bar, a 56 dp (168 px) action bar and
        // 5 dp (15 px) give a top margin of 255 px. The bottom margin follows the system bars.
        mlp.topMargin = statusBars.top + toolBarHeight + extraPixels;
        mlp.bottomMargin = systemBars.bottom;
        view.setLayoutParams(mlp);
        return windowInsets;
    }

    /**
     * Marks or unmarks the tapped verse.
     */
    private void onVerseClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // While the long-pressed parallel text has its context menu open, a row click only selects
        // the row. The flag is cleared when the menu closes.
        if (longPressedExtra) {
            view.setSelected(true);
            return;
        }

        // The row's holder supplies book, chapter and verse, so the click acts on the verse shown,
        // whatever its list position.
        DetailAdapter.DetailViewHolder tag = (DetailAdapter.DetailViewHolder) view.getTag();
        String verseText = tag.text;
        int book = tag.bookNumber;
        int chapter = tag.chapterNumber;
        int verse = tag.verseNumber;

        selectedVerse = (verses != null && verse > 0 && verse - 1 < verses.size()) ? (Verse) verses.get(verse - 1) : null;
        // The highlight comes from the loaded Verse. A verse outside the list counts as unmarked
        // and opens the mark sheet.
        int highlightColor = selectedVerse != null ? selectedVerse.getHighlight() : 0;
        // getView sets a color background on every row it binds, so the cast to ColorDrawable
        // holds for bound rows.
        int originalColor = ((ColorDrawable) view.getBackground()).getColor();

        if (highlightColor == 0) {
            // pos already counts the header row. showMarkSheet stores it as the row position that
            // bcisterNoxhr later looks up.
            showMarkSheet(book, chapter, pos, originalColor, verse, verseText);
        } else {
            settingsHelper.setUserFlag(book, chapter, verse, 0, null);
            adConsentStore.animateBackground(baseContext, view, originalColor, backgroundColor, 300, dailyFlag);
            snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseUnmarked)), "SHORT", 3);
            if (selectedVerse != null) {
                selectedVerse.setHighlight(0);
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        }
        view.setSelected(true);
    }

    /**
     * Wires the buttons and the list, then loads the chapter.
     */
    private void setupViews(ImageView jumpButton) {
        // Runs from a main-thread post at the end of onCreate. bookId has to be known before
        // loadChapter, which passes it to every query.
        BookInfo bookInfo = settingsHelper.getBook(baseContext, bookNumber);
        if (bookInfo != null) {
            bookId = bookInfo.getGroup();
        }

        // When verse param > 0, mark for scroll after list builds
        if (verseNumber != 0) {
            // A verse number of 0 skips the scroll; the intent default of 1 asks for one.
            pendingScroll = true;
        }

        // The listener classes receive this activity and reach its private state through the
        // static accessors at the end of the class.
        jumpButton.setOnClickListener(new OpenActivityListener(this));

        // The bottom menu is built once here. It is rebuilt after each toggle and when the
        // orientation changes while it is open.
        if (bottomMenu == null) {
            bottomMenu = createBottomMenu();
        }

        bottomMenuButton.setOnClickListener(new ScrollToggleListener(this));

        prevPageButton.setOnClickListener(new PrevPageListener(this));
        nextPageButton.setOnClickListener(new NextPageListener(this));

        speechToggleButton.setOnClickListener(new SpeechToggleListener(this));
        registerForContextMenu(wordList);
        // Row taps go to onVerseClick, which marks or unmarks the verse; long presses open the
        // context menu registered just above.
        wordList.setOnItemClickListener((adapterView, view, i, res) -> onVerseClick(adapterView, view, i, res));

        if (toolbarTitle != null) {
            toolbarTitle.setOnClickListener(new DialogClickListener(this));
        }

        wordList.setOnTouchListener(new SwipeGestureListener(this, baseContext));

        // The header shows the book and chapter once applyChapterData sets its text.
        headerView = adConsentStore.createHeaderView(baseContext, "");
        // The header takes list position 0, so verse n sits at position n everywhere in this
        // class. Passing false for isSelectable keeps taps on the title away from onVerseClick.
        wordList.addHeaderView(headerView, null, false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(AnimIds.chapterFooter, null, false);
        setupNavigationButtons(footerView);
        // Nor can the footer: only its buttons act, and a tap beside them is no verse tap.
        wordList.addFooterView(footerView, null, false);
        // Back handling, the first load and the sheet's early inflation run only after the list,
        // its header and its footer exist.
        registerBackCallback();
        loadChapter();
        showBottomSheet();

    }

    /**
     * Opens the context menu for a view.
     */
    private void openContextMenuFor(View v) {
        openContextMenu(v);
    }

    /**
     * Registers a view so that a click opens its context menu.
     */
    private void registerContextMenuFor(View v) {
        // A registered view opens its context menu on a plain click as well as on a long press.
        // onCreateContextMenu shows the options menu when the view's id is optionsButton and the
        // verse menu otherwise.
        registerForContextMenu(v);
        v.setOnClickListener(clicked -> openContextMenuFor(clicked));
    }

    /**
     * Shows search results in the list.
     */
    private void applySearchResults(ArrayList filteredVerses) {
        // Results come from a worker thread and are dropped once the screen is closing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A result that arrives after the query was cleared (searching ended) would replace the
        // restored chapter.
        if (!searching) {
            return;
        }

        // The filtered list goes into a new adapter but not into verses. Clearing the query
        // therefore rebuilds from the full chapter, and index lookups elsewhere keep using the
        // chapter list.
        verseAdapter = createAdapter(showComments, showNotes, showNumbers, showDeferred, filteredVerses);
        wordList.setAdapter(verseAdapter);

        if (verseAdapter != null) {
            verseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Searches the current chapter for the query.
     */
    private void searchInBackground(String query) {
        // Runs on a worker thread started by onQueryTextChange. A null result becomes an empty
        // list, so the list is emptied instead of keeping old rows.
        ArrayList vs = settingsHelper.getVerseDetails(baseContext, bookId, chapterNumber, query, null, null, null);
        ArrayList finalVerses = vs != null ? vs : new ArrayList();
        runOnUiThread(() -> applySearchResults(finalVerses));
    }

    /**
     * Loads a banner into the container if it is visible and needs one.
     */
    private void showBannerIfReady(FrameLayout adContainer, boolean fallback) {
        // An ad is requested only when the container is attached to a window, visible, and the
        // earlier check found it needed one. bannerShown is reset first.
        if (adContainer.getWindowToken() != null && adContainer.isShown() && fallback) {
            BibleApplication.bannerShown = false;
            interstitialAdManager.showBannerAd(getApplicationContext(), this, false, adContainer, adManager, adMobLoader, pangleAdLoader);
        }
    }

    /**
     * Checks after a delay whether the banner container needs a new ad.
     */
    private void scheduleBannerCheck(FrameLayout adContainer) {
        // A new banner is needed when bannerShown is set, the container is empty, or its first
        // child is a NativeAdView without a headline view.
        boolean isEmpty = adContainer.getChildCount() == 0;
        boolean fallback = BibleApplication.bannerShown || isEmpty;
        if (!isEmpty && adContainer.getChildCount() > 0) {
            View child = adContainer.getChildAt(0);
            if (child instanceof NativeAdView && ((NativeAdView) child).getHeadlineView() == null) {
                fallback = true;
            }
        }
        // Waits 500 ms, or 1000 ms on a low-RAM device, before checking again.
        long delay = BibleApplication.lowRamDevice ? 1000 : 500;
        boolean finalFallback = fallback;
        // Example: an empty container on a low-RAM device is checked again after 1000 ms, and only
        // then is a banner requested.
        adContainer.postDelayed(() -> showBannerIfReady(adContainer, finalFallback), delay);
    }

    /**
     * Creates the mark bottom sheet with the inflated view.
     */
    private void setupBottomSheet(View view, int resid, ViewGroup parent) {
        // The check makes a late or duplicate inflation result harmless and keeps a dialog from
        // being built for a finishing activity.
        if (bottomSheet == null && !isFinishing() && !isDestroyed()) {
            bottomSheet = new BottomSheetDialog(this);
            bottomSheet.setContentView(view);
        }
    }

    /**
     * Moves to the next or previous chapter, crossing book boundaries.
     */
    private void navigateChapter(String direction) {
        // The banner is refreshed before the state changes. dailyFlag is cleared so the previous
        // target row is no longer drawn inverted.
        BibleApplication.chapterVisible = true;
        refreshBanner();

        if (dailyFlag == 1) {
            dailyFlag = 0;
        }

        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

        // Without preferences no direction is applied, but the chapter still reloads below.
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            switch (direction) {
                case "next":
                    needsReload = false;
                    // Inside a book, the next chapter number is saved under "last" plus the book
                    // name. At the last chapter the next book opens at chapter 1. Example: at
                    // chapter 27 of a 27-chapter book 3, book 4 opens at chapter 1 with its own
                    // chapter count. At the last book nothing changes and the same chapter
                    // reloads.
                    if (chapterNumber != chapterCount) {
                        prefsEditor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                        chapterNumber++;
                        launchSource = "Verse";
                    } else {
                        int nextBook = bookNumber + 1;
                        if (nextBook <= totalBooks) {
                            String nextBookName = "";
                            BookInfo nextBookInfo = settingsHelper.getBook(baseContext, nextBook);
                            // Without BookInfo the name stays empty and bookId keeps its old
                            // value.
                            if (nextBookInfo != null) {
                                nextBookName = nextBookInfo.getName();
                                bookId = nextBookInfo.getGroup();
                            }
                            int nextBookChapterCount = settingsHelper.getBookChapterCount(baseContext, nextBook);

                            prefsEditor.putInt("lastBook", nextBook);
                            prefsEditor.putString("last" + nextBookName, String.valueOf(1));

                            bookNumber = nextBook;
                            chapterNumber = 1;
                            chapterCount = nextBookChapterCount;
                            bookName = nextBookName;
                            launchSource = "Verse";
                        }
                    }
                    break;
                case "prev":
                    needsReload = false;
                    // Going back from chapter 1 opens the previous book at its last chapter, so
                    // chapterNumber and chapterCount both take that book's chapter count. From
                    // book 1 nothing changes.
                    if (chapterNumber != 1) {
                        prefsEditor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                        chapterNumber--;
                        launchSource = "Verse";
                    } else {
                        int prevBook = bookNumber - 1;
                        if (prevBook != 0) {
                            String prevBookName = "";
                            BookInfo prevBookInfo = settingsHelper.getBook(baseContext, prevBook);
                            if (prevBookInfo != null) {
                                prevBookName = prevBookInfo.getName();
                                bookId = prevBookInfo.getGroup();
                            }
                            int prevBookChapterCount = settingsHelper.getBookChapterCount(baseContext, prevBook);

                            prefsEditor.putInt("lastBook", prevBook);
                            prefsEditor.putString("last" + prevBookName, String.valueOf(prevBookChapterCount));

                            bookNumber = prevBook;
                            chapterNumber = prevBookChapterCount;
                            chapterCount = prevBookChapterCount;
                            bookName = prevBookName;
                            launchSource = "Verse";
                        }
                    }
                    break;
            }
            // apply writes the preferences in the background; loadChapter uses the fields changed
            // above.
            prefsEditor.apply();
        }

        // The load and the fade run after the fields change, so applyChapterData sees the new book
        // and chapter.
        loadChapter();
        animateChapterChange();
    }

    /**
     * Stores the verse to mark and shows the color bottom sheet.
     */
    private void showMarkSheet(int book, int chapter, int rowPosition, int currentColor, int verse, String text) {
        // The target verse reaches bcisterNoxhr through these preference keys, not through fields,
        // so the pairing here must match the reads there. rowPosition goes to "ver_position_color"
        // and is used as the row for the highlight layer. book goes to "partialitMarriageColores"
        // and chapter to "damnatioChamberColores". verse goes to "nkedesStretcber" and is used as
        // the 1-based verse number and index into verses. Callers pass the book, bookNumber and chapterNumber
        // of the row, the row position, the row's current background color, and the text.
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putInt("ver_position_color", rowPosition);
            prefsEditor.putInt("ver_prior_color", currentColor);
            prefsEditor.putInt("partialitMarriageColores", book);
            prefsEditor.putInt("damnatioChamberColores", chapter);
            prefsEditor.putInt("nkedesStretcber", verse);
            prefsEditor.putString("ver_text", text);
            prefsEditor.apply();
        }

        // If the sheet has not been inflated yet, this tap only starts the inflation and the sheet
        // does not open. The preferences above are written either way.
        if (bottomSheet == null) {
            showBottomSheet();
        } else if (activity != null && !activity.isFinishing()) {
            bottomSheet.show();
        }
    }

    /**
     * Builds the bottom options menu.
     */
    private CustomPowerMenu createBottomMenu() {
        // Icons and labels reflect the current toggles, so onTopMenuToggle rebuilds the menu after
        // each change.
        Drawable chaptersIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icCopy);
        Drawable textSizeIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icShare);
        Drawable noteToggleIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icNotesOn);
        Drawable numberToggleIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icNumbersOn);
        Drawable modeIcon;
        String modeLabel;
        if (modType == 2) {
            modeIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icModeAlt);
            modeLabel = getString(StringIds.versesModeAlt);
        } else {
            modeIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icMode);
            modeLabel = getString(StringIds.versesMode);
        }

        String noteToggleLabel = getString(StringIds.hideNotes);
        String numberToggleLabel = getString(StringIds.hideNumbers);
        String hideParallelLabel = getString(StringIds.hideParallel);

        if (!showNotes) {
            noteToggleIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icNotesOff);
            noteToggleLabel = getString(StringIds.showNotes);
        }
        if (!showNumbers) {
            numberToggleIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icNumbersOff);
            numberToggleLabel = getString(StringIds.showNumbers);
        }

        IconLabel chaptersItem = new IconLabel(chaptersIcon, getString(StringIds.chaptersLabel));
        IconLabel textSizeItem = new IconLabel(textSizeIcon, getString(StringIds.textSizeLabel));
        IconLabel noteToggleItem = new IconLabel(noteToggleIcon, noteToggleLabel);
        IconLabel numberToggleItem = new IconLabel(numberToggleIcon, numberToggleLabel);
        IconLabel modeItem = new IconLabel(modeIcon, modeLabel);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The width is a share of the system display width: 2.4/2.8 (about 86%) in portrait and
        // 1.2/2.8 (about 43%) otherwise. Example: 1080 px gives (1080 / 2.8) × 2.4 = 925 px in
        // portrait.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;

        // orientation is set in onCreate and updated in onConfigurationChanged before any rebuild.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = (int) ((width / 2.8) * 2.4);
        } else {
            width = (int) ((width / 2.8) * 1.2);
        }
        int padding = adConsentStore.dpToPx(baseContext, 4.0F);

        CustomPowerMenu.Builder builder = new CustomPowerMenu.Builder(baseContext, new IconTextAdapter());
        // The order of these calls fixes the indexes that bottomMenuListener switches on;
        // inserting an item here shifts every later index.
        builder.addItem(chaptersItem);
        builder.addItem(textSizeItem);
        builder.addItem(modeItem);
        builder.addItem(noteToggleItem);
        builder.addItem(numberToggleItem);
        builder.setPadding(padding);
        builder.setOnMenuItemClickListener(bottomMenuListener);
        builder.setAnimation(MenuAnimation.DROP_DOWN);
        builder.setMenuRadius(30.0F);
        builder.setMenuShadow(10.0F);
        builder.setAutoDismiss(true);
        builder.setWidth(width);
        builder.setBackgroundColorResource(ColorIds.background);

        // The comments item is added only when the extras realm is enabled and commentary is
        // available, and it takes index 5. The parallel item follows at index 5 or 6.
        if (BibleApplication.extrasRealmEnabled && BibleApplication.commentaryAvailable) {

            Drawable commentToggleIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icCommentsOn);
            String commentToggleLabel = getString(StringIds.hideComments);

            if (!showComments) {
                commentToggleIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icCommentsOff);
                commentToggleLabel = getString(StringIds.showComments);
            }

            IconLabel commentToggleItem = new IconLabel(commentToggleIcon, commentToggleLabel);
            builder.addItem(commentToggleItem);
        }

        if (BibleApplication.settingsRealmEnabled) {
            Drawable parallelToggleIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icParallelOn);
            String parallelToggleLabel = hideParallelLabel;
            if (!showDeferred) {
                parallelToggleIcon = ContextCompat.getDrawable(baseContext, DrawableIds.icParallelOff);
                parallelToggleLabel = getString(StringIds.showParallel);
            }
            IconLabel parallelToggleItem = new IconLabel(parallelToggleIcon, parallelToggleLabel);
            builder.addItem(parallelToggleItem);
        }

        CustomPowerMenu menu = builder.build();
        menu.setBackgroundColor(Color.parseColor("#000000"));
        return menu;
    }

    /**
     * Reads the whole chapter aloud using Android TextToSpeech.
     */
    private void speakChapter(ArrayList chapVerses) {

        // The event is logged even when the engine is not ready.
        if (analytics != null) {
            analytics.logEvent("Chapter", "TTS", bookName);
        }

        if (ttsEnabled) {
            // Intros and per-verse extra notes are read only when "pref_audio_comments" is on and
            // comments are shown. Per-verse commentary from loadExtras is read in either case.
            boolean commentaryEnabled = PreferenceManager.getDefaultSharedPreferences(baseContext).getBoolean("pref_audio_comments", false);

            if (ttsRef == null || ttsRef.get() == null) {
                return;
            }

            // Each id decides what onDone does: SilenceVerse scrolls one row, and every other id
            // is only counted.
            HashMap<String, String> chapterParams = createUtteranceParams("Chapter");
            HashMap<String, String> titleParams = createUtteranceParams("Titulo");
            HashMap<String, String> headerParams = createUtteranceParams("Header");
            HashMap<String, String> silenceParams = createUtteranceParams("Silence");
            HashMap<String, String> verseSilenceParams = createUtteranceParams("SilenceVerse");

            if (appUtils.isMuted(baseContext)) {
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.volumeMuted)), "SHORT", 4);
            }

            speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.accent));

            // The counters restart for each chapter. Every speak or playSilence below is followed
            // by queuedCount++, so the total matches the number of onDone calls to come.
            spokenDone = 0;
            queuedCount = 0;

            // If this is the first start, read the chapter title and intros
            if (speechStage == 0) {
                ((TextToSpeech) ttsRef.get()).speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, titleParams);
                queuedCount++;
                ((TextToSpeech) ttsRef.get()).playSilence(1000, TextToSpeech.QUEUE_ADD, silenceParams);
                queuedCount++;
                // The title is read with a 1 s pause, and the list starts from the header row.
                scrollIndex = 0;
                if (commentaryEnabled && showComments) {
                    if (bookIntro != null && !bookIntro.isEmpty()) {
                        CharSequence bookIntroText = Html.fromHtml(bookIntro).toString().trim();
                        if (bookIntroText.length() > 0) {
                            ((TextToSpeech) ttsRef.get()).speak(bookIntroText.toString(), TextToSpeech.QUEUE_ADD, headerParams);
                            queuedCount++;
                            // After the book intro a plain Silence is used when a chapter intro
                            // follows, so the list moves down only once, after the last intro.
                            // Example: with both intros the queue is book intro, Silence, chapter
                            // intro, SilenceVerse, and the list moves from the header to verse 1
                            // when that SilenceVerse ends.
                            if (chapterIntro != null && !chapterIntro.isEmpty()) {
                                ((TextToSpeech) ttsRef.get()).playSilence(1000, TextToSpeech.QUEUE_ADD, silenceParams);
                            } else {
                                ((TextToSpeech) ttsRef.get()).playSilence(1000, TextToSpeech.QUEUE_ADD, verseSilenceParams);
                            }
                            queuedCount++;
                        }
                    }
                    if (chapterIntro != null && !chapterIntro.isEmpty()) {
                        CharSequence chapterIntroText = Html.fromHtml(chapterIntro).toString().trim();
                        if (chapterIntroText.length() > 0) {
                            ((TextToSpeech) ttsRef.get()).speak(chapterIntroText.toString(), TextToSpeech.QUEUE_ADD, headerParams);
                            queuedCount++;
                            ((TextToSpeech) ttsRef.get()).playSilence(1000, TextToSpeech.QUEUE_ADD, verseSilenceParams);
                            queuedCount++;
                        }
                    }
                }
            }

            if (chapVerses != null) {
                // Commentary keyed by verse number is loaded without a realm argument. Each entry
                // is read before its verse, followed by a 900 ms pause.
                Map commentaryMap = settingsHelper.loadExtras(bookId, chapterNumber, null);
                for (Object obj : chapVerses) {
                    Verse verse = (Verse) obj;
                    String commentaryText = (String) commentaryMap.get(verse.getVerse());
                    if (commentaryText != null && !commentaryText.isEmpty()) {
                        ((TextToSpeech) ttsRef.get()).speak(commentaryText, TextToSpeech.QUEUE_ADD, headerParams);
                        queuedCount++;
                        ((TextToSpeech) ttsRef.get()).playSilence(900, TextToSpeech.QUEUE_ADD, silenceParams);
                        queuedCount++;
                    }

                    // The verse text is spoken in lower case.
                    String stripped = verse.getSpanned() != null ? verse.getSpanned().toString() : null;
                    if (stripped != null && !stripped.isEmpty()) {
                        ((TextToSpeech) ttsRef.get()).speak(stripped.toLowerCase(), TextToSpeech.QUEUE_ADD, chapterParams);
                        queuedCount++;
                        // With comments read, a verse that has an extra note is followed by 800 ms
                        // of silence, the note and a 900 ms SilenceVerse, so the list advances
                        // only after the note.
                        if (commentaryEnabled && showComments) {
                            CharSequence fromHtml = verse.getExtraNoteSpanned();
                            if (fromHtml != null && fromHtml.length() > 0) {
                                ((TextToSpeech) ttsRef.get()).playSilence(800, TextToSpeech.QUEUE_ADD, silenceParams);
                                queuedCount++;
                                ((TextToSpeech) ttsRef.get()).speak(fromHtml.toString(), TextToSpeech.QUEUE_ADD, headerParams);
                                queuedCount++;
                                ((TextToSpeech) ttsRef.get()).playSilence(900, TextToSpeech.QUEUE_ADD, verseSilenceParams);
                                queuedCount++;
                            } else {
                                // A verse with no commentary is followed by the 800 ms SilenceVerse alone.
                                ((TextToSpeech) ttsRef.get()).playSilence(800, TextToSpeech.QUEUE_ADD, verseSilenceParams);
                                queuedCount++;
                            }
                        } else {
                            ((TextToSpeech) ttsRef.get()).playSilence(800, TextToSpeech.QUEUE_ADD, verseSilenceParams);
                            queuedCount++;
                        }
                    }
                }

                // Start at the header row only when an intro is read first
                if (commentaryEnabled && showComments && ((bookIntro != null && !bookIntro.isEmpty()) || (chapterIntro != null && !chapterIntro.isEmpty()))) {
                    scrollIndex = 0;
                } else {
                    // Position 1 is verse 1's row, directly below the header.
                    scrollIndex = 1;
                }
                // Set only after the queue is built, so a null verse list leaves speaking
                // unchanged.
                speaking = true;

                // The first scroll happens on the next main-thread pass. When intros are not read,
                // it first hides the comment and intro views in the visible child at index
                // scrollIndex, then moves to that position.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        View child = wordList.getChildAt(scrollIndex);
                        if (child != null && (!commentaryEnabled || !showComments)) {
                            View subtitleText = child.findViewById(IdIds.verseComment);
                            if (subtitleText != null) {
                                subtitleText.setVisibility(View.GONE);
                            }
                            View commentaryView = child.findViewById(IdIds.verseIntro);
                            if (commentaryView != null) {
                                commentaryView.setVisibility(View.GONE);
                            }
                        }
                        wordList.setSelectionFromTop(scrollIndex, 0);
                    }
                };
                wordList.post(pendingRunnable);

            }
        } else {
            // Without a ready engine only the error toast is shown.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adConsentStore.showToast(activity, getResources().getStringArray(LayoutIds.ttsErrors)[0], Toast.LENGTH_LONG, Gravity.CENTER);
                }
            });
        }

    }

    /**
     * Updates the note of a verse in the loaded chapter.
     */
    @Override
    public void onVerseUpdated(int verseNumber, String note, String verseId) {
        // A note saved or cleared elsewhere is copied into the loaded Verse at index verseNumber -
        // 1. A number outside the list leaves nothing to update.
        selectedVerse = (verses != null && verseNumber > 0 && verseNumber - 1 < verses.size()) ? (Verse) verses.get(verseNumber - 1) : null;
        if (selectedVerse != null) {
            selectedVerse.setNote(note);
        }
        // The row shows the saved or cleared note at once.
        if (verseAdapter != null) {
            verseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles comments (1), notes (2), numbers (3) or the parallel text (4) and rebuilds the list.
     */
    private void onTopMenuToggle(int id) {
        // Toggles come from the bottom menu or the options menu. The bottom menu is closed first
        // because it is rebuilt at the end.
        if (bottomMenu != null && bottomMenu.isShowing()) {
            bottomMenu.dismiss();
        }
        adConsentStore.animateVisibility(emptyView, View.GONE, 300L);
        // Titles are changed only for items actually found in the options menu; missing items are
        // skipped.
        MenuItem commentsMenuItem = null, notesMenuItem = null, numberMenuItem = null;
        if (optionsMenu != null) {
            commentsMenuItem = optionsMenu.findItem(IdIds.menuShowComments);
            notesMenuItem = optionsMenu.findItem(IdIds.menuShowNotes);
            numberMenuItem = optionsMenu.findItem(IdIds.menuShowNumbers);
        }

        switch (id) {
            case 1:
                // Toggle show comments flag
                if (showComments) {
                    showComments = false;
                    if (commentsMenuItem != null) {
                        commentsMenuItem.setTitle(getResources().getString(StringIds.showComments));
                    }
                } else {
                    showComments = true;
                    if (commentsMenuItem != null) {
                        commentsMenuItem.setTitle(getResources().getString(StringIds.hideComments));
                    }
                }
                preferences.edit().putBoolean("showComments", showComments).apply();
                break;

            case 2:
                // Notes can only be toggled when user notes exist
                if (!settingsHelper.hasUserNotes(userRealm)) {
                    snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.noUserNotes)), "LONG", 2);
                    break;
                }
                if (showNotes) {
                    showNotes = false;
                    if (notesMenuItem != null) {
                        notesMenuItem.setTitle(getResources().getString(StringIds.showNotes));
                    }
                } else {
                    showNotes = true;
                    if (notesMenuItem != null) {
                        notesMenuItem.setTitle(getResources().getString(StringIds.hideNotes));
                    }
                }
                preferences.edit().putBoolean("showNotes", showNotes).apply();
                break;

            case 3:
                // Toggle show numbers flag
                if (showNumbers) {
                    showNumbers = false;
                    if (numberMenuItem != null) {
                        numberMenuItem.setTitle(getResources().getString(StringIds.showNumbers));
                    }
                } else {
                    showNumbers = true;
                    if (numberMenuItem != null) {
                        numberMenuItem.setTitle(getResources().getString(StringIds.hideNumbers));
                    }
                }
                preferences.edit().putBoolean("showNumbers", showNumbers).apply();
                break;
            case 4:
                // Toggle show deferred flag
                showDeferred = !showDeferred;
                // The parallel toggle has no menu title to update.
                preferences.edit().putBoolean("omerciesDeferre", showDeferred).apply();
                break;
            default:
        }

        // Apply adapter changes
        wordList.setAdapter(verseAdapter = createAdapter(showComments, showNotes, showNumbers, showDeferred, verses));

        // The list fades back in over 650 ms with the new adapter. An unknown id still rebuilds
        // the list in the same way.
        adConsentStore.fadeInView(wordList, 650);

        if (verseAdapter != null) {
            verseAdapter.notifyDataSetChanged();
        }

        // Rebuild bottom menu
        bottomMenu = createBottomMenu();
    }

    /**
     * Registers the back press handling.
     */
    private void registerBackCallback() {
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // An open bottom menu takes the first back press, and the screen stays.
                if (bottomMenu != null && bottomMenu.isShowing()) {
                    bottomMenu.dismiss();
                    return;
                }
                // Speech is stopped here only if the activity is already finishing; otherwise
                // onStop and onDestroy stop it after finishActivity.
                if (isFinishing()) {
                    stopSpeech();
                }

                // Launches from "Remember" or "btxwoApproac" return to VintagHelbah with the
                // current book and the source "Remember". In every case this screen then finishes.
                if (launchSource != null && (launchSource.equals("Remember") || launchSource.equals("btxwoApproac"))) {
                    Intent home = new Intent(AmazemeGenerat.this, VintagHelbah.class);
                    home.putExtra("Book", bookNumber);
                    home.putExtra("BookName", bookName);
                    home.putExtra("znarroZurisha", "Remember");
                    adConsentStore.startActivitySafely(AmazemeGenerat.this, home);
                }
                adConsentStore.finishActivity(AmazemeGenerat.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Handles chapter selection from the chapter picker.
     */
    @Override
    public void onChapterSelected(String selectedBookName, int selectedChapter, int selectedBook, int verse, int totalChapters, int dailyFlagVal, String source) {
        // The book name is taken even when nothing else changes.
        bookName = selectedBookName;

        // Only a different book or chapter reloads. An interstitial is shown first, and
        // pendingScroll makes applyChapterData scroll once the new list is set.
        boolean bookOrChapterChanged = (bookNumber != selectedBook || chapterNumber != selectedChapter);

        if (bookOrChapterChanged) {
            adManager.showInterstitial(baseContext, activity, adsBlocked, interstitialAdManager, adMobLoader, pangleAdLoader);

            chapterNumber = selectedChapter;
            bookNumber = selectedBook;
            chapterCount = totalChapters;
            dailyFlag = dailyFlagVal;
            launchSource = source;

            BookInfo bookInfo = settingsHelper.getBook(baseContext, bookNumber);
            if (bookInfo != null) {
                bookId = bookInfo.getGroup();
            }

            // The new chapter's adapter starts at the top, so the verse is scrolled to once it is set.
            pendingScroll = true;
            loadChapter();
            animateChapterChange();
        }

        // Scroll to verse if different or forced
        if (verseNumber != verse || forceScroll) {
            // The scroll is also requested at once on the list currently shown, and after a reload
            // applyChapterData repeats it on the new adapter. The position equals the verse number
            // because of the header row.
            verseNumber = verse;
            dailyFlag = dailyFlagVal;
            forceScroll = false;
            wordList.smoothScrollToPosition(verse);
            wordList.setSelection(verse);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation finishes the screen through adConsentStore instead of returning to a
        // parent activity.
        adConsentStore.finishActivity(this);
        return true;
    }

    /**
     * Handles the buttons of the mark bottom sheet.
     */
    public void bcisterNoxhr(View view) {
        // Called from the mark sheet's buttons; without preferences or a store it does nothing.
        if (preferences == null || settingsHelper == null) {
            return;
        }
        // The sheet closes before the action runs.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

        // Book, chapter and verse come from the keys showMarkSheet wrote, each defaulting to 1.
        // The row position defaults to 0 and the prior color to backgroundColor.
        int verse = preferences.getInt("nkedesStretcber", 1);
        int book = preferences.getInt("partialitMarriageColores", 1);
        int chapter = preferences.getInt("damnatioChamberColores", 1);
        selectedVerse = (verses != null && verse > 0 && verse - 1 < verses.size()) ? (Verse) verses.get(verse - 1) : null;
        String verseText = preferences.getString("ver_text", "");

        int rowPosition = preferences.getInt("ver_position_color", 0);
        int currentColor = preferences.getInt("ver_prior_color", backgroundColor);
        // rowView is fetched from the list at the stored position and is used for the color
        // animation.
        View rowView = adConsentStore.getViewAtPosition(rowPosition, wordList);
        // The share text combines the screen's book name and chapter number with the stored verse
        // and text.
        String verseDetailsStr = adConsentStore.buildShareText(baseContext, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verse), verseText);

        int id = view.getId();

        if (id == IdIds.highlightColor1) {
            // All ten color buttons follow this pattern with their own feature key. When
            // setUserFlag returns true the mark is stored and the row animates from its prior
            // color to the new color over 300 ms. When it returns false the row animates back to
            // the prior color and the Verse's highlight is cleared. The adapter refresh then
            // redraws the rows.
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("fthanMen"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "fthanMen"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("fthanMen"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "fthanMen"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor2) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("kvermiApron"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "kvermiApron"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("kvermiApron"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "kvermiApron"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor3) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("dhousehBehind"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "dhousehBehind"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("dhousehBehind"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "dhousehBehind"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor4) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("frecorSpaw"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "frecorSpaw"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("frecorSpaw"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "frecorSpaw"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor5) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("boejduQrnmt"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "boejduQrnmt"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("boejduQrnmt"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "boejduQrnmt"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor6) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("gcommitProfita"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "gcommitProfita"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("gcommitProfita"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "gcommitProfita"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor7) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("mwherefoHearken"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "mwherefoHearken"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("mwherefoHearken"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "mwherefoHearken"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor8) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("rprayerWutfb"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "rprayerWutfb"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("rprayerWutfb"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "rprayerWutfb"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor9) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("tlineageWonderf"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "tlineageWonderf"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("tlineageWonderf"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "tlineageWonderf"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.highlightColor10) {
            if (settingsHelper.setUserFlag(book, chapter, verse, appUtils.getFeatureKey("oecfgzHated"), null)) {
                adConsentStore.animateBackground(baseContext, rowView, currentColor, appUtils.getFeatureColor(baseContext, "oecfgzHated"), 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(appUtils.getFeatureKey("oecfgzHated"));
                }
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseMarked)), "SHORT", 3);
            } else {
                adConsentStore.animateBackground(baseContext, rowView, appUtils.getFeatureColor(baseContext, "oecfgzHated"), currentColor, 300, dailyFlag);
                if (selectedVerse != null) {
                    selectedVerse.setHighlight(0);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.sheetFavorite || id == IdIds.sheetFavoriteIcon) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Bottom menu", "Favorites");
            }
            // toggleBookmark returns true when the verse became a favorite and false when it was
            // removed. The Verse flag follows, so the context menu title matches.
            if (settingsHelper.toggleBookmark(book, chapter, verse, null)) {
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.addedToFavorites)), "SHORT", 1);
                if (selectedVerse != null) {
                    selectedVerse.setFavorite(true);
                }
            } else {
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.removedFromFavorites)), "SHORT", 1);
                if (selectedVerse != null) {
                    selectedVerse.setFavorite(false);
                }
            }
            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
        } else if (id == IdIds.sheetNote || id == IdIds.sheetNoteIcon) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Bottom menu", "Notes");
            }
            // Notes use bookId and the screen's chapter with the stored verse.
            VerseActionDialog.INSTANCE.showVerseActions(baseContext, bookId, chapterNumber, verse, "Vers");
        } else if (id == IdIds.sheetCopy || id == IdIds.sheetCopyIcon) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Copy puts only the verse text on the clipboard, without the reference that the
                // share text includes.
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipLabel), verseText));
                snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
            }
        } else if (id == IdIds.sheetShare || id == IdIds.sheetShareIcon) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Share");
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.shareSubject));
            intent.putExtra(Intent.EXTRA_TEXT, verseDetailsStr);
            intent.setType("text/plain");
            // Reading stops and chapter reading ends before the chooser opens.
            stopReading(0);
            startActivity(Intent.createChooser(intent, getResources().getString(StringIds.shareVia)));
        } else if (id == IdIds.sheetShareImage || id == IdIds.sheetShareImageIcon) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Share as img");
            }
            stopReading(0);
            // The first image share picks a style, and later shares reuse it.
            if (shareImageStyle == 0) {
                shareImageStyle = imageHelper.randomImageId(baseContext);
            }
            adConsentStore.shareVerseImage(baseContext, "Verse", chapterCount, verseText, bookName, verse, chapterNumber, bookNumber, shareImageStyle);
        }
        view.setSelected(true);
    }

    /**
     * Stops any active text-to-speech playback; action 0 also ends chapter reading.
     */
    public void stopReading(int action) {
        // Nothing happens unless a single verse or chapter reading is marked active.
        if (ttsActive || speaking) {
            if (ttsRef != null) {
                if (ttsRef.get() != null) {
                    ((TextToSpeech) ttsRef.get()).stop();
                    // Clearing the keep-screen-on flag undoes what onInit added.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // Only action 0 clears speaking. Callers that navigate pass 1, so
                    // applyChapterData resumes chapter reading on the new chapter.
                    if (action == 0) {
                        speaking = false;
                    }
                    ttsActive = false;
                }

                // The button is reset whenever ttsRef exists, even if its engine was reclaimed.
                speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
                speechToggleButton.setEnabled(true);
            }
        }
    }

    /**
     * Called when search text changes, filters verse list.
     */
    @Override
    public boolean onQueryTextChange(String query) {

        // The empty view is shown while a query is typed, so a search with no results shows it.
        if (query != null && !query.isEmpty()) {
            adConsentStore.animateVisibility(emptyView, View.VISIBLE, 300L);
        }

        // searching is set first, so results for this query pass the check in applySearchResults.
        searching = true;

        // An empty query clears the filter, rebuilds the adapter from the full chapter and ends
        // searching.
        if (query != null && query.isEmpty()) {
            // Clear filter
            verseAdapter.getFilter().filter("");
            wordList.setAdapter(verseAdapter = createAdapter(showComments, showNotes, showNumbers, showDeferred, this.verses));

            if (verseAdapter != null) {
                verseAdapter.notifyDataSetChanged();
            }
            searching = false;
        } else {
            // A null query takes this branch as empty text, so searching stays true.
            String safeQuery = query != null ? query : "";
            // Apply filter
            verseAdapter.getFilter().filter(safeQuery);
            // The adapter's own filter runs on every change, and a database search starts only
            // from three characters. Example: "lo" only filters, while "lov" also starts
            // searchInBackground, whose result replaces the adapter.
            if (safeQuery.length() >= 3) {
                new Thread(() -> searchInBackground(safeQuery)).start();
            }
        }
        return true;
    }

    /**
     * Rebuilds the open bottom menu and reloads the banner after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The new orientation is stored before rebuilding, because createBottomMenu sizes the menu
        // from it.
        orientation = newConfig.orientation;

        if (bottomMenu != null && bottomMenu.isShowing()) {
            bottomMenu.dismiss();
            bottomMenu = createBottomMenu();
            // An open menu is reopened at the new width, shifted 370 px to the left of its button.
            bottomMenu.showAsDropDown(bottomMenuButton, -370, 0);
        }

        // The banner is reloaded for the new layout on every configuration change.
        interstitialAdManager.showBannerAd(baseContext.getApplicationContext(), activity, false, adContainer, adManager, adMobLoader, pangleAdLoader);
    }

    /**
     * Handles verse context menu items and the top menu items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int parentId = item.getGroupId();
        int id = item.getItemId();

        // Items outside the four top groups belong to the verse context menu, whose menu info
        // identifies the long-pressed row.
        if (parentId != IdIds.topGroupMain && parentId != IdIds.topGroupShow && parentId != IdIds.topGroupGo && parentId != IdIds.topGroupMore) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (menuInfo != null) {
                int position = menuInfo.position;
                LinearLayout targetView = (LinearLayout) menuInfo.targetView;
                DetailAdapter.DetailViewHolder tag = (DetailAdapter.DetailViewHolder) targetView.getTag();
                int book = tag.bookNumber;
                int chapter = tag.chapterNumber;
                int verse = tag.verseNumber;
                selectedVerse = (verses != null && verse > 0 && verse - 1 < verses.size()) ? (Verse) verses.get(verse - 1) : null;
                // A long press on the parallel text makes that text the one to act on; otherwise
                // the verse title is used.
                TextView textView = longPressedExtra ? tag.extraView : tag.titleView;
                TextView detailView = tag.dateView;
                TextView subtitleView = tag.authorView;
                TextView noteView = tag.noteView;
                TextView linkView = tag.linkView;
                String verseLabel = String.valueOf(tag.verseNumber);
                String verseText = String.valueOf(textView.getText());
                String commentaryText = String.valueOf(detailView.getText());
                String subtitleText = String.valueOf(subtitleView.getText());

                if (id == IdIds.menuFavorite) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Favorites");
                    }
                    if (settingsHelper.toggleBookmark(book, chapter, verse, null)) {
                        snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.addedToFavorites)), "SHORT", 1);
                        if (selectedVerse != null) {
                            selectedVerse.setFavorite(true);
                        }
                    } else {
                        snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.removedFromFavorites)), "SHORT", 1);
                        if (selectedVerse != null) {
                            selectedVerse.setFavorite(false);
                        }
                    }
                    if (verseAdapter != null) {
                        verseAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
                if (id == IdIds.menuMark) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Mark");
                    }
                    int color = ((ColorDrawable) targetView.getBackground()).getColor();
                    // Mark opens the sheet for an unmarked verse, passing the row's list position,
                    // or clears an existing mark in place.
                    if ((selectedVerse != null ? selectedVerse.getHighlight() : 0) == 0) {
                        showMarkSheet(book, chapter, position, color, verse, verseText);
                    } else {
                        settingsHelper.setUserFlag(book, chapter, verse, 0, null);
                        adConsentStore.animateBackground(baseContext, targetView, color, backgroundColor, 300, dailyFlag);
                        if (selectedVerse != null) {
                            selectedVerse.setHighlight(0);
                        }
                        snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.verseUnmarked)), "SHORT", 3);
                    }
                    if (verseAdapter != null) {
                        verseAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
                if (id == IdIds.menuListen) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Listen");
                    }
                    // Listen stops any speech in progress. Otherwise it speaks the verse if the
                    // engine is ready, or starts the engine with action 2, which speaks the verse
                    // once initialisation finishes.
                    if (ttsRef != null && ttsRef.get() != null && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
                        ((TextToSpeech) ttsRef.get()).stop();
                        ttsActive = false;
                        speaking = false;
                        speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
                    } else if (ttsEnabled) {
                        speakVerse(verseText, verseLabel);
                    } else {
                        startSpeech(2, verseText, verseLabel);
                    }
                    return true;
                }
                if (id == IdIds.menuNote) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Notes");
                    }
                    // The label is parsed back to a number, with 1 as the fallback.
                    VerseActionDialog.INSTANCE.showVerseActions(baseContext, bookId, chapterNumber, adConsentStore.parseIntOrDefault(verseLabel, 1), "Vers");
                    return true;
                }
                if (id == 8633) {
                    ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipLabel), subtitleText));
                        snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
                    }
                    return true;
                }
                if (id == IdIds.menuWhatsapp) {
                    if (appUtils.hasWhatsAppInstalled(baseContext)) {
                        try {
                            if (analytics != null) {
                                analytics.logEvent("Chapter", "Menu", "Whatsapp");
                            }
                            String shareText = adConsentStore.buildShareText(baseContext, "WA", bookName, String.valueOf(chapterNumber), verseLabel, verseText);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setPackage("com.whatsapp");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent.setType("text/plain");
                            stopReading(0);
                            adConsentStore.startActivitySafely(this, intent);
                        } catch (ActivityNotFoundException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                    return true;
                }
                if (id == IdIds.menuShare) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Share");
                    }
                    String shareText = adConsentStore.buildShareText(baseContext, "Other", bookName, String.valueOf(chapterNumber), verseLabel, verseText);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.shareSubject));
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.setType("text/plain");
                    stopReading(0);
                    startActivity(Intent.createChooser(intent, getResources().getString(StringIds.shareVia)));
                    return true;
                }
                if (id == IdIds.menuFacebook) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Facebook");
                    }
                    String shareText = adConsentStore.buildShareText(baseContext, "FB", bookName, String.valueOf(chapterNumber), verseLabel, verseText);
                    try {
                        ShareLinkContent content = new ShareLinkContent.Builder().setQuote(shareText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                        new ShareDialog(this).show(content);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    return true;
                }
                if (id == IdIds.menuCopy) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Copy");
                    }
                    ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    String shareText = adConsentStore.buildShareText(baseContext, "Other", bookName, String.valueOf(chapterNumber), verseLabel, verseText);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipLabel), shareText));
                        snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
                    }
                    return true;
                }
                if (id == IdIds.menuCopyCommentary) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Copy commentary");
                    }
                    // Copy commentary takes the chapter intro or the book intro when that view was
                    // long-pressed, and the commentary view otherwise. Empty text copies nothing.
                    if (longPressedNote) {
                        commentaryText = String.valueOf(noteView.getText());
                    } else if (longPressedLink) {
                        commentaryText = String.valueOf(linkView.getText());
                    }
                    if (!commentaryText.isEmpty()) {
                        ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipLabel), commentaryText));
                            snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
                        }
                    }
                    return true;
                }
                if (id == IdIds.menuShareImage) {
                    if (analytics != null) {
                        analytics.logEvent("Chapter", "Menu", "Share with img");
                    }
                    stopReading(0);
                    if (shareImageStyle == 0) {
                        shareImageStyle = imageHelper.randomImageId(baseContext);
                    }
                    adConsentStore.shareVerseImage(baseContext, "Verse", chapterCount, verseText, bookName, adConsentStore.parseIntOrDefault(verseLabel, 1), chapterNumber, bookNumber, shareImageStyle);
                    return true;
                }
            }
            // Verse items not handled above, and a missing menu info, go to the default handling.
            return super.onContextItemSelected(item);
        }

        // Top-menu items that leave the screen stop reading and end chapter reading first.
        if (id == IdIds.menuHome) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Home");
            }
            Intent home = new Intent(this, MainActivity.class);
            stopReading(0);
            adConsentStore.startActivitySafely(this, home);
        } else if (id == IdIds.menuFavorite) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Favorites");
            }
            Intent favorites = new Intent(this, FavoritesActivity.class);
            stopReading(0);
            adConsentStore.startActivitySafely(this, favorites);
        } else if (id == IdIds.menuNotes) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Notes");
            }
            Intent mark = new Intent(this, MasterVexati.class);
            stopReading(0);
            adConsentStore.startActivitySafely(this, mark);
        } else if (id == IdIds.menuMark) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Highlighted");
            }
            Intent mark = new Intent(this, DoctrHusband.class);
            stopReading(0);
            adConsentStore.startActivitySafely(this, mark);
        } else if (id == IdIds.menuChapters) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Chap modal");
            }
            ChapterPickerDialog.INSTANCE.showChapterPicker(baseContext, bookNumber, bookName);
        } else if (id == IdIds.menuSearch) {
            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Search");
            }
            Intent mark = new Intent(this, SearchActivity.class);
            stopReading(0);
            BibleApplication.lastSearchQuery = "";
            adConsentStore.startActivitySafely(this, mark);
        } else if (id == IdIds.menuListen) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Listen");
            }
            // Listen toggles chapter reading and sets the item title to match.
            if (ttsRef != null && ttsRef.get() != null && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
                ((TextToSpeech) ttsRef.get()).stop();
                speaking = false;
                ttsActive = false;
                speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
                item.setTitle(getResources().getString(StringIds.listenChapter));
            } else {
                if (ttsEnabled) {
                    speakChapter(verses);
                } else {
                    startSpeech(1, "", "");
                }
                item.setTitle(getResources().getString(StringIds.stopListening));
            }
        } else if (id == IdIds.menuShowComments) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Show comments");
            }
            onTopMenuToggle(1);
        } else if (id == IdIds.menuShowNotes) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Show notes");
            }
            onTopMenuToggle(2);
        } else if (id == IdIds.menuShowNumbers) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Show numbers");
            }
            onTopMenuToggle(3);
        } else if (id == IdIds.menuDaily) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Daily");
            }
            // The stored daily verse list is read by index: 0 chapter count, 1 text, 2 book
            // number, 3 book name, 4 verse, 5 chapter and 7 share style. The numbers fall back to
            // 1 and the style to 0.
            ArrayList dailyVerse = adConsentStore.loadStoredList(baseContext, "bnvkyCpvgi");
            if (!dailyVerse.isEmpty()) {
                int dailyChapterCount = adConsentStore.parseIntOrDefault((String) dailyVerse.get(0), 1);
                int dailyBookNum = adConsentStore.parseIntOrDefault((String) dailyVerse.get(2), 1);
                int verseNum = adConsentStore.parseIntOrDefault((String) dailyVerse.get(4), 1);
                int chapterNum = adConsentStore.parseIntOrDefault((String) dailyVerse.get(5), 1);
                int shareStyle = adConsentStore.parseIntOrDefault((String) dailyVerse.get(7), 0);
                String dailyText = (String) dailyVerse.get(1);
                String dailyBookName = (String) dailyVerse.get(3);
                stopReading(0);
                adConsentStore.shareVerseImage(baseContext, "Verse", dailyChapterCount, dailyText, dailyBookName, verseNum, chapterNum, dailyBookNum, shareStyle);
            }
        } else if (id == IdIds.menuRandom) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Random");
            }
            Intent random = new Intent(this, BurdensJudge.class);
            random.putExtra("znarroZurisha", "Random");
            stopReading(0);
            adConsentStore.startActivitySafely(this, random);
        } else if (id == IdIds.menuTextSize) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Text size");
            }
            FontSizeDialog.INSTANCE.showFontSizeDialog(baseContext, verseNumber, bookNumber, chapterNumber, chapterCount, bookName, dailyFlag, activity.getClass().getSimpleName());
        } else if (id == IdIds.menuRemoveAds) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Remove ads");
            }
            Intent intent = new Intent(this, WheatPlainl.class);
            stopReading(0);
            adConsentStore.startActivitySafely(this, intent);
        } else if (id == IdIds.menuSettings) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Top Menu", "Settings");
            }
            Intent home = new Intent(this, SettingsActivity.class);
            stopReading(0);
            adConsentStore.startActivitySafely(this, home);
        } else if (id == IdIds.menuVersesMode) {
            adConsentStore.toggleNightMode(baseContext, modType, "Verses");
        } else {
            // Unknown ids go to the default handling; the home id also finishes the screen.
            if (id == android.R.id.home) {
                adConsentStore.finishActivity(this);
            }
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Resets long-press flags after the context menu is closed.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        // A menu that closes without a choice also resets the long-press flags, so the next click
        // or menu acts on the verse title again.
        super.onContextMenuClosed(menu);
        longPressedExtra = false;
        longPressedNote = false;
        longPressedLink = false;
    }

    /**
     * Initializes the UI, preferences, list view, insets and button actions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn edge to edge, and the inset listeners below add the padding and
        // margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat systemBarsHelper = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        systemBarsHelper.setAppearanceLightStatusBars(false);
        setContentView(AnimIds.chapterActivity);

        this.orientation = getResources().getConfiguration().orientation;
        // Without a ready database the screen forwards to ShadowProlo and closes before any view
        // or preference setup.
        if (!BibleApplication.databaseReady) {
            Intent gate = new Intent(this, ShadowProlo.class);
            adConsentStore.startActivitySafely(this, gate);
            adConsentStore.finishActivity(this);
            return;
        }

        // Track orientation for screen rotation handling
        if (BibleApplication.lastOrientation == 0) {
            // lastOrientation is static, so a recreated screen notices a changed orientation and
            // sets needsReload, which suppresses the interstitial for that load.
            BibleApplication.lastOrientation = this.orientation;
        } else if (BibleApplication.lastOrientation != this.orientation) {
            needsReload = true;
            BibleApplication.lastOrientation = this.orientation;
        }

        this.activity = this;
        defaultRealmName = getResources().getString(StringIds.defaultRealm);

        // The search lookup runs on a worker thread, and only when the static fields are still
        // unset.
        if (searchableInfo == null || searchManager == null) {
            new Thread(() -> initSearchManager()).start();
        }

        // Create or reuse ad manager instances
        if (adManager == null) {
            // The ad helpers are shared singletons.
            adManager = AdManager.getInstance();
        }
        if (interstitialAdManager == null) {
            interstitialAdManager = InterstitialAdManager.getInstance();
        }
        if (adMobLoader == null) {
            adMobLoader = AdMobAdLoader.getInstance();
        }
        if (pangleAdLoader == null) {
            pangleAdLoader = PangleAdLoader.getInstance();
        }

        contentRoot = findViewById(android.R.id.content);
        selectorLayout = findViewById(IdIds.selectorLayout);
        emptyView = findViewById(android.R.id.empty);
        adContainer = findViewById(IdIds.adContainer);

        Toolbar toolbar = findViewById(IdIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            toolbarTitle = findViewById(IdIds.toolbarTitle);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Toggles default to on, and modType to 1, when they were never saved.
        totalBooks = preferences.getInt("bookTotal", 0);
        showComments = preferences.getBoolean("showComments", true);
        showNotes = preferences.getBoolean("showNotes", true);
        showNumbers = preferences.getBoolean("showNumbers", true);
        showDeferred = preferences.getBoolean("omerciesDeferre", true);
        noBanner = preferences.getBoolean("noBanner", false);
        modType = preferences.getInt("modType", 1);
        adsBlocked = preferences.getBoolean("ishephiFails", false);
        adManager.attachBanner(baseContext, activity, adsBlocked, adContainer);

        if (analytics != null) {
            analytics.trackScreen(this, "Verses");
        }
        LinearLayout bottomToolbar = findViewById(IdIds.bottomToolbar);

        if (noBanner || !adsBlocked) {
            if ((activity != null && !activity.isFinishing()) && !activity.isDestroyed()) {
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
            }
        }
        adManager.applyBannerPadding(baseContext, bottomToolbar, null, "AmazemeGenerat");

        backgroundColor = ContextCompat.getColor(baseContext, ColorIds.background);
        accentColor = ContextCompat.getColor(baseContext, ColorIds.accent);
        textColor = ContextCompat.getColor(baseContext, ColorIds.textPrimary);
        highlightTextColor = ContextCompat.getColor(baseContext, ColorIds.highlightText);
        mutedColor = ContextCompat.getColor(baseContext, ColorIds.muted);

        BibleApplication.chapterVisible = true;

        // Intent parameters
        Bundle params = getIntent().getExtras();
        if (params != null) {
            // Extras choose the chapter, with book 1, chapter 1 and verse 1 as defaults.
            // launchSource defaults to an empty string.
            bookNumber = params.getInt("Book", 1);
            chapterNumber = params.getInt("Chap", 1);
            dailyFlag = params.getInt("Daily", 0);
            chapterCount = params.getInt("ChapQuant", 1);
            bookName = params.getString("BookName", "");
            verseNumber = params.getInt("Ver", 1);
            launchSource = params.getString("znarroZurisha", "");
            // Daily and reminder launches set a process-wide flag.
            if (launchSource != null && (launchSource.equals("Daily") || launchSource.equals("Remember"))) {
                BibleApplication.launchedFromReminder = true;
            }

            // A daily launch is saved as the last chapter read, and its notification (id 3010) is
            // cancelled.
            if (dailyFlag == 1) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putString("last" + bookName, String.valueOf(chapterNumber));
                prefsEditor.putInt("lastBook", bookNumber);
                prefsEditor.apply();

                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }
            }
        }

        wordList = findViewById(IdIds.verseList);

        // Handle edge-to-edge insets for all system bars
        CoordinatorLayout coordinatorLayout = findViewById(IdIds.coordinator);
        AppBarLayout appBarLayout = findViewById(IdIds.appBar);
        View bottomControls = findViewById(IdIds.bottomControls);

        // Apply side insets to the main coordinator layout
        if (coordinatorLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

                // Side padding uses the larger of the system bar inset and the cutout inset on
                // each side, so the content clears both.
                int leftInset = Math.max(systemBars.left, displayCutout.left);
                int rightInset = Math.max(systemBars.right, displayCutout.right);

                v.setPadding(leftInset, v.getPaddingTop(), rightInset, v.getPaddingBottom());
                return windowInsets;
            });
        }

        if (wordList != null) {
            // Text filtering backs the adapter filter that onQueryTextChange uses, and
            // single-choice mode lets a tapped row stay selected.
            wordList.setTextFilterEnabled(true);
            wordList.setOnScrollListener(scrollListener);
            wordList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            wordList.setSelector(ColorIds.listSelector);
            // Read before any adapter exists; this becomes the back-to-top target.
            firstVisiblePosition = wordList.getFirstVisiblePosition();
        }

        // Pad the app bar below the status bar
        if (appBarLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), v.getPaddingBottom());
                return windowInsets;
            });
        }

        // Apply bottom inset to the ad container
        if (adContainer != null) {
            ViewCompat.setOnApplyWindowInsetsListener(adContainer, (v, windowInsets) -> applyBottomInsets(v, windowInsets));
        }

        // Apply top inset to the bottom controls
        if (bottomControls != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomControls, (v, windowInsets) -> applyTopInsets(v, windowInsets));
        }

        // Setup loading layout
        loadingLayout = adConsentStore.createLoadingLayout(baseContext, activity, wordList);
        if ((activity != null && !activity.isFinishing()) && !activity.isDestroyed()) {
            contentRoot.addView(loadingLayout);
        }

        ImageView jumpImage = findViewById(IdIds.jumpButton);
        bottomMenuButton = findViewById(IdIds.scrollToggle);
        speechToggleButton = findViewById(IdIds.speechButton);
        prevPageButton = findViewById(IdIds.prevButton);
        nextPageButton = findViewById(IdIds.nextButton);

        // Defer button listeners to allow UI to paint instantly
        new Handler(Looper.getMainLooper()).post(() -> {
            // Button and list setup is posted so the layout can draw first. setupViews then loads
            // the chapter.
            setupViews(jumpImage);
        });

    }

    /**
     * Builds the long-press context menu based on the selected view.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater menuInflater = getMenuInflater();

        // The options button gets the display options menu. Any other registered view, here the
        // list, gets the verse menu for the pressed row.
        if (view.getId() != IdIds.optionsButton) {

            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                menuInflater.inflate(AnimatorIds.verseContext, menu);
                MenuItem favItem = menu.findItem(IdIds.menuFavorite);
                MenuItem marksItem = menu.findItem(IdIds.menuMark);
                MenuItem whatsappItem = menu.findItem(IdIds.menuWhatsapp);
                MenuItem noteItem = menu.findItem(IdIds.menuNote);
                MenuItem copyCommentaryItem = menu.findItem(IdIds.menuCopyCommentary);
                MenuItem listenItem = menu.findItem(IdIds.menuListen);

                // The row comes from the menu info, which names the long-pressed list row. A
                // missing row ends in the catch and is only logged.
                LinearLayout rowView = (LinearLayout) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                DetailAdapter.DetailViewHolder holder = (DetailAdapter.DetailViewHolder) rowView.getTag();
                selectedVerse = (verses != null && holder.verseNumber > 0 && holder.verseNumber - 1 < verses.size()) ? (Verse) verses.get(holder.verseNumber - 1) : null;

                String commentaryText = String.valueOf(holder.dateView.getText());
                String note = "";
                note = selectedVerse != null ? selectedVerse.getNote() : note;

                // Copy commentary is hidden when the build turns comments off or when the row has
                // no commentary text.
                if (getResources().getString(StringIds.commentsFlag).equals("0")) {
                    copyCommentaryItem.setVisible(false);
                }
                if (commentaryText.isEmpty() || commentaryText.contentEquals(baseContext.getResources().getText(StringIds.copied))) {
                    copyCommentaryItem.setVisible(false);
                }

                if (selectedVerse != null) {
                    // The note item reads as edit only when the verse has a real note, not the
                    // placeholder hint text.
                    if (baseContext.getResources().getString(StringIds.notesFlag).equals("1") && note != null && !note.isEmpty() && !note.contentEquals(baseContext.getResources().getText(StringIds.noteHint))) {
                        noteItem.setTitle(getResources().getText(StringIds.editNote));
                    } else {
                        noteItem.setTitle(getResources().getText(StringIds.addNote));
                    }
                }

                // Handle WhatsApp availability
                whatsappItem.setVisible(appUtils.hasWhatsAppInstalled(baseContext));

                if (selectedVerse != null) {
                    if (selectedVerse.isFavorite()) {
                        favItem.setTitle(getResources().getText(StringIds.removeFavorite));
                    } else {
                        favItem.setTitle(getResources().getText(StringIds.addFavorite));
                    }
                    if (verseAdapter != null) {
                        verseAdapter.notifyDataSetChanged();
                    }
                }

                // Check if marked background matches original color
                int color = ((ColorDrawable) rowView.getBackground()).getColor();
                // Mark reads as unmark when the row's background is neither the plain color nor
                // the inverted target color, which means it carries a mark color.
                if (color != backgroundColor && color != textColor) {
                    marksItem.setTitle(getResources().getText(StringIds.unmarkVerse));
                } else {
                    marksItem.setTitle(getResources().getText(StringIds.markVerse));
                }

                // The Listen title reflects any reading in progress.
                if (!speaking && !ttsActive) {
                    listenItem.setTitle(getResources().getText(StringIds.listenVerse));
                } else {
                    listenItem.setTitle(getResources().getText(StringIds.stopListening));
                }

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

        } else {
            // Init Verses options menu
            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                menuInflater.inflate(AnimatorIds.optionsContext, menu);
                MenuItem showCommentsItem = menu.findItem(IdIds.menuShowComments);
                MenuItem showNotesItem = menu.findItem(IdIds.menuShowNotes);
                MenuItem showNumbersItem = menu.findItem(IdIds.menuShowNumbers);
                MenuItem versesModeItem = menu.findItem(IdIds.menuVersesMode);

                // Titles switch to the hide wording for the toggles that are on.
                if (showComments) {
                    showCommentsItem.setTitle(getResources().getString(StringIds.hideComments));
                }

                if (showNotes) {
                    showNotesItem.setTitle(getResources().getString(StringIds.hideNotes));
                }

                if (showNumbers) {
                    showNumbersItem.setTitle(getResources().getString(StringIds.hideNumbers));
                }

                if (modType == 2) {
                    versesModeItem.setTitle(getResources().getString(StringIds.versesModeAlt));
                }

                // The Listen item tells whether the chapter is being read, as the speech button does.
                if (speaking || ttsActive) {
                    menu.findItem(IdIds.menuListen).setTitle(getResources().getString(StringIds.stopListening));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Creates and configures the options menu, search view and options button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        this.getMenuInflater().inflate(AnimatorIds.chapterTop, menu);
        MenuItem searchMenuItem = menu.findItem(IdIds.searchItem);

        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {

            // The search text and its hint take the searchText color; a color of 0 leaves them
            // unchanged.
            int searchTextViewId = androidx.appcompat.R.id.search_src_text;
            if (searchTextViewId != 0) {
                EditText et = searchView.findViewById(searchTextViewId);
                if (et != null) {
                    int primaryColor = ContextCompat.getColor(this, ColorIds.searchText);
                    if (primaryColor != 0) {
                        et.setTextColor(primaryColor);
                        et.setHintTextColor(primaryColor);
                    }
                }
            }

            // The hint appends the current book and chapter to the searchIn string; it is set each
            // time the menu is built.
            searchView.setQueryHint(getResources().getString(StringIds.searchIn) + " " + this.bookName + " " + chapterNumber + "...");

            if (searchManager != null && searchableInfo != null) {
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        // The options button is added as an always-visible action item with id 3 and its own
        // layout.
        MenuItem toolsItem = menu.add(Menu.NONE, 3, Menu.NONE, StringIds.moreOptions);
        toolsItem.setActionView(AnimIds.toolbarOptions);
        toolsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View optionsView = toolsItem.getActionView();
        if (optionsView != null) {
            // Registration is posted so the action view is in place first. A plain click then
            // opens the options context menu.
            new Handler(Looper.getMainLooper()).post(() -> registerContextMenuFor(optionsView));
        }

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing rebuilds the menu and ends searching; expanding hides the search item
                // and starts searching.
                supportInvalidateOptionsMenu();
                searching = false;
                item.setVisible(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                analytics.logEvent("Chapter", "Click", "Search");
                searching = true;
                item.setVisible(false);
                return true;
            }
        });

        optionsMenu = menu;
        return true;
    }

    /**
     * Releases ads, realms, speech, dialogs and pending callbacks.
     */
    @Override
    public void onDestroy() {

        // Ads are destroyed only when the screen is finishing, not when it is recreated.
        if (isFinishing()) {
            if (adManager != null) {
                adManager.destroyAds(activity, adMobLoader, pangleAdLoader, adManager);
            }
        }

        // Close realm instances
        if (verseRealm != null && !verseRealm.isClosed()) {
            verseRealm.close();
        }
        if (extrasRealm != null && !extrasRealm.isClosed()) {
            extrasRealm.close();
        }
        if (userRealm != null && !userRealm.isClosed()) {
            userRealm.close();
        }
        // Speech is also stopped only when finishing, so the static engine keeps reading across a
        // recreation.
        if (isFinishing()) {
            stopSpeech();
        }

        // Clean up ListView
        if (wordList != null) {
            wordList.setAdapter(null);
        }

        // Clean up runnables
        if (wordList != null && pendingRunnable != null) {
            // Only the last posted runnable can be removed here.
            wordList.removeCallbacks(pendingRunnable);
        }
        if (chapterHandler != null && pendingRunnable != null) {
            chapterHandler.removeCallbacks(pendingRunnable);
        }

        // Clear references
        if (verseAdapter != null) {
            verseAdapter = null;
        }
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {
            }
            bottomSheet = null;
        }

        // skipVisibilityReset is a one-shot flag: it keeps chapterVisible unchanged once and is
        // then cleared.
        if (BibleApplication.skipVisibilityReset) {
            BibleApplication.skipVisibilityReset = false;
        } else {
            BibleApplication.chapterVisible = false;
        }

        if (bottomMenu != null) {
            try {
                if (bottomMenu.isShowing()) {
                    bottomMenu.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }

    /**
     * Shows a notice when the activity is reopened with a result code.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent sets needsReload, which suppresses the interstitial on the next load.
        needsReload = true;

        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            // Here "znarroZurisha" is read as an int with default 0, so a string under that key
            // also gives 0 and shows no notice. A value of 1 shows the first notice and any other
            // non-zero value shows the alternative, 300 ms later.
            int part = bundle.getInt("znarroZurisha", 0);

            if (part != 0) {
                int contentResId = (part == 1) ? StringIds.newIntentNotice : StringIds.newIntentNoticeAlt;

                chapterHandler.postDelayed(pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        snackbarHelper.showSnackbar(baseContext, contentRoot, String.valueOf(getResources().getText(contentResId)), "LONG", 2);
                    }
                }, 300);
            }
        }
    }

    @Override
    public void onPause() {
        // Save scroll position
        if (wordList != null) {
            wordList.clearAnimation();
            // The list state saved here is restored in onResume.
            listState = wordList.onSaveInstanceState();
        }

        adConsentStore.setKeepScreenOn(baseContext, false);

        if (adManager != null) {
            adManager.pauseAds();
        }
        super.onPause();

        // chapterVisible is cleared after super.onPause and set again in onResume.
        BibleApplication.chapterVisible = false;

        // Clean up TTS listener
        if (utteranceListener != null) {
            utteranceListener = null;
        }

        // Update button state based on current speaking status
        if (speechToggleButton != null && !speaking && !ttsActive) {
            speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
        }

        // Remove pending callbacks
        if (chapterHandler != null && pendingRunnable != null) {
            chapterHandler.removeCallbacks(pendingRunnable);
        }

        // Hide bottom sheet if visible
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        // Hide bottom menu if visible
        if (bottomMenu != null) {
            try {
                if (bottomMenu.isShowing()) {
                    bottomMenu.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Resumes ads, reloads changed audio settings and restores the list position.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adManager != null) {
            adManager.resumeAds(this);
        }

        // Restore button state if speaking
        if (speaking || ttsActive) {
            // The button shows the accent color again if reading continued while the screen was
            // paused.
            speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.accent));
        }

        // Reload audio settings if they were changed
        try {
            // When "hqiauThrc" is set, the audio settings and the parallel toggle are reread and
            // ttsEnabled is cleared, so the next listen request builds a new engine with them. The
            // flag is cleared in finally, even if rereading throws.
            if (preferences.getBoolean("hqiauThrc", false)) {
                audioPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                audioLang = audioPrefs.getString("pref_audio_lang", getString(StringIds.defaultAudioLang));
                audioVoices = audioPrefs.getString("pref_audio_voices", null);
                showDeferred = preferences.getBoolean("omerciesDeferre", true);
                ttsEnabled = false;
            }
        } finally {
            // Ensure flag is reset even if exception occurs
            preferences.edit().putBoolean("hqiauThrc", false).apply();
        }

        BibleApplication.chapterVisible = true;

        // Hide bottom sheet if visible
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

        // Restore scroll position
        if (listState != null) {
            // Restores the position saved in onPause.
            wordList.onRestoreInstanceState(listState);
        }

        if (adContainer == null) {
            adContainer = findViewById(IdIds.adContainer);
        }

        // Defer banner check until layout is complete
        FrameLayout finalAdContainer = adContainer;
        // The banner check is posted so it runs after layout, when the container's children and
        // visibility have settled.
        if (finalAdContainer != null) {
            finalAdContainer.post(() -> scheduleBannerCheck(finalAdContainer));
        }

    }

    /**
     * Opens the realm databases used by this screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Each realm is opened in its own try, so one failure does not stop the others; an
            // instance that is already open is kept.
            if (verseRealm == null || verseRealm.isClosed()) {
                verseRealm = BibleApplication.getRealm(preferences.getString("jdivinatBlemi", defaultRealmName));
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        try {
            if (extrasRealm == null || extrasRealm.isClosed()) {
                extrasRealm = BibleApplication.getRealm("extras");
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        try {
            if (userRealm == null || userRealm.isClosed()) {
                userRealm = BibleApplication.getRealm("user");
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    /**
     * Closes the realm databases and resets the speech button.
     */
    @Override
    protected void onStop() {
        // Close all realms
        if (verseRealm != null && !verseRealm.isClosed()) {
            // The realms close on every stop and are reopened in onStart.
            verseRealm.close();
        }
        if (extrasRealm != null && !extrasRealm.isClosed()) {
            extrasRealm.close();
        }
        if (userRealm != null && !userRealm.isClosed()) {
            userRealm.close();
        }

        // Speech stops here only when finishing; otherwise the engine is left running.
        if (isFinishing()) {
            stopSpeech();
        }

        // chapterVisible is kept when skipVisibilityReset is set; onDestroy consumes that flag.
        if (!BibleApplication.skipVisibilityReset) {
            BibleApplication.chapterVisible = false;
        }
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        // Update button state
        if (speechToggleButton != null) {
            speechToggleButton.setColorFilter(ContextCompat.getColor(baseContext, ColorIds.textPrimary));
        }
        super.onStop();

        // Hide bottom menu if visible
        if (bottomMenu != null && bottomMenu.isShowing()) {
            bottomMenu.dismiss();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView's default handling; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public void onChapterChanged(int chapterNumber) {
        // Stop any ongoing TTS playback
        stopReading(1);
        // Reading is halted but speaking is kept, so applyChapterData resumes reading on the new
        // chapter. Only the chapter number changes here; the book and its limits stay the same.
        this.chapterNumber = chapterNumber;

        // Reload data and trigger animations
        animateChapterChange();
        loadChapter();
    }

    // Package accessors for the reader's click, swipe and speech listeners.
    static void navigatePage(AmazemeGenerat reader, String direction) {
        // Runs the same navigation as the arrow buttons, but without stopping speech first.
        reader.navigateChapter(direction);
    }

    static SoftReference<TextToSpeech> getTextToSpeech() {
        // Returns the shared static reference, which may be null or may have lost its engine.
        return ttsRef;
    }

    static boolean isSpeechAvailable(AmazemeGenerat reader) {
        return reader.ttsEnabled;
    }

    static ArrayList getCurrentText(AmazemeGenerat reader) {
        return reader.verses;
    }

    static void playCurrentText(AmazemeGenerat reader, ArrayList chapVerses) {
        reader.speakChapter(chapVerses);
    }

    static void startSpeaking(AmazemeGenerat reader, int action, String text, String label) {
        // Takes the same actions as startSpeech: 1 reads the chapter and 2 reads a single verse.
        reader.startSpeech(action, text, label);
    }

    static void setSpeaking(AmazemeGenerat reader, boolean value) {
        reader.speaking = value;
    }

    static void setSpeechActive(AmazemeGenerat reader, boolean value) {
        reader.ttsActive = value;
    }

    static ImageView getSpeechButton(AmazemeGenerat reader) {
        return reader.speechToggleButton;
    }

    static DetailAdapter getAdapter(AmazemeGenerat reader) {
        return reader.verseAdapter;
    }

    static ImageView getPrevButton(AmazemeGenerat reader) {
        return reader.prevPageButton;
    }

    static ImageView getNextButton(AmazemeGenerat reader) {
        return reader.nextPageButton;
    }

    static int getBookNumber(AmazemeGenerat reader) {
        return reader.bookNumber;
    }

    static String getBookName(AmazemeGenerat reader) {
        return reader.bookName;
    }

    static CustomPowerMenu getBottomMenu(AmazemeGenerat reader) {
        // Builds the menu on first use if setupViews has not built it yet.
        if (reader.bottomMenu == null) {
            reader.bottomMenu = reader.createBottomMenu();
        }
        return reader.bottomMenu;
    }

    static ImageView getBottomMenuButton(AmazemeGenerat reader) {
        return reader.bottomMenuButton;
    }

    static void setForceScroll(AmazemeGenerat reader, boolean value) {
        // Makes the next onChapterSelected scroll even when the verse is the same.
        reader.forceScroll = value;
    }

    static View getSelectorLayout(AmazemeGenerat reader) {
        return reader.selectorLayout;
    }
}
