/*
 * Posts a notification when an alarm broadcast arrives, doing the work on a background thread so
 * the main thread is not blocked. Action "1" shows a daily verse to upgraded users, with custom
 * collapsed and expanded layouts and a settings button. Action "3" reminds the user of the book
 * and chapter they last read. Both branches read the same SharedPreferences, open a Realm chosen
 * by a stored version key, and store a pipe-separated record for the screen opened by a tap.
 * Afterwards the receiver re-arms the alarms through AlarmScheduler and closes the Realm.
 */
package contemporary.english.bible.gravingoec;

import app.ads.AlarmScheduler;
import app.ads.AppUtils;
import app.ads.ImageHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import models.BookInfo;
import models.Verse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.R;
import contemporary.english.bible.database.RealmManager;
import contemporary.english.bible.playedsajzf.ShadowProlo;
import contemporary.english.bible.settings.OpenSettingsActivity;

import io.realm.Realm;

import java.util.Locale;

import app.ads2.AdConsentStore;
import app.ads2.VerseStore;
import androidx.core.app.NotificationCompat;

/**
 * A new receiver instance handles each broadcast, so the fields below hold only references to
 * shared singletons and carry no state between alarms.
 */
public class RemembrToward extends BroadcastReceiver {

    private final ImageHelper imageHelper = ImageHelper.INSTANCE;
    private final AlarmScheduler scheduler = AlarmScheduler.INSTANCE;
    /**
     * Despite its name, this field is used only to check whether daily verses and reminders are
     * switched on.
     */
    private final AppUtils settings = AppUtils.INSTANCE;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent leaves the broadcast unhandled, and no alarm is rescheduled.
        if (context == null || intent == null) return;

        String action = intent.getAction();
        // An empty or missing action returns before goAsync, so the broadcast completes normally
        // and nothing is rescheduled.
        if (action == null || action.isEmpty()) return;

        // IMPORTANT: keep receiver alive long enough to do async build
        final PendingResult pending = goAsync();

