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
 * Receives alarm broadcasts. Action "1" posts the daily verse, but only for upgraded users. Action
 * "3" posts a reminder to continue the last book read. Alarms are then rescheduled.
 */
public class RemembrToward extends BroadcastReceiver {

    private final ImageHelper imageHelper = ImageHelper.INSTANCE;
    private final AlarmScheduler scheduler = AlarmScheduler.INSTANCE;
    private final AppUtils settings = AppUtils.INSTANCE;

    @Override
    public void onReceive(Context context, Intent intent) {
        // These checks return before goAsync, so these paths have no pending result to finish.
        if (context == null || intent == null) return;

        String action = intent.getAction();
        if (action == null || action.isEmpty()) return;

        // IMPORTANT: keep receiver alive long enough to do async build
        final PendingResult pending = goAsync();

        // The work runs off the main thread. An exception from handleAlarm still reaches finish,
        // and the system still expects finish within its broadcast time limit.
        new Thread(() -> {
            try {
                handleAlarm(context, action);
            } finally {
                // always finish the pending result
                pending.finish();
            }
        }).start();
    }

    private void handleAlarm(Context context, String action) {
        if (context == null) return;

        String defRealm = context.getResources().getString(R.string.al);
        String myKey = context.getResources().getString(R.string.ah);

        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(context);
        if (prefs == null) return;

        // This is read before the branches and is used only to renew the remember alarm.
        int isRemember = prefs.getInt("isRemember", 0);

        VerseStore db = VerseStore.INSTANCE;
        java.util.Locale locale = AdConsentStore.INSTANCE.localeFor(context);
        // Visible strings come from updatedContext, so they follow the locale stored by the app
        // rather than the device's.
        Context updatedContext = AdConsentStore.wrapLocale(context.getApplicationContext(), locale);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int smallIcon = R.drawable.ic_ashiria_book;
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The image id is saved with the verse and sent to the opened screen, so it can show the
        // same background.
        int ImgId = imageHelper.randomImageId(context);
        Bitmap backgroundBitmap = imageHelper.drawableToBitmap(imageHelper.getImageDrawable(context, ImgId));

        int bigPic2Layout = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? R.layout.goratzadid2bib_1
                : R.layout.goratzadid2bib_11;

        Intent actIntent = new Intent(context, OpenSettingsActivity.class);
        actIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        boolean userBought = prefs.getBoolean("isUpgraded", false);

        Realm realm = null;

        try {
            // Safety (in case something was not initialized yet)
            if (BibleApplication.defaultRealm == null) RealmManager.INSTANCE.initRealms(context);

            realm = BibleApplication.getRealm(prefs.getString("jdivinatBlemi", defRealm));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        try {
            if (action.equals("1") && userBought) {
                // Both substrings need myKey to have at least 7 characters, and branch 3 below
                // needs 8. title is also the channel id, and notif_id becomes the notification id.
                String title = myKey.substring(0, 5);
                String notif_id = myKey.substring(2, 7);

                Verse v = null;

                try {
                    String savedVerse = prefs.getString("bnvkyCpvgi", "");
                    if (savedVerse.isEmpty()) {
                        v = db.pickRandomVerse(realm, null, true);
                    } else {
                        String[] arrayValues = savedVerse.split("\\|");
                        // The saved entry written below has nine pipe-separated fields: book id,
                        // book number, chapter, verse, image id, chapter count, book name, verse
                        // text and flag. Index 8 is the flag, and indexes 1 to 3 feed getVerse.
                        // Any flag other than 1 falls back to a random verse.
                        if (arrayValues.length > 1 && AdConsentStore.INSTANCE.parseIntOrDefault(arrayValues[8], 1) == 1) {
                            v = db.getVerse(
                                    AdConsentStore.INSTANCE.parseIntOrDefault(arrayValues[1], 1),
                                    AdConsentStore.INSTANCE.parseIntOrDefault(arrayValues[2], 1),
                                    AdConsentStore.INSTANCE.parseIntOrDefault(arrayValues[3], 1),
                                    "",
                                    realm
                            );
                        } else {
                            v = db.pickRandomVerse(realm, null, true);
                        }
                    }
                } catch (NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    v = db.pickRandomVerse(realm, null, true);
                }

                if (v != null) {
                    BookInfo bookInfo = db.getBookByNumber(context, v.getBook());

                    String verseText = v.getText();
                    String bookName = "";
                    // These defaults apply when the book lookup returns null, and bookName then
                    // stays empty.
                    int bookID = 1;
                    int bookNumber = 1;

                    if (bookInfo != null) {
                        bookName = bookInfo.getName();
                        bookID = bookInfo.getGroup();
                        bookNumber = bookInfo.getBookNumber();
                    }

                    int verse_number = v.getVerse();
                    int chap_number = v.getChapter();

                    int chapMax = db.getBookChapterCount(context, bookID);

                    // For example, bookName "John", chapter 3 and verse 16 give: John 3:16 "text".
                    String cntTxt = bookName + " " + chap_number + ":" + verse_number + " " + "\"" + verseText + "\"";

                    if (bookInfo != null) {
                        // The flag field is always written as 0 here, so a later alarm reuses this
                        // verse only if that field reads as 1 by then. The entry is saved only
                        // when the book was found, so the fallback ids of 1 are never stored.
                        prefs.edit().putString("bnvkyCpvgi",
                                bookID + "|" + bookNumber + "|" + chap_number + "|" + verse_number + "|" + ImgId + "|" + chapMax + "|" + bookName + "|" + verseText + "|" + "0"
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
                    notifyIntent.putExtra("imgBg", ImgId);
                    notifyIntent.putExtra("znarroZurisha", "Daily");

                    // A fresh action per alarm keeps this intent distinct from earlier ones, so
                    // the system does not match an older PendingIntent and return its stale
                    // extras.
                    notifyIntent.setAction(Long.toString(System.currentTimeMillis()));
                    actIntent.putExtra("Daily", 1);

                    // API 31 and later reject PendingIntents that declare no mutability. The
                    // request code is the clock truncated to int.
                    PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                            context,
                            (int) System.currentTimeMillis(),
                            notifyIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    );

                    PendingIntent settingsPendingIntent = PendingIntent.getActivity(
                            context,
                            (int) System.currentTimeMillis(),
                            actIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    );

                    // Collapsed View
                    RemoteViews contentViewCollapsed = new RemoteViews(
                            context.getPackageName(), R.layout.goratzadid1bib);
                    contentViewCollapsed.setTextViewText(R.id.cookie, "\"" + verseText + "\"");
                    contentViewCollapsed.setTextViewText(R.id.emptyNote, bookName + " " + chap_number + ":" + verse_number);
                    contentViewCollapsed.setImageViewBitmap(R.id.cookieMl, backgroundBitmap);

                    // Expanded View
                    RemoteViews contentViewExpanded = new RemoteViews(
                            context.getPackageName(), bigPic2Layout);
                    contentViewExpanded.setTextViewText(R.id.cookie, "\"" + verseText + "\" (+)");
                    contentViewExpanded.setTextViewText(R.id.emptyNote, bookName + " " + chap_number + ":" + verse_number);
                    contentViewExpanded.setImageViewBitmap(R.id.cookieMl, backgroundBitmap);

                    // Add channel id for >= android 8.0
                    NotificationCompat.Builder alarmNotificationBuilder = new NotificationCompat.Builder(context, title)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(updatedContext.getResources().getString(R.string.my_daily_verse))
                            .setContentText(cntTxt)
                            .setAutoCancel(true)
                            .setCustomBigContentView(contentViewExpanded)
                            .setPriority(1);

                    // display sound only older android
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notificationSound != null) {
                        alarmNotificationBuilder.setSound(notificationSound);
                    }

                    // For Android-O, create notification channel
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelName = updatedContext.getResources().getString(R.string.v1);
                        int importance = NotificationManager.IMPORTANCE_HIGH;

                        // The channel id is the same title string passed to the builder. Android
                        // fixes a channel's sound and importance when it is first created, so
                        // later changes to them do not reach devices that already have this
                        // channel.
                        NotificationChannel mChannel = new NotificationChannel(title, channelName, importance);
                        alarmNotificationBuilder.setChannelId(title);
                        if (notificationManager != null) {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                            if (notificationSound != null && audioAttributes != null) {
                                mChannel.setSound(notificationSound, audioAttributes);
                            }
                            notificationManager.createNotificationChannel(mChannel);
                        }
                    }

                    // For >= android 7.0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        alarmNotificationBuilder.setCustomContentView(contentViewCollapsed);
                    }

                    alarmNotificationBuilder.setContentIntent(notifyPendingIntent);
                    // The settings, to change or stop the daily verse (OpenSettingsActivity).
                    alarmNotificationBuilder.addAction(R.drawable.ic_options, updatedContext.getString(R.string.daily_verse_settings), settingsPendingIntent);

                    // For Android-O, the channel again, under its localized name
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelName2 = updatedContext.getResources().getString(R.string.v1);
                        int importance2 = NotificationManager.IMPORTANCE_HIGH;

                        // This reuses the id held in title, so no second channel is created.
                        // Creating a channel whose id already exists only updates its name, here
                        // to the same name. The sound and importance given here are ignored for
                        // an existing channel.
                        NotificationChannel mChannel2 = new NotificationChannel(title, channelName2, importance2);
                        alarmNotificationBuilder.setChannelId(title);
                        if (notificationManager != null) {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                            if (notificationSound !=null && audioAttributes != null) {
                                mChannel2.setSound(notificationSound, audioAttributes);
                            }
                            notificationManager.createNotificationChannel(mChannel2);
                        }
                    }

                    Notification notification2 = alarmNotificationBuilder.build();

                    // For android < 7.0
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // Below API 24 the collapsed layout is also placed in the expanded slot of
                        // the built notification.
                        notification2.bigContentView = contentViewCollapsed;
                    }

                    // A non-numeric notif_id falls back to id 1. The id is the same for every
                    // daily alarm, so each new daily verse replaces the previous notification
                    // instead of stacking.
                    int notifId2 = AdConsentStore.INSTANCE.parseIntOrDefault(notif_id, 1);
                    if (notificationManager != null) {
                        notificationManager.notify(notifId2, notification2);
                    }
                }
            } else if (action.equals("3") && settings.isRememberEnabled(context)) {
                // The roles are swapped compared with branch 1: notif_id here is the channel id
                // and title is the notification id. Taking characters 4 to 8 requires myKey to
                // have at least 8 characters.
                String notif_id = myKey.substring(2, 6);
                String title = myKey.substring(4, 8);
                int endicon;
                try {
                    endicon = AdConsentStore.INSTANCE.getNotificationIcon();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    endicon = R.drawable.ic_ashiria_book;
                }
                int bkn3 = prefs.getInt("lastBook", 0);

                if (bkn3 != 0) {
                    BookInfo bn3 = db.getBook(context, bkn3);
                    String t_name3 = "";
                    if (bn3 != null) {
                        t_name3 = bn3.getName();
                    }
                    if (t_name3 != null && !t_name3.isEmpty()) {
                        // The key is built from the book name, so "Genesis" reads "lastGenesis".
                        // The lookup depends on the name returned for this book.
                        String chn3 = prefs.getString("last" + t_name3, null);
                        // A missing chapter entry defaults to chapter 1. A stored empty string
                        // skips the notification.
                        if (chn3 == null) chn3 = "1";
                        if (!chn3.isEmpty()) {

                            int bkNumber3 = 0;
                            if (bn3 != null) {
                                bkNumber3 = bn3.getBookNumber();
                            }

                            String myCht3 = " ";

                            // Eight pipe-separated fields: book, book number, chapter, verse fixed
                            // at 1, a blank, chapter count, book name and blank text.
                            prefs.edit().putString("rememberVerse",
                                    bkn3 + "|" + bkNumber3 + "|" + chn3 + "|" + "1" + "|" + myCht3 + "|" + db.getBookChapterCount(context, bkn3) + "|" + t_name3 + "|" + " "
                            ).apply();

                            Intent notifyIntent3 = new Intent(context, ShadowProlo.class);
                            notifyIntent3.putExtra("Action", "Remember");
                            notifyIntent3.putExtra("Book", bkn3);
                            notifyIntent3.putExtra("Chap", AdConsentStore.INSTANCE.parseIntOrDefault(chn3, 1));
                            notifyIntent3.putExtra("ChapQuant", db.getBookChapterCount(context, bkn3));
                            notifyIntent3.putExtra("BookName", t_name3);
                            notifyIntent3.putExtra("znarroZurisha", "Remember");

                            String stitle3 = AdConsentStore.INSTANCE.getString(updatedContext, R.string.app_name) + " " + AdConsentStore.INSTANCE.getString(updatedContext, R.string.h);
                            String readText = AdConsentStore.INSTANCE.getString(updatedContext, R.string.read);
                            String myCht4 = " " + t_name3 + " " + chn3;
                            String dailyText = updatedContext.getResources().getString(R.string.my_daily_verse);
                            String newTitle = readText + myCht4 + ", " + dailyText;

                            Spannable text2 = new SpannableString(newTitle);
                            // The bold span starts right after readText and runs to the end, so it
                            // includes the leading space. With readText "Read", name "Psalms" and
                            // chapter "23", "Read Psalms 23, My daily verse" is bold from index 4.
                            int startIndex = readText.length();
                            int endIndex = newTitle.length();

                            // Apply the bold style to the span
                            text2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            PendingIntent notifyPendingIntent3 = PendingIntent.getActivity(
                                    context,
                                    (int) System.currentTimeMillis(),
                                    notifyIntent3,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                            );

                            Bitmap iconBitmap = BitmapFactory.decodeResource(updatedContext.getResources(), R.drawable.backholyjn);

                            String channelId = notif_id;
                            // If fetching the icon returned 0 or failed, the book icon is used.
                            int endicon2 = (endicon == 0) ? R.drawable.ic_ashiria_book : endicon;
                            NotificationCompat.Builder recentBuilder = new NotificationCompat.Builder(context, channelId)
                                    .setSmallIcon(endicon2)
                                    .setLargeIcon(iconBitmap)
                                    .setContentTitle(stitle3)
                                    .setContentText(text2)
                                    .setAutoCancel(true)
                                    .setContentIntent(notifyPendingIntent3)
                                    .setPriority(1)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text2));

                            // Sound only older android
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notificationSound != null) {
                                recentBuilder.setSound(notificationSound);
                            }

                            // For Android-O, create notification channel
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String channelName = updatedContext.getResources().getString(R.string.v1);
                                int importance = NotificationManager.IMPORTANCE_HIGH;

                                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                                recentBuilder.setChannelId(channelId);
                                if (notificationManager != null) {
                                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build();
                                    if (notificationSound !=null && audioAttributes != null) {
                                        mChannel.setSound(notificationSound, audioAttributes);
                                    }
                                    notificationManager.createNotificationChannel(mChannel);
                                }
                            }

                            Notification notification3 = recentBuilder.build();
                            int notifId3 = AdConsentStore.INSTANCE.parseIntOrDefault(title, 1);
                            if (notificationManager != null) {
                                notificationManager.notify(notifId3, notification3);
                            }
                        }
                    }
                }
            }

            // Reschedule the alarms
            if (settings.isDailyVersesEnabled(context)) {
                scheduler.setupVerseAlarm(context);
            }
            if (action.equals("3") && settings.isRememberEnabled(context)) {
                scheduler.setRememberAlarm(context, isRemember != 0);
            }

        } finally {
            // Once opened, the realm is closed on every exit, including exceptions thrown by
            // either branch.
            if (realm != null && !realm.isClosed()) realm.close();
        }
    }

}
