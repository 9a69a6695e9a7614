package app.ads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import app.StringResIds;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Enum singleton for scheduling, cancelling and bookkeeping of reminder alarms.
 */
public enum AlarmScheduler {
    INSTANCE;

    /**
     * Schedules a repeating alarm via AlarmManager.
     * @param timeStr "HH:mm" string of first invocation
     * @param contextParam Context to use (or the app context if null)
     * @param frequency e.g., "minute", "day", "hour", "week"
     * @param receiverClassSimple simple name of BroadcastReceiver
     * @param alarmId unique ID for PendingIntent
     * @param prefKey preference key of the alarm time
     * @param addOneShot whether a daily alarm starts tomorrow instead of in two minutes
     */
    public void scheduleAlarm(
            String timeStr,
            Context contextParam,
            String frequency,
            String receiverClassSimple,
            int alarmId,
            String prefKey,
            boolean addOneShot) {
        Context context = (contextParam == null)
                ? BibleApplication.getAppContext()
                : contextParam;
        if (context == null) return;
        AdConsentStore consentStore = AdConsentStore.INSTANCE;
        // Retrieve any saved preferences (e.g., day-count for remember alarms)
        SharedPreferences prefs = consentStore.getPreferences(context);
        // Cancel existing alarms
        cancelAlarm(context, receiverClassSimple, alarmId);
        // Request code 4 belongs to the extra 12-hour alarm of "half", so it is cancelled on every
        // reschedule (that alarm carries its main alarm's action: see below).
        cancelAlarm(context, receiverClassSimple, 4);
        // Determine days to schedule
        int daysInterval = 1;
        // Only id 3 repeats every N days. N comes from "remember", else defaultRememberDays, with
        // 5 as the parse fallback; every other id uses 1.
        if (alarmId == 3) {
            daysInterval = (prefs != null)
                    ? prefs.getInt("remember", consentStore.parseIntOrDefault(context.getString(StringResIds.defaultRememberDays), 5))
                    : consentStore.parseIntOrDefault(context.getString(StringResIds.defaultRememberDays), 5);
        }
        // Validate frequency and time string
        if (frequency.isEmpty()) return;
        // timeStr must be non-null and contain ':'. An empty frequency returns above, after the
        // cancels, so it acts as cancel-only.
        String[] parts = timeStr.split(":");
        int hour = consentStore.parseIntOrDefault(parts[0], 0);
        int min = consentStore.parseIntOrDefault(parts[1], 0);
        // Must have a valid receiver
        if (receiverClassSimple == null || receiverClassSimple.isEmpty()) return;
        AlarmManager alarmManager = (AlarmManager)
                context.getApplicationContext().getSystemService(
                        Context.ALARM_SERVICE);
        // A missing receiver class is logged and nothing is scheduled, but the cancels above have
        // already run.
        try {
            // Build intent
            Class<?> receiverCls = Class.forName(context.getPackageName() + "." + receiverClassSimple);
            Intent intent = new Intent(context.getApplicationContext(), receiverCls);
            intent.putExtra("requestCode", alarmId);
            // The action carries the id, so intents for different ids differ in PendingIntent
            // matching.
            intent.setAction(String.valueOf(alarmId));
            intent.setPackage(context.getPackageName());
            // The extra 12-hour alarm of "half" (request code 4) carries this id's action, so the
            // cancel of code 4 above (action "4") does not reach it; it is cancelled here.
            int mutabilityFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent halfAlarm = PendingIntent.getBroadcast(context.getApplicationContext(), 4, intent, mutabilityFlag | PendingIntent.FLAG_NO_CREATE);
            if (halfAlarm != null && alarmManager != null) {
                alarmManager.cancel(halfAlarm);
                halfAlarm.cancel();
            }
            PendingIntent pendingIntent;
            // Android 12 (S) and later requires a mutability flag on a PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        alarmId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        alarmId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Prepare calendar for trigger time
            Calendar cal = Calendar.getInstance();
            // The start is today at hour:min and may already be past; AlarmManager then fires soon
            // after scheduling.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.SECOND, 0);
            if (alarmManager == null) return;
            // "never" only resets the stored time
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // "never" stores "0:00" under prefKey in default prefs and schedules nothing.
            if ("never".equals(frequency)) {
                editor.putString(prefKey, "0:00").apply();
                return;
            }
            // Determine repeating interval in ms
            long intervalMs;
            switch (frequency) {
                case "minute":
                    // Scaled by daysInterval. For example, id 3 with remember=5 and "hour" gives 5
                    // × 3,600,000 = 18,000,000 ms.
                    intervalMs = daysInterval * 60L * 1000L;
                    break;
                case "hour":
                    intervalMs = daysInterval * AlarmManager.INTERVAL_HOUR;
                    break;
                case "day":
                    intervalMs = AlarmManager.INTERVAL_DAY;
                    // first trigger after the remember interval, in two minutes, or tomorrow
                    if ("rememberTime".equals(prefKey)) {
                        // For example, with remember=5 the first trigger is at hour:min five days
                        // ahead. The repeat becomes 5 × 86,400,000 = 432,000,000 ms.
                        cal.add(Calendar.DATE, daysInterval);
                    } else if (!addOneShot) {
                        // Two minutes after hour:min today. When timeStr is the current time, that
                        // is about two minutes from now.
                        cal.add(Calendar.MINUTE, 2);
                    } else {
                        cal.add(Calendar.DATE, 1);
                    }
                    intervalMs *= daysInterval;
                    break;
                case "2days":
                    cal.add(Calendar.DATE, 2);
                    intervalMs = 2L * AlarmManager.INTERVAL_DAY;
                    break;
                case "week":
                    // Moves to Sunday of the current calendar week, which depends on the locale's
                    // first day of the week, then adds 7 days.
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    cal.add(Calendar.DATE, 7);
                    intervalMs = 7L * AlarmManager.INTERVAL_DAY;
                    break;
                case "2weeks":
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    cal.add(Calendar.DATE, 14);
                    intervalMs = 14L * AlarmManager.INTERVAL_DAY;
                    break;
                case "half":
                    PendingIntent halfPendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Same intent and action under request code 4, so it stays separate from
                        // the main alarm.
                        halfPendingIntent = PendingIntent.getBroadcast(
                                context.getApplicationContext(),
                                4,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        halfPendingIntent = PendingIntent.getBroadcast(
                                context.getApplicationContext(),
                                4,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    // Today's hour:min is less than 24 h behind now, so at most two 12-hour steps
                    // are taken.
                    long now = Calendar.getInstance().getTimeInMillis();
                    int safetyCounter = 0;
                    // Move forward in 12-hour increments until future time, max 10 iterations
                    while (cal.getTimeInMillis() < now && safetyCounter < 10) {
                        cal.add(Calendar.HOUR_OF_DAY, 12);
                        safetyCounter++;
                    }
                    // Re-apply hour and minute
                    int newHour = cal.get(Calendar.HOUR_OF_DAY);
                    int newMinute = cal.get(Calendar.MINUTE);
                    cal.set(Calendar.HOUR_OF_DAY, newHour);
                    cal.set(Calendar.MINUTE, newMinute);
                    // Schedule repeating alarm every 12 hours starting from cal time
                    long twelveHoursMs = TimeUnit.HOURS.toMillis(12);
                    alarmManager.setInexactRepeating(
                            AlarmManager.RTC,
                            cal.getTimeInMillis(),
                            twelveHoursMs,
                            halfPendingIntent);
                    // The main alarm starts 12 hours later and repeats daily
                    cal.add(Calendar.HOUR, 12);
                    // For example, a half alarm at 20:00 puts the daily main alarm at 08:00 the
                    // next day.
                    intervalMs = AlarmManager.INTERVAL_DAY;
                    break;
                default:
                    // Unrecognized frequency: zero interval
                    intervalMs = 0;
                    break;
            }
            // Schedule inexact repeating alarm
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC,
                    cal.getTimeInMillis(),
                    intervalMs,
                    pendingIntent);
        } catch (ClassNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Analytics.INSTANCE.logEvent("Utils", "Set alarm", "Error: " + e);
        }
    }

    /**
     * Cancels any previously scheduled alarm identified by class & code.
     */
    private void cancelAlarm(
            Context contextParam, String receiverClassSimple, int alarmId) {
        // Rebuilds a PendingIntent from request code, receiver class and action, then cancels it
        // in both PendingIntent and AlarmManager.
        Context context = (contextParam == null)
                ? BibleApplication.getAppContext()
                : contextParam;
        if (context == null || receiverClassSimple == null || receiverClassSimple.isEmpty()) return;
        AlarmManager alarmManager;
        PendingIntent pendingIntent;
        try {
            alarmManager = (AlarmManager)
                    context.getApplicationContext().getSystemService(
                            Context.ALARM_SERVICE);
            Class<?> receiverCls = Class.forName(context.getPackageName() + "." + receiverClassSimple);
            Intent intent = new Intent(
                    context.getApplicationContext(), receiverCls);
            intent.setAction(String.valueOf(alarmId));
            // As scheduleAlarm sets it: an intent without the package matches no scheduled alarm.
            intent.setPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        alarmId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        alarmId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (alarmManager == null || pendingIntent == null) return;
        } catch (ClassNotFoundException e) {
            Analytics.INSTANCE.logEvent("Utils", "Cancel alarm", "Error: " + e);
            return;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        try {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Analytics.INSTANCE.logEvent("Utils", "Cancel alarm", "Error: " + e);
        }
    }

    /**
     * Formats a date-time string ("yyyy-MM-dd HH:mm:ss") to the device's short date/time.
     */
    public String formatDate(String dateString) {
        // Returns null when dateString does not parse. The output uses the default locale's
        // default SimpleDateFormat pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            Analytics.INSTANCE.logEvent("Utils", "Get date", "Error: " + e);
        }
        DateFormat df = new SimpleDateFormat();
        return (date != null) ? df.format(date) : null;
    }

    /**
     * Determines if more than 12 hours have passed since the last alarm.
     */
    public boolean shouldSetAlarm(Context contextParam) {
        Context context = (contextParam == null)
                ? BibleApplication.getAppContext()
                : contextParam;
        if (context == null) return false;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        if (prefs == null) return true;
        // A missing timestamp reads as 0, so the first check is true. The threshold is strictly
        // more than 43,200,000 ms, which is 12 h.
        long lastMs = prefs.getLong("ultimaAlarmaSeteada", 0);
        long nowMs = System.currentTimeMillis();
        return (nowMs - lastMs) > (12L * 60L * 60L * 1000L);
    }

    /**
     * Schedules the verse reminder at its saved time, or daily from now when none is set.
     */
    public void setupVerseAlarm(Context contextParam) {
        Context context = (contextParam == null)
                ? BibleApplication.getAppContext()
                : contextParam;
        if (context == null) return;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A nonzero isAlarm means a verse alarm was set before. It is rescheduled at the saved
        // verTime and verFreq, with a daily first trigger tomorrow.
        if (prefs != null && prefs.getInt("isAlarm", 0) != 0) {
            String existingTime = getSavedTime(context, "verTime");
            scheduleAlarm(
                    existingTime,
                    context,
                    prefs.getString("verFreq", "day"),
                    "gravingoec.RemembrToward",
                    1,
                    "verTime",
                    true);
        } else {
            // First setup: daily starting two minutes from now. The defaults are stored only when
            // prefs is available.
            String nowStr = currentTimeString();
            scheduleAlarm(
                    nowStr,
                    context,
                    "day",
                    "gravingoec.RemembrToward",
                    1,
                    "verTime",
                    false);
            if (prefs != null) {
                prefs.edit()
                        .putInt("isAlarm", 1)
                        .putString("verFreq", "day")
                        .apply();
                // verTime goes to default prefs, which is where getSavedTime reads it.
                defaultPrefs.edit()
                        .putString("verTime", nowStr)
                        .apply();
            }
        }
    }

    /**
     * Returns the current time as "H:m" string.
     */
    public String currentTimeString() {
        int[] hourMinute = currentHourMinute();
        // Unpadded, e.g. 9:05 gives "9:5". scheduleAlarm splits on ':', so padding is not needed.
        return hourMinute[0] + ":" + hourMinute[1];
    }

    /**
     * Returns current hour and minute as an array [hour, minute].
     */
    private int[] currentHourMinute() {
        Calendar cal = Calendar.getInstance();
        return new int[]{cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)};
    }

