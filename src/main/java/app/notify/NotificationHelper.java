/*
 * Posts notifications to one channel whose id is the package name, creating it on Android O and
 * later only when it is missing. showMessage serves download progress and results, taking the
 * given context or else the application context stored by init. show builds push messages with a
 * tap intent, an optional icon and an accent colour, each under an id taken from the clock. Both
 * finish in post, which posts nothing when no notification manager is returned.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.R;
import contemporary.english.bible.playedsajzf.ShadowProlo;

import java.io.File;

/**
 * Posts the app's own notifications: the version download messages (showMessage) and the push
 * messages (show). Both go to one channel named after the app.
 */
public enum NotificationHelper {
    INSTANCE;

    /**
     * Set only by init; showMessage falls back to it for a null context, so init must run first or
     * such calls post nothing.
     */
    private Context appContext;

    public void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    private String channelId(Context context) {
        String id = context.getPackageName();
        // Channels exist only from API 26; older systems ignore the id. Once created,
        // getNotificationChannel finds it, so later calls skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(id) == null) {
                manager.createNotificationChannel(new NotificationChannel(id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return id;
    }

    private void post(Context context, int notifId, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notifId, builder.build());
        }
    }

    /**
     * A progress between 1 and 99 shows a bar with that value; 0 or 100 a plain message.
     */
    public void showMessage(String title, String body, int progress, Context context, int notifId) {
        Context ctx = context != null ? context.getApplicationContext() : appContext;
        if (ctx == null) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId(ctx))
                .setSmallIcon(R.drawable.ic_ashiria_book)
                .setContentTitle(title)
                .setContentText(body)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        // For example, 40 shows an ongoing bar at 40, which the user cannot swipe away. 0 (error)
        // or 100 (complete) posts a plain message under the same id, replacing the bar.
        if (progress > 0 && progress < 100) {
            builder.setProgress(100, progress, false).setOngoing(true);
        }
        post(ctx, notifId, builder);
    }

    /**
     * Deletes a leftover file at path, as the storage permission flow asks for.
     */
    public void cleanupBackup(Context context, String path) {
        if (path == null || path.isEmpty()) return;
        File file = new File(path);
        // A file that is already gone counts as done; a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            FirebaseCrashlytics.getInstance().log("cleanupBackup: cannot delete " + path);
        }
    }

    /**
     * A push message. icon names a drawable of the app, clickAction an intent action to open
     * (the start screen when empty), color a "#RRGGBB" accent; unknown values fall back to the
     * defaults.
     */
    public void show(Context context, String title, String body, String icon, String clickAction, String color) {
        if (context == null) return;
        Context ctx = context.getApplicationContext();
        // getIdentifier returns 0 for an unknown name, which falls back to the book icon below.
        int smallIcon = icon.isEmpty() ? 0 : ctx.getResources().getIdentifier(icon, "drawable", ctx.getPackageName());
        Intent intent = clickAction.isEmpty() ? new Intent(ctx, ShadowProlo.class) : new Intent(clickAction).setPackage(ctx.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A clock-based request code keeps each one-shot pending intent apart from earlier ones;
        // the int cast may wrap, which is still a valid code.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId(ctx))
                .setSmallIcon(smallIcon != 0 ? smallIcon : R.drawable.ic_ashiria_book)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (!color.isEmpty()) {
            try {
                // parseColor throws on text it cannot read; the message is then posted without an
                // accent.
                builder.setColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // A clock-based id posts each push message beside earlier ones instead of replacing them.
        post(ctx, (int) System.currentTimeMillis(), builder);
    }
}
