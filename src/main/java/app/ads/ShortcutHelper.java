/*
 * Asks the launcher to add a home-screen shortcut that opens ShadowProlo, and reports whether
 * shortcuts are enabled in stored preferences. On Android O and later, addShortcut checks pin
 * support on a single-thread executor, then builds and requests a pinned shortcut on the main
 * thread. Older versions send the legacy install-shortcut broadcast instead. Each path that sends
 * a request without an exception saves the build number under "shorcutInstalled" and logs an
 * analytics event. isShortcutEnabled reads a "shortcut" preference whose default comes from a
 * string resource.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.playedsajzf.ShadowProlo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import app.BoolIds;
import app.StringResIds;

import app.ads2.AdConsentStore;
import app.ads2.Analytics;

public enum ShortcutHelper {
    INSTANCE;

    public void addShortcut(Context context) {
        // An Activity is required because the main-thread step checks that this same activity is
        // still alive.
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final SharedPreferences sp= AdConsentStore.INSTANCE.getPreferences(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A fresh executor is made for each call. shutdown in finally still lets the queued
            // task run but accepts no more.
            ExecutorService shortcutExecutor = Executors.newSingleThreadExecutor();
            try {
                shortcutExecutor.execute(() -> {
                    ShortcutManager scManager = context.getSystemService(ShortcutManager.class);

                    if (scManager != null && scManager.isRequestPinShortcutSupported()) {
                        // Building the ShortcutInfo and making the pin request are posted back to
                        // the main looper.
                        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                        mainHandler.post(() -> {
                            // Checked again because the activity may have finished while the
                            // background step ran.
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                            final Intent launchIntent = new Intent(context.getApplicationContext(), ShadowProlo.class);
                            launchIntent.setAction("android.intent.action.MAIN");
                            launchIntent.putExtra("duplicate", false);
                            NoOpUtils.noOp();
                            // The shortcut id is the same label string used as the short label, so
                            // repeated requests reuse one id.
                            ShortcutInfo info = new ShortcutInfo.Builder(
                                    context,
                                    context.getString(StringResIds.appShortcutLabel))
                                    .setShortLabel(context.getString(StringResIds.appShortcutLabel))
                                    .setLongLabel(context.getString(StringResIds.appShortcutLongLabel))
                                    .setIntent(launchIntent)
                                    .setIcon(Icon.createWithResource(context, BoolIds.appIcon))
                                    .build();

                            // An IllegalStateException from requestPinShortcut is swallowed. In
                            // that case the build number is neither saved nor logged.
                            try {
                                scManager.requestPinShortcut(info, null);
                                if (sp != null) {
                                    // The build number is stored here rather than a boolean.
                                    sp.edit().putInt("shorcutInstalled", AppUtils.INSTANCE.getBuildNumber(context)).apply();
                                }
                                Analytics.INSTANCE.logEvent("Icon", "Installed", String.valueOf(AppUtils.INSTANCE.getBuildNumber(context)));
                            } catch (IllegalStateException ignored) {
                            }
                        });
                    }
                });
            } catch (Exception ignored) {
            } finally {
                shortcutExecutor.shutdown();
            }
        } else {
            Intent addIntent = new Intent();
            Intent launchIntent = new Intent(context, ShadowProlo.class);
            launchIntent.setAction("android.intent.action.MAIN");
            // The extras use the legacy launcher shortcut keys: name, icon resource and the launch
            // intent.
            addIntent.putExtra("android.intent.extra.shortcut.NAME", context.getString(StringResIds.appShortcutLabel));
            addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                    Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), BoolIds.appIcon));
            addIntent.putExtra("android.intent.extra.shortcut.INTENT", launchIntent);
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // No package: the launcher, another app, receives it.
            // On this path the build number is stored and logged right after sending, with no
            // result from the launcher.
            context.getApplicationContext().sendBroadcast(addIntent);
            if (sp != null) {
                sp.edit().putInt("shorcutInstalled", AppUtils.INSTANCE.getBuildNumber(context)).apply();
            }
            Analytics.INSTANCE.logEvent("Icon", "Installed", String.valueOf(AppUtils.INSTANCE.getBuildNumber(context)));
        }
    }
    public boolean isShortcutEnabled(Context context) {
        if (context == null) {
            // Falls back to the application context. If that is also null, shortcuts count as
            // disabled.
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return false;
        }
        AdConsentStore adConsentStore=AdConsentStore.INSTANCE;
        SharedPreferences sp=adConsentStore.getPreferences(context);
        if (sp != null) {
            // A stored "shortcut" value wins. Otherwise the default is the resource string read as
            // a number, or 1 (enabled) when it is not one.
            int defVal = adConsentStore.parseIntOrDefault(
                    context.getString(StringResIds.shortcutEnabledRes), 1);
            // Only the exact value 1 counts as enabled. For example, a stored 0 or 2 returns
            // false.
            return sp.getInt("shortcut", defVal) == 1;
        }
        // With no preferences available, shortcuts count as enabled.
        return true;
    }
}
