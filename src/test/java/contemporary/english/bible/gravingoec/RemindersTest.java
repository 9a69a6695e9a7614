package contemporary.english.bible.gravingoec;

import static run.AppLauncher.run;
import static run.AppLauncher.runUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.ads.AlarmScheduler;
import app.ads2.AdConsentStore;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.R;
import contemporary.english.bible.database.RealmManager;
import contemporary.english.bible.playedsajzf.AmazemeGenerat;
import contemporary.english.bible.playedsajzf.BurdensJudge;
import contemporary.english.bible.playedsajzf.SettingsActivity;
import contemporary.english.bible.playedsajzf.ShadowProlo;
import contemporary.english.bible.settings.OpenSettingsActivity;

import devserver.LocalServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import run.AppLauncher;

/** Reminders: the alarms that AlarmScheduler arms and the notifications that RemembrToward posts. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private SharedPreferences prefs;

    // The armed alarm whose broadcast carries this action ("1" daily verse, "3" remember), or null.
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction()) && RemembrToward.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    // Fires the alarm as the system does: its broadcast reaches the manifest's receiver. It is taken off
    // the AlarmManager first, so that the receiver's re-arming shows.
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarms.cancel(alarm.operation);
        alarm.operation.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        run(10);
    }

    // The one notification shown (each alarm's notification replaces the last of its kind; they are cleared between).
    private Notification notification() throws InterruptedException {
        runUntil(() -> Shadows.shadowOf(notifications).getAllNotifications().size() == 1);
        return Shadows.shadowOf(notifications).getAllNotifications().get(0);
    }

    // Follows the screens that the launcher starts, as the user sees them, until one of this class is in front.
    private ActivityController<? extends Activity> followTo(Intent launch, Class<? extends Activity> target) throws Exception {
        ActivityController<? extends Activity> front = AppLauncher.start(ShadowProlo.class, launch);
        for (int i = 0; i < 240 && !target.isInstance(front.get()); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = Shadows.shadowOf(front.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                front = AppLauncher.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
        }
        assertTrue(target.isInstance(front.get()));
        return front;
    }

    // One run of the app: it keeps its state in statics for the life of the process, as on a device.
    @Test
    public void everyJobOfTheReminders() throws Exception {
        System.setProperty("devserver.port", "8790");
        LocalServer server = LocalServer.start(new File("server"));
        try {
            AppLauncher.announceValidatedNetwork(context);
            // The user allowed notifications (the home screen asks); the settings turn reminders off without.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // The import screen installs the bundled Bible, as on a first start.
            AppLauncher.installBible(context);
            prefs = AdConsentStore.INSTANCE.getPreferences(context);

            anImportArmsTheDailyVerseAndRememberAlarms();
            theDailyAlarmPostsAStoredVerseThatItsTapOpensThroughTheLauncher();
            theDailyNotificationsSettingsActionOpensTheSettingsAndCloses();
            theRememberAlarmPostsContinueReadingThatItsTapOpensTheReaderThere();
            aColdStartByTheDailyAlarmStillPostsTheNotification();
            twiceADayThenNeverLeavesNoDailyAlarm(); // it turns the daily verse off
            eachAlarmArmsTheAlarmsAgainButNeverArmsNoDailyAlarm();
        } finally {
            server.stop();
        }
    }

    private void anImportArmsTheDailyVerseAndRememberAlarms() throws Exception {
        assertNull(alarm("1"));
        assertNull(alarm("3"));
        // A chosen translation is imported (as after a download); the reminders are armed after it.
        RealmManager.INSTANCE.selectVersion(context, prefs.getString("jdivinatBlemi", ""));
        runUntil(() -> alarm("1") != null && alarm("3") != null);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm("1").getIntervalMs());
        assertEquals(5 * AlarmManager.INTERVAL_DAY, alarm("3").getIntervalMs()); // every "remember" days
        runUntil(() -> BibleApplication.databaseReady);
    }

    private Notification dailyNotification;

    private void theDailyAlarmPostsAStoredVerseThatItsTapOpensThroughTheLauncher() throws Exception {
        fire(alarm("1"));
        dailyNotification = notification();
        Notification shown = dailyNotification;
        assertEquals(context.getString(R.string.my_daily_verse), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); // Name c:v "verse"
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ShadowProlo.class.getName(), tap.getComponent().getClassName());
        // Armed again, for the next day.
        runUntil(() -> alarm("1") != null);
        assertTrue(alarm("1").getTriggerAtMs() > System.currentTimeMillis());

        Activity screen = followTo(tap, BurdensJudge.class).visible().get();
        run(5);
        String reference = ((TextView) screen.findViewById(R.id.poLTd)).getText().toString();
        String verse = ((TextView) screen.findViewById(R.id.cnerHearz)).getText().toString();
        assertEquals(text, reference + " " + verse);
    }

    private void theDailyNotificationsSettingsActionOpensTheSettingsAndCloses() throws Exception {
        assertEquals(1, dailyNotification.actions.length);
        Intent open = Shadows.shadowOf(dailyNotification.actions[0].actionIntent).getSavedIntent();
        assertEquals(OpenSettingsActivity.class.getName(), open.getComponent().getClassName());

        Activity trampoline = AppLauncher.start(OpenSettingsActivity.class, open).get();
        assertTrue(trampoline.isFinishing());
        Intent next = Shadows.shadowOf(trampoline).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        Activity settings = AppLauncher.start(SettingsActivity.class, next).get();
        run(3);
        assertNotNull(settings.findViewById(R.id.settings_container));
    }

    private void theRememberAlarmPostsContinueReadingThatItsTapOpensTheReaderThere() throws Exception {
        // The reader keeps the book and chapter last read.
        prefs.edit().putInt("lastBook", 43).putString("lastJohn", "3").apply();
        notifications.cancelAll();
        fire(alarm("3"));
        Notification shown = notification();
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(" John 3,"));
        runUntil(() -> alarm("3") != null); // armed again

        Activity reader = followTo(Shadows.shadowOf(shown.contentIntent).getSavedIntent(), AmazemeGenerat.class).get();
        assertEquals(43, reader.getIntent().getIntExtra("Book", 0));
        assertEquals(3, reader.getIntent().getIntExtra("Chap", 0));
        assertEquals("John", reader.getIntent().getStringExtra("BookName"));
    }

    private void aColdStartByTheDailyAlarmStillPostsTheNotification() throws Exception {
        // A new process: the start-up has not opened the stores yet.
        BibleApplication.defaultRealm = null;
        BibleApplication.dailyRealm = null;
        BibleApplication.userRealm = null;
        notifications.cancelAll();
        fire(alarm("1"));
        assertNotNull(notification());
    }

    private int dailyAlarms() {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            if ("1".equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) count++;
        }
        return count;
    }

    private void twiceADayThenNeverLeavesNoDailyAlarm() throws Exception {
        // The settings set the daily verse to twice a day ("-1"), then to never ("2"), as
        // SettingsFragment.saveVerseAlarm schedules them.
        prefs.edit().putString("verFreq", "half").apply();
        AlarmScheduler.INSTANCE.scheduleAlarm("8:0", context, "half", "gravingoec.RemembrToward", 1, "verTime", true);
        assertEquals(2, dailyAlarms()); // every 12 hours, and the daily one
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_daily_verses", "2").apply();
        prefs.edit().putString("verFreq", "never").apply();
        AlarmScheduler.INSTANCE.scheduleAlarm("8:0", context, "never", "gravingoec.RemembrToward", 1, "verTime", true);
        assertEquals(0, dailyAlarms());
    }

    private void eachAlarmArmsTheAlarmsAgainButNeverArmsNoDailyAlarm() throws Exception {
        // The daily verse is set to never (above).
        fire(alarm("3"));
        runUntil(() -> alarm("3") != null); // armed again, after the daily alarm's turn
        assertNull(alarm("1"));
    }
}
