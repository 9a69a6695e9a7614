package reminder;

import android.content.Context;
import android.content.SharedPreferences;

import app.ads.AlarmScheduler;
import app.ads.AppUtils;
import app.ads2.AdConsentStore;

/**
 * Arms the daily-verse and reminder alarms that are switched on, at most once every 12 hours
 * (AlarmScheduler.shouldSetAlarm).
 */
public final class ReminderScheduler {

    private ReminderScheduler() {
    }

    public static void schedule(Context context) {
        AlarmScheduler scheduler = AlarmScheduler.INSTANCE;
        AppUtils settings = AppUtils.INSTANCE;
        if (context == null || !scheduler.shouldSetAlarm(context)) return;
        if (settings.isDailyVersesEnabled(context)) {
            scheduler.setupVerseAlarm(context);
        }
        if (settings.isRememberEnabled(context)) {
            // Once a reminder time was chosen (isRemember), it is kept.
            SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
            scheduler.setRememberAlarm(context, prefs != null && prefs.getInt("isRemember", 0) != 0);
        }
        scheduler.saveLastAlarmTime(context);
    }
}
