/*
 * Gives an abstract AppCompatActivity shared lifecycle behaviour. onCreate loads preferences,
 * starts a once-per-process background check that can send the user to PhiliHouses, builds a
 * font-scaled context and may start BibleListLoader. onPause stores a timestamp in seconds under
 * "zjoshuaBaptizi", and onRestart compares it with the clock to decide whether to call
 * maybeResumeLastVerse. Static flags on BibleApplication and the static lastPauseTime are shared
 * by every subclass instance in the process. onRestart relies on onCreate having set preferences.
 */
package app;

import app.ads.AlarmScheduler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.playedsajzf.PhiliHouses;

import androidx.activity.EdgeToEdge;

import java.util.Objects;

import java.util.Arrays;
import java.util.Date;

import app.ads.AppUtils;
import app.ads.ImageHelper;
import app.ads.RatingManager;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;
import app.ads2.BibleListLoader;
import app.ads2.ConnectionSpeedProbe;
import app.ads2.VerseStore;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate; it is null before onCreate runs.
     */
    public Context baseContext;
    public AutoCompleteTextView searchInput;
    public ListView wordList;

    /**
     * Compared with getLocalClassName(), which drops the application package prefix, so entries
     * are written relative to that package. A match makes onStop set stateFlagG0, and makes
     * onRestart set stateFlagU when it does not resume the last verse.
     */
    public static final String[] WORD_CLASS_NAMES = {
        "playedsajzf.BurdensJudge",
        "playedsajzf.AmazemeGenerat"
    };

    /**
     * Time of the last write, in seconds. It is static, so it throttles writes across all
     * instances. Starting at 0 makes the first onPause in a process always write, since now minus
     * 0 exceeds 30.
     */
    private static long lastPauseTime = 0L;
    /**
     * initSettings fills this during onCreate through getPreferences; the null checks in later
     * callbacks refill it the same way.
     */
    public SharedPreferences preferences;
    public VerseStore settingsHelper;

    public final AdConsentStore adConsentStore = AdConsentStore.INSTANCE;
    public final Analytics analytics = Analytics.INSTANCE;
    public final AppUtils appUtils = AppUtils.INSTANCE;
    public final RatingManager ratingManager = RatingManager.INSTANCE;
    public final ImageHelper imageHelper = ImageHelper.INSTANCE;
    public final AlarmScheduler alarmScheduler = AlarmScheduler.INSTANCE;

    /**
     * Context carrying the font scale for the saved "fontLevel", returned by getLocaleContext. It
     * is rebuilt only when its fontScale differs from the newly computed one.
     */
    private Context wrappedContext;

    /**
     * Runs on the background thread started by initSettings. The caller passes the negation of
     * "mwatchCmfb", so this opens the main screen only when that preference is true and both
     * databaseReady and importRunning are false.
     */
    private void checkUpdateAndLaunch(Context context, boolean allowAdConsent) {
        BibleApplication.databaseReady = adConsentStore.isDatabaseUsable(context.getApplicationContext(), preferences, true);

        if (!BibleApplication.databaseReady && !BibleApplication.importRunning && !allowAdConsent) {
            // The check ran on a worker thread, so the launch is posted back to the UI thread,
            // where openMainScreen starts the activity.
            runOnUiThread(this::openMainScreen);
        }
    }

    private void openMainScreen() {
        // The background check can finish after the user has left this screen, so launching from a
        // finishing or destroyed activity is skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Intent intent = new Intent(baseContext, PhiliHouses.class);
        // If PhiliHouses is already in the task, CLEAR_TOP clears the activities above it instead
        // of stacking a new copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        adConsentStore.startActivitySafely(this, intent);
        adConsentStore.clearPendingTransition(this);
    }

    protected Context getLocaleContext() {
        // Callers get the activity itself until wrappedContext has been built.
        return Objects.requireNonNullElse(wrappedContext, this);
    }

    /**
     * Returns null only for a null context. The background check starts at most once per process,
     * since databaseCheckStarted is static and set before the thread starts.
     */
    public VerseStore initSettings(Context context) {
        if (context == null) {
            return null;
        }

        settingsHelper = VerseStore.INSTANCE;

        if (preferences == null) {
            preferences = getPreferences(context.getApplicationContext());
        }

        // Example: with "mwatchCmfb" unset, the default false gives allowAdConsent true, so
        // neither the thread nor the else branch opens the main screen. With it true, the screen
        // opens when databaseReady and importRunning are both false.
        boolean forcedConsent = preferences.getBoolean("mwatchCmfb", false);
        boolean allowAdConsent = !forcedConsent;

        if (!BibleApplication.databaseCheckStarted) {
            BibleApplication.databaseCheckStarted = true;
            new Thread(() -> checkUpdateAndLaunch(context, allowAdConsent)).start();
        } else if (!BibleApplication.databaseReady && !BibleApplication.importRunning && forcedConsent) {
            // On later calls the decision is made at once on the calling thread, from whatever
            // databaseReady the first check left. If that thread has not finished, the flag still
            // holds its earlier value.
            openMainScreen();
        }

        return settingsHelper;
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition applies only when called right after finish, so it must stay
        // below super.finish(); 0, 0 removes the exit animation.
        if (BibleApplication.lowRamDevice) {
            overridePendingTransition(0, 0);
        }
    }

    public SharedPreferences getPreferences(Context context) {
        return adConsentStore.getPreferences(context.getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (BibleApplication.lowRamDevice) {
            // Set before super.onCreate, so the window is created with no animations when
            // lowRamDevice is set.
            getWindow().setWindowAnimations(0);
        }
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdge.enable(this);
        }
        // initSettings can call openMainScreen synchronously, and that method builds its Intent
        // from baseContext, so this assignment has to come first.
        baseContext = this;
        initSettings(this);
        if (preferences == null) {
            preferences = getPreferences(baseContext);
		}
		int fontLevel = preferences.getInt("fontLevel", adConsentStore.defaultFontLevel());
        float fontScale = adConsentStore.fontScaleFor(fontLevel);
        // On a fresh instance wrappedContext is null, so this builds it; onResume repeats the test
        // to pick up a changed "fontLevel".
        if (wrappedContext == null || wrappedContext.getResources().getConfiguration().fontScale != fontScale) {
            wrappedContext = adConsentStore.createLocalizedContext(baseContext, getResources().getConfiguration(), fontScale, false);
        }
        adConsentStore.applyLocale(baseContext, adConsentStore.localeFor(baseContext));
		// The default comes from string resource enableLocalizedBibles, with 0 passed as parseIntOr's
		// fallback.
		int check = preferences.getInt("las_biblias", adConsentStore.parseIntOrDefault(baseContext.getResources().getString(StringResIds.enableLocalizedBibles), 0));
        if (check == 1 && appUtils.isNetworkAvailable(baseContext)) {
            // Date.getTime() is in milliseconds, so bibleListValidUntil must be in milliseconds too. The
            // loader runs only when "las_biblias" is 1 and the network is available.
            if(new Date().getTime() > BibleApplication.bibleListValidUntil) {
                new BibleListLoader().execute();
            }
        }

    }

    @Override
	protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (preferences == null) {
            preferences = getPreferences(this);
        }

        // Times here are in seconds. Example: last write at 1000 and pause at 1020 gives 20, so
        // nothing is written; a pause at 1031 gives 31, which stores 1031 and moves lastPauseTime.
        long now = System.currentTimeMillis() / 1000L;
        if (now - lastPauseTime > 30L) {
            if (preferences == null) {
                preferences = getPreferences(this);
            }

            SharedPreferences pref = preferences;
            if (pref != null) {
                // apply() queues the write asynchronously. lastPauseTime moves only when a write
                // is requested, so a pause that found no preferences does not block the next one.
                pref.edit().putLong("zjoshuaBaptizi", now).apply();
                lastPauseTime = now;
            }
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        long now = System.currentTimeMillis() / 1000L;
        // A missing key defaults to now, giving a gap of 0, so the resume branch is not taken.
        // Writes are throttled, so the stored time can trail the latest pause by up to 30 seconds.
        // Example: stored 1000 and now 15401 gives 14401 > 14400, so the last verse is resumed.
        long lastOpeningTime = preferences.getLong("zjoshuaBaptizi", now);

        // More than four hours since the last recorded pause
        if (now - lastOpeningTime > 14400L && !getLocalClassName().equals("playedsajzf.ShadowProlo")) {
            appUtils.maybeResumeLastVerse(baseContext, settingsHelper, this);
        } else if (Arrays.asList(WORD_CLASS_NAMES).contains(getLocalClassName())) {
            // Reached only when the resume branch is skipped: four hours or less have passed, or
            // the screen is playedsajzf.ShadowProlo. The flag is not cleared in this class.
            BibleApplication.stateFlagU = true;
        }
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Measured again on every resume and kept in a static, so other code sees the result from
        // the screen resumed most recently.
        BibleApplication.connectionFast = ConnectionSpeedProbe.isConnectionFast();
        adConsentStore.applyLocale(baseContext, adConsentStore.localeFor(baseContext));
        if (preferences == null) {
            preferences = getPreferences(this);
        }
        if (preferences != null) {
            int fontLevel = preferences.getInt("fontLevel", adConsentStore.defaultFontLevel());
            float fontScale = adConsentStore.fontScaleFor(fontLevel);
            // Same test as in onCreate, so a "fontLevel" changed on another screen rebuilds this
            // screen's context when it returns to the front.
            if (wrappedContext == null || wrappedContext.getResources().getConfiguration().fontScale != fontScale) {
                wrappedContext = adConsentStore.createLocalizedContext(this, getResources().getConfiguration(), fontScale, false);
            }
        }
	}

    @Override
	protected void onStart() {
		super.onStart();

    }

    @Override
    protected void onStop() {
		super.onStop();
        if (Arrays.asList(WORD_CLASS_NAMES).contains(getLocalClassName())) {
            // Set on every stop of a listed screen and not reset in this class.
            BibleApplication.stateFlagG0 = true;
        }
    }



}