        // The pending result is finished in finally, so the broadcast is released even if
        // handleAlarm throws.
        new Thread(() -> {
            try {
                handleAlarm(context, action);
            } finally {
                // always finish the pending result
                pending.finish();
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It picks a branch by action, builds and posts at most one
     * notification, re-arms alarms, and closes the Realm it opened. Any early return before the
     * outer try skips the rescheduling.
     */
    private void handleAlarm(Context context, String action) {
        if (context == null) return;

        // defaultVersion is the fallback Realm key when no version is stored. idDigits is only cut
        // into channel ids and notification ids below.
        String defaultVersion = context.getResources().getString(R.string.al);
        String idDigits = context.getResources().getString(R.string.ah);

        // Without preferences there is nothing to read, so the method ends without posting or
        // rescheduling.
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        if (prefs == null) return;

        // Read before branching and passed to setRememberAlarm at the end as a boolean, where any
        // non-zero value counts as true.
        int isRemember = prefs.getInt("isRemember", 0);

        VerseStore db = VerseStore.INSTANCE;
        java.util.Locale locale = AdConsentStore.INSTANCE.localeFor(context);
        // User-visible strings are taken from this locale-wrapped context. The plain context is
        // used for system services, intents and layouts.
        Context updatedContext = AdConsentStore.wrapLocale(context.getApplicationContext(), locale);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int smallIcon = R.drawable.ic_ashiria_book;
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The image is picked on every run. Its id goes into the saved record and the "imgBg"
        // extra, and its bitmap fills both daily layouts.
        int imageId = imageHelper.randomImageId(context);
        Bitmap backgroundBitmap = imageHelper.drawableToBitmap(imageHelper.getImageDrawable(context, imageId));

        // Android 12 (API 31, S) and newer get a different expanded layout from older versions.
        int expandedLayout = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? R.layout.goratzadid2bib_1
                : R.layout.goratzadid2bib_11;

        Intent settingsIntent = new Intent(context, OpenSettingsActivity.class);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Only branch 1 checks this flag, so reminders are shown regardless of it.
        boolean userBought = prefs.getBoolean("isUpgraded", false);

        Realm realm = null;

        try {
            // Safety (in case something was not initialized yet)
            if (BibleApplication.defaultRealm == null) RealmManager.INSTANCE.initRealms(context);

            // The version key "jdivinatBlemi" selects which Realm to open. The Realm is opened on
            // this worker thread, and Realm instances are confined to their thread, so it is
            // closed in the finally block below on the same thread.
            realm = BibleApplication.getRealm(prefs.getString("jdivinatBlemi", defaultVersion));
        } catch (Exception e) {
            // If the Realm cannot be opened, the error is recorded and the method returns before
            // any notification or rescheduling.
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        try {
            // Both conditions must hold. A non-upgraded user gets no daily verse, but the daily
            // alarm is still re-armed below.
            if (action.equals("1") && userBought) {
                // Both substrings need idDigits to have at least 7 characters, and branch 3 below
                // needs 8.
                String channelId = idDigits.substring(0, 5);
                // For example, with idDigits "12345678" the channel id is "12345" and the
                // notification id text is "34567".
                String notificationIdText = idDigits.substring(2, 7);

                Verse v = null;

                try {
                    // The record holds nine fields separated by |, in the order written further
                    // below. Field 8 is a flag: when it parses to 1, the verse at fields 1 to 3
                    // (book number, chapter, verse) is loaded again instead of a random pick.
                    String savedVerse = prefs.getString("bnvkyCpvgi", "");
                    if (savedVerse.isEmpty()) {
                        v = db.pickRandomVerse(realm, null, true);
                    } else {
                        // split takes a regex, so the pipe must be escaped. An unescaped | would
                        // split between every character.
                        String[] savedFields = savedVerse.split("\\|");
                        if (savedFields.length > 1 && AdConsentStore.INSTANCE.parseIntOrDefault(savedFields[8], 1) == 1) {
                            v = db.getVerse(
                                    AdConsentStore.INSTANCE.parseIntOrDefault(savedFields[1], 1),
                                    AdConsentStore.INSTANCE.parseIntOrDefault(savedFields[2], 1),
                                    AdConsentStore.INSTANCE.parseIntOrDefault(savedFields[3], 1),
                                    "",
                                    realm
                            );
                        } else {
                            // A flag other than 1 picks a fresh random verse. The record written
                            // below always ends in "0", so a record stored by this method leads to
                            // a random pick on the next run.
                            v = db.pickRandomVerse(realm, null, true);
                        }
                    }
                } catch (NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A number that cannot be parsed falls back to a random verse instead of
                    // ending the alarm.
                    v = db.pickRandomVerse(realm, null, true);
                }

                // If no verse is found, nothing is posted and the record is left unchanged, but
                // the alarms are still rescheduled.
                if (v != null) {
                    BookInfo bookInfo = db.getBookByNumber(context, v.getBook());

                    String verseText = v.getText();
                    String bookName = "";
                    int bookID = 1;
                    int bookNumber = 1;

                    // An unknown book leaves an empty name and 1 for both the group and the
                    // number.
                    if (bookInfo != null) {
                        bookName = bookInfo.getName();
                        bookID = bookInfo.getGroup();
                        bookNumber = bookInfo.getBookNumber();
                    }

                    int verse_number = v.getVerse();
                    int chap_number = v.getChapter();

                    // The chapter count is looked up by bookID, which holds the book's group
                    // value, not its book number.
                    int chapMax = db.getBookChapterCount(context, bookID);

                    // For a book "Ruth", chapter 2 and verse 3, this gives: Ruth 2:3 "verse text".
                    String contentText = bookName + " " + chap_number + ":" + verse_number + " " + "\"" + verseText + "\"";

                    // The record is only rewritten when the book was found, so an unknown book
                    // keeps the previous record in place.
                    if (bookInfo != null) {
                        prefs.edit().putString("bnvkyCpvgi",
                                bookID + "|" + bookNumber + "|" + chap_number + "|" + verse_number + "|" + imageId + "|" + chapMax + "|" + bookName + "|" + verseText + "|" + "0"
                        ).apply();
                    }

                    Intent notifyIntent = new Intent(context, ShadowProlo.class);
                    notifyIntent.putExtra("Action", "Daily");
                    notifyIntent.putExtra("ChapQuant", chapMax);
                    notifyIntent.putExtra("v_text", verseText);
                    notifyIntent.putExtra("b_name", bookName);
                    notifyIntent.putExtra("v_number", verse_number);
                    notifyIntent.putExtra("c_number", chap_number);
                    notifyIntent.putExtra("b_id", bookID);
                    notifyIntent.putExtra("imgBg", imageId);
                    notifyIntent.putExtra("znarroZurisha", "Daily");

                    // PendingIntent matching ignores extras. A per-call action makes this intent
                    // distinct, so the system cannot hand back an older PendingIntent that still
                    // carries a previous verse's extras.
                    notifyIntent.setAction(Long.toString(System.currentTimeMillis()));
                    settingsIntent.putExtra("Daily", 1);

                    // The millisecond clock cast to int keeps only its low 32 bits, which may be
                    // negative. This is acceptable for a request code. ONE_SHOT lets the intent
                    // fire once, and IMMUTABLE is required for PendingIntents on Android 12 and
                    // newer.
                    PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                            context,
                            (int) System.currentTimeMillis(),
                            notifyIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    );

                    PendingIntent settingsPendingIntent = PendingIntent.getActivity(
                            context,
                            (int) System.currentTimeMillis(),
                            settingsIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    );

                    // Collapsed View
                    RemoteViews contentViewCollapsed = new RemoteViews(
                            context.getPackageName(), R.layout.goratzadid1bib);
                    // The collapsed view shows the quoted text and the reference. The expanded
                    // view appends " (+)" to the same text.
                    contentViewCollapsed.setTextViewText(R.id.cookie, "\"" + verseText + "\"");
                    contentViewCollapsed.setTextViewText(R.id.emptyNote, bookName + " " + chap_number + ":" + verse_number);
                    contentViewCollapsed.setImageViewBitmap(R.id.cookieMl, backgroundBitmap);

                    // Expanded View
                    RemoteViews contentViewExpanded = new RemoteViews(
                            context.getPackageName(), expandedLayout);
                    contentViewExpanded.setTextViewText(R.id.cookie, "\"" + verseText + "\" (+)");
                    contentViewExpanded.setTextViewText(R.id.emptyNote, bookName + " " + chap_number + ":" + verse_number);
                    contentViewExpanded.setImageViewBitmap(R.id.cookieMl, backgroundBitmap);

                    // Add channel id for >= android 8.0
                    NotificationCompat.Builder alarmNotificationBuilder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(updatedContext.getResources().getString(R.string.my_daily_verse))
                            .setContentText(contentText)
                            .setAutoCancel(true)
                            .setCustomBigContentView(contentViewExpanded)
                            .setPriority(1);

                    // display sound only older android
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notificationSound != null) {
                        // From Android 8 the sound comes from the channel, so it is set on the
                        // builder only for older versions.
                        alarmNotificationBuilder.setSound(notificationSound);
                    }

                    // For Android-O, create notification channel
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelName = updatedContext.getResources().getString(R.string.v1);
                        int importance = NotificationManager.IMPORTANCE_HIGH;

                        // The channel id is the same one passed to the builder. Android
                        // fixes a channel's sound and importance when it is first created, so
                        // later changes to them do not reach devices that already have this
                        // channel.
                        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                        alarmNotificationBuilder.setChannelId(channelId);
                        if (notificationManager != null) {
                            // These attributes mark the channel sound as a notification sound
                            // rather than media.
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                            if (notificationSound != null && audioAttributes != null) {
                                channel.setSound(notificationSound, audioAttributes);
                            }
                            notificationManager.createNotificationChannel(channel);
                        }
                    }

                    // For >= android 7.0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Custom collapsed views are applied through the builder from Android 7
                        // onward. Older versions get the collapsed view through the bigContentView
                        // field after build.
                        alarmNotificationBuilder.setCustomContentView(contentViewCollapsed);
                    }

                    // A tap opens ShadowProlo with the verse extras. The action button opens
                    // settings with "Daily" set to 1.
                    alarmNotificationBuilder.setContentIntent(notifyPendingIntent);
                    // The settings, to change or stop the daily verse (OpenSettingsActivity).
                    alarmNotificationBuilder.addAction(R.drawable.ic_options, updatedContext.getString(R.string.daily_verse_settings), settingsPendingIntent);

                    // For Android-O, the channel again, under its localized name
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelName = updatedContext.getResources().getString(R.string.v1);
                        int importance = NotificationManager.IMPORTANCE_HIGH;

                        // This reuses channelId, so no second channel is created.
                        // Creating a channel whose id already exists only updates its name, here
                        // to the same name. The sound and importance given here are ignored for
                        // an existing channel.
                        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                        alarmNotificationBuilder.setChannelId(channelId);
                        if (notificationManager != null) {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                            if (notificationSound !=null && audioAttributes != null) {
                                channel.setSound(notificationSound, audioAttributes);
                            }
                            notificationManager.createNotificationChannel(channel);
                        }
                    }

                    Notification notification = alarmNotificationBuilder.build();

                    // For android < 7.0
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // On versions before Android 7, this assignment replaces the expanded
                        // layout set on the builder with the collapsed one.
                        notification.bigContentView = contentViewCollapsed;
                    }

                    // Non-numeric id text falls back to id 1. The id is the same for every
                    // daily alarm, so each new daily verse replaces the previous notification
                    // instead of stacking.
                    int notificationId = AdConsentStore.INSTANCE.parseIntOrDefault(notificationIdText, 1);
                    if (notificationManager != null) {
                        // Without a NotificationManager the notification is built but never
                        // posted.
                        notificationManager.notify(notificationId, notification);
                    }
                }
            } else if (action.equals("3") && settings.isRememberEnabled(context)) {
                // Here the channel id is cut where branch 1 cut its notification id. Taking
                // characters 4 to 8 requires idDigits to have at least 8 characters.
                String channelId = idDigits.substring(2, 6);
                String notificationIdText = idDigits.substring(4, 8);
                int notificationIcon;
                try {
                    // If getting the icon fails, the book icon is used. A returned 0 is replaced
                    // by the same icon further down.
                    notificationIcon = AdConsentStore.INSTANCE.getNotificationIcon();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    notificationIcon = R.drawable.ic_ashiria_book;
                }
                // A stored 0 means no book has been read yet, so no reminder is posted.
                int lastBook = prefs.getInt("lastBook", 0);

                if (lastBook != 0) {
                    BookInfo lastBookInfo = db.getBook(context, lastBook);
                    String lastBookName = "";
                    if (lastBookInfo != null) {
                        lastBookName = lastBookInfo.getName();
                    }
                    // The book name is needed to form the chapter key, so a missing or empty name
                    // skips the reminder.
                    if (lastBookName != null && !lastBookName.isEmpty()) {
                        // The last chapter is stored per book under "last" plus the book name. A
                        // missing key means chapter 1, while a stored empty string skips the
                        // reminder.
                        String lastChapter = prefs.getString("last" + lastBookName, null);
                        if (lastChapter == null) lastChapter = "1";
                        if (!lastChapter.isEmpty()) {

                            int lastBookNumber = 0;
                            if (lastBookInfo != null) {
                                lastBookNumber = lastBookInfo.getBookNumber();
                            }

                            String blankField = " ";

                            // Eight fields: book, book number, chapter, a fixed verse 1, a blank
                            // where branch 1 keeps the image id, chapter count, name, and a blank
                            // for the text.
                            prefs.edit().putString("rememberVerse",
                                    lastBook + "|" + lastBookNumber + "|" + lastChapter + "|" + "1" + "|" + blankField + "|" + db.getBookChapterCount(context, lastBook) + "|" + lastBookName + "|" + " "
                            ).apply();

                            Intent rememberIntent = new Intent(context, ShadowProlo.class);
                            rememberIntent.putExtra("Action", "Remember");
                            rememberIntent.putExtra("Book", lastBook);
                            // The chapter is stored as text. A value that cannot be parsed opens
                            // chapter 1, with the default of 1 passed here.
                            rememberIntent.putExtra("Chap", AdConsentStore.INSTANCE.parseIntOrDefault(lastChapter, 1));
                            rememberIntent.putExtra("ChapQuant", db.getBookChapterCount(context, lastBook));
                            rememberIntent.putExtra("BookName", lastBookName);
                            rememberIntent.putExtra("znarroZurisha", "Remember");

                            String rememberTitle = AdConsentStore.INSTANCE.getString(updatedContext, R.string.app_name) + " " + AdConsentStore.INSTANCE.getString(updatedContext, R.string.h);
                            String readText = AdConsentStore.INSTANCE.getString(updatedContext, R.string.read);
                            String bookAndChapter = " " + lastBookName + " " + lastChapter;
                            String dailyText = updatedContext.getResources().getString(R.string.my_daily_verse);
                            // Joins the read label, the book and chapter, and the daily-verse
                            // label into one line.
                            String newTitle = readText + bookAndChapter + ", " + dailyText;

                            Spannable boldTitle = new SpannableString(newTitle);
                            // With readText "Read", book "Ruth" and chapter "2", newTitle starts
                            // "Read Ruth 2, ". The bold span runs from index 4 to the end, so only
                            // the word "Read" stays plain.
                            int startIndex = readText.length();
                            int endIndex = newTitle.length();

                            // Apply the bold style to the span
                            boldTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            PendingIntent rememberPendingIntent = PendingIntent.getActivity(
                                    context,
                                    (int) System.currentTimeMillis(),
                                    rememberIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                            );

                            // This bitmap is the large icon. The background image picked earlier
                            // is not used in this branch.
                            Bitmap iconBitmap = BitmapFactory.decodeResource(updatedContext.getResources(), R.drawable.backholyjn);

                            int smallIconId = (notificationIcon == 0) ? R.drawable.ic_ashiria_book : notificationIcon;
                            // BigTextStyle lets the expanded notification show the whole bold line
                            // instead of a single truncated row.
                            NotificationCompat.Builder recentBuilder = new NotificationCompat.Builder(context, channelId)
                                    .setSmallIcon(smallIconId)
                                    .setLargeIcon(iconBitmap)
                                    .setContentTitle(rememberTitle)
                                    .setContentText(boldTitle)
                                    .setAutoCancel(true)
                                    .setContentIntent(rememberPendingIntent)
                                    .setPriority(1)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(boldTitle));

                            // Sound only older android
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notificationSound != null) {
                                recentBuilder.setSound(notificationSound);
                            }

                            // For Android-O, create notification channel
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String channelName = updatedContext.getResources().getString(R.string.v1);
                                int importance = NotificationManager.IMPORTANCE_HIGH;

                                // The channel is created under this branch's own channel id. As in
                                // branch 1, only the name of an existing channel is updated.
                                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                                recentBuilder.setChannelId(channelId);
                                if (notificationManager != null) {
                                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build();
                                    if (notificationSound !=null && audioAttributes != null) {
                                        channel.setSound(notificationSound, audioAttributes);
                                    }
                                    notificationManager.createNotificationChannel(channel);
                                }
                            }

                            Notification notification = recentBuilder.build();
                            // This id differs in length from branch 1's id text, so a reminder and
                            // a daily verse are posted under their own ids rather than replacing
                            // each other.
                            int notificationId = AdConsentStore.INSTANCE.parseIntOrDefault(notificationIdText, 1);
                            if (notificationManager != null) {
                                notificationManager.notify(notificationId, notification);
                            }
                        }
                    }
                }
            }

            // Reschedule the alarms
            if (settings.isDailyVersesEnabled(context)) {
                // The daily alarm is re-armed for every handled action, including "3" and actions
                // that posted nothing.
                scheduler.setupVerseAlarm(context);
            }
            if (action.equals("3") && settings.isRememberEnabled(context)) {
                // The reminder alarm is re-armed only by its own action, so a daily broadcast
                // never re-arms it.
                scheduler.setRememberAlarm(context, isRemember != 0);
            }

        } finally {
            // Closing in finally releases the Realm even when a branch throws. A thrown exception
            // still reaches the thread, after which onReceive finishes the pending result.
            if (realm != null && !realm.isClosed()) realm.close();
        }
    }

}