    /**
     * Sets a "remember" alarm which repeats daily at a stored or current time.
     * @param contextParam context to use, or the app context if null
     * @param fromStorage whether to pull time from storage or use now
     */
    public void setRememberAlarm(Context contextParam, boolean fromStorage) {
        Context context = (contextParam == null)
                ? BibleApplication.getAppContext()
                : contextParam;
        if (context == null) return;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        String timeStr;
        // Either way the prefKey is rememberTime, so the first trigger lands daysInterval days
        // ahead, not today.
        if (fromStorage) {
            timeStr = getSavedTime(context, "rememberTime");
        } else {
            timeStr = currentTimeString();
            if (prefs != null) {
                prefs.edit().putInt("isRemember", 1).apply();
            }
        }
        scheduleAlarm(
                timeStr,
                context,
                "day",
                "gravingoec.RemembrToward",
                3,
                "rememberTime",
                true);
    }

    /**
     * Retrieves a saved time ("H:m") from default SharedPreferences or returns now.
     */
    private String getSavedTime(Context contextParam, String key) {
        Context context = (contextParam == null)
                ? BibleApplication.getAppContext()
                : contextParam;
        if (context == null) return "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultTime = currentTimeString();
        // A missing key yields the current time. A missing minute part becomes 0, e.g. "7" gives
        // "7:0", and parse fallbacks are 0.
        String stored = prefs.getString(key, defaultTime);
        // Split and normalize to ensure two numeric components
        String[] parts = stored.split(":");
        AdConsentStore consentStore = AdConsentStore.INSTANCE;
        int h = consentStore.parseIntOrDefault(parts[0], 0);
        int m = (parts.length > 1)
                ? consentStore.parseIntOrDefault(parts[1], 0)
                : 0;
        return h + ":" + m;
    }

    /**
     * Records the current time as the last alarm setup time.
     */
    public void saveLastAlarmTime(Context contextParam) {
        // Read back by shouldSetAlarm to space setups at least 12 hours apart.
        Context context = (contextParam == null)
                ? BibleApplication.getAppContext()
                : contextParam;
        if (context == null) return;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        if (prefs != null) {
            prefs.edit()
                    .putLong("ultimaAlarmaSeteada", System.currentTimeMillis())
                    .apply();
        }
    }
}
