package app.ads;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import app.StringIds;
import app.StringResIds;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;
import app.ads2.ListenerHolder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.EveningTogeth;

import s.c_2;
import s.e_2;

public enum CustomTabLauncher {
    INSTANCE;

    /**
     * Opens the URL in a Chrome Custom Tab, or in the default browser when Chrome is missing.
     */
    public void openCustomTab(final Context context, String url) {
        // With both consentFlag and hasTitleFlag set, nothing opens, but stateFlagZ is still
        // cleared.
        if (EveningTogeth.consentFlag && EveningTogeth.hasTitleFlag) {
            EveningTogeth.stateFlagZ = false;
            return;
        }
        if (context == null) return;

        // Normalize base URL
        if (url == null) url = "";
        // A null or empty url becomes the siteUrl string with "r" appended. The "/?i=" tracking
        // query is added in either case.
        AppUtils appUtils = AppUtils.INSTANCE;
        // If empty, use the default URL
        String baseUrl = url.isEmpty()
                ? context.getString(StringResIds.siteUrl) + "r"
                : url;

        // Append the "i" query parameter
        String urlWithParams = baseUrl + "/?i=" + appUtils.buildTrackingParams(context);
        final Uri customTabUri = Uri.parse(urlWithParams);

        // Only proceed if network is available
        if (!appUtils.isNetworkAvailable(context)) return;

        // If Chrome not installed, open in default browser
        if (!appUtils.hasChromeInstalled(context)) {
            // The browser fallback receives the same URL, tracking parameter included.
            AdConsentStore.INSTANCE.openInBrowser(context, urlWithParams);
            EveningTogeth.stateFlagZ = false;
            return;
        }

        // Configure Custom Tabs UI & behavior
        final s.d_2.e_2 builder = new s.d_2.e_2();
        // All three colour slots use the single customTabColor resource.
        builder.g(
                new s.a_2.a_3()
                        .b(h0.a_2.d(context, StringIds.customTabColor))
                        .e(h0.a_2.d(context, StringIds.customTabColor))
                        .d(h0.a_2.d(context, StringIds.customTabColor))
                        .a()
        );
        builder.s(true);
        builder.q(true);
        builder.j(true);

        final s.d_2 customTabIntent = builder.a();
        // Pinned to Chrome. If Chrome cannot take the intent, the ActivityNotFoundException path
        // below opens the default browser instead.
        customTabIntent.a.setPackage("com.android.chrome");
        // Start in a new task, kept out of recents
        customTabIntent.a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customTabIntent.a.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        try {
            // The toast and launch run on the main thread. The outer try covers only posting the
            // runnable, not its body.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    AdConsentStore.INSTANCE.showToast(context,
                            context.getString(StringResIds.openingLinkMessage),
                            Toast.LENGTH_SHORT,
                            Gravity.CENTER);
                    customTabIntent.c(context, customTabUri);
                    // Cleared only after a successful launch; the browser fallback path leaves
                    // stateFlagZ unchanged.
                    EveningTogeth.stateFlagZ = false;
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Analytics.INSTANCE.logAdEvent("customtab", "failed", "chrome",
                            0, e.getMessage(), null);
                    // Fallback to default browser
                    AdConsentStore.INSTANCE.openInBrowser(context, urlWithParams);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Binds to Chrome Custom Tab service for early preparation and warm-up.
     */
    public void bindCustomTabService(final Context context) {
        // Same flag pair as openCustomTab; when both are set, no service binding happens.
        if (EveningTogeth.consentFlag && EveningTogeth.hasTitleFlag) return;
        if (context == null) return;

        // Only if Chrome is available
        if (!AppUtils.INSTANCE.hasChromeInstalled(context)) return;

        // One-element array lets the connection callback and its worker thread share the client.
        final c_2[] serviceClient = new c_2[1];
        try {
            e_2 connection = new e_2() {
                @Override
                public void a(ComponentName name, c_2 client) {
                    serviceClient[0] = client;
                    // Warm-up, session creation and prefetch run off the main thread.
                    new Thread(() -> {
                        try {
                            // Warm up Chrome
                            serviceClient[0].j(0L);
                            // Create a session
                            s.f_2 callback = serviceClient[0].g(new s.b_2());
                            // Stored even when null, which replaces any earlier session.
                            ListenerHolder.INSTANCE.setListener(callback);
                            // Pre-fetch URL in background
                            if (callback != null) {
                                Uri prefetchUri = Uri.parse(
                                        context.getString(StringResIds.siteUrl) + "p/");
                                // Prefetches siteUrl + "p/", only when a session was created.
                                callback.g(prefetchUri, null, null);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }).start();
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Disconnect clears the local client and the shared session together.
                    serviceClient[0] = null;
                    ListenerHolder.INSTANCE.setListener(null);
                }
            };
            // Binding is posted to the main thread; failures are logged and not rethrown.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    c_2.a(context, "com.android.chrome", connection);
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Analytics.INSTANCE.logAdEvent("customtab", "failed", "chrome",
                            0, e.getMessage(), null);
                }
            });
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Analytics.INSTANCE.logAdEvent("customtab", "failed", "chrome",
                    0, e.getMessage(), null);
        }
    }
}
