/*
 * Opens links in a Chrome Custom Tab and pre-binds to Chrome's custom-tabs service so the tabs
 * open faster. openCustomTab builds the URL with AppUtils tracking parameters and checks the
 * network and Chrome. It launches on the main thread and falls back to AdConsentStore.openUrl when
 * Chrome is absent or the launch throws ActivityNotFoundException. bindCustomTabService rebinds on
 * the main thread, dropping the previous binding. On connection it warms Chrome on a worker
 * thread, stores a new session in ListenerHolder and prefetches the site's "p/" page. When
 * lowRamDevice and hasTitleFlag are both set, neither method opens or binds anything.
 */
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

import contemporary.english.bible.BibleApplication;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

public enum CustomTabLauncher {
    INSTANCE;

    /**
     * The connection of the last binding and the context it was bound on; the next binding
     * releases it, so repeated starts keep one connection.
     */
    private CustomTabsServiceConnection boundConnection;
    private Context boundContext;

    /**
     * Opens the URL in a Chrome Custom Tab, or in the default browser when Chrome is missing.
     */
    public void openCustomTab(final Context context, String url) {
        // With both lowRamDevice and hasTitleFlag set, nothing opens, but interstitialPending is still
        // cleared.
        if (BibleApplication.lowRamDevice && BibleApplication.hasTitleFlag) {
            BibleApplication.interstitialPending = false;
            return;
        }
        if (context == null) return;

        // Normalize base URL
        if (url == null) url = "";
        AppUtils appUtils = AppUtils.INSTANCE;
        // If empty, use the default URL
        String baseUrl = url.isEmpty()
                ? context.getString(StringResIds.siteUrl) + "r"
                : url;

        // Append the "i" query parameter
        String urlWithParams = baseUrl + "/?i=" + appUtils.buildTrackingParams(context);
        // Example: with an empty url the result is the siteUrl string, then "r", then "/?i=" and
        // the tracking parameters. A given url gets "/?i=…" appended as is.
        final Uri customTabUri = Uri.parse(urlWithParams);

        // Only proceed if network is available
        if (!appUtils.isNetworkAvailable(context)) return;

        // If Chrome not installed, open in default browser
        if (!appUtils.hasChromeInstalled(context)) {
            // On this path interstitialPending is cleared as soon as openUrl returns.
            AdConsentStore.INSTANCE.openUrl(context, urlWithParams);
            BibleApplication.interstitialPending = false;
            return;
        }

        // Configure Custom Tabs UI & behavior
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setDefaultColorSchemeParams(
                new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ContextCompat.getColor(context, StringIds.customTabColor))
                        .setSecondaryToolbarColor(ContextCompat.getColor(context, StringIds.customTabColor))
                        .setNavigationBarColor(ContextCompat.getColor(context, StringIds.customTabColor))
                        .build()
        );
        builder.setShowTitle(true);
        builder.setUrlBarHidingEnabled(true);
        builder.setInstantAppsEnabled(true);

        final CustomTabsIntent customTabIntent = builder.build();
        // Pinning the package means that, without Chrome, the launch throws
        // ActivityNotFoundException and reaches the fallback below rather than another browser.
        customTabIntent.intent.setPackage("com.android.chrome");
        // Start in a new task, kept out of recents
        customTabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK allows launchUrl to start the tab even when the context passed in is not an
        // activity.
        customTabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        try {
            // Launch errors happen inside the posted task. There only ActivityNotFoundException is
            // caught; the outer catch covers only failures of post itself.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    AdConsentStore.INSTANCE.showToast(context,
                            context.getString(StringResIds.openingLinkMessage),
                            Toast.LENGTH_SHORT,
                            Gravity.CENTER);
                    customTabIntent.launchUrl(context, customTabUri);
                    // Cleared only after a successful launch; the browser fallback path leaves
                    // interstitialPending unchanged.
                    BibleApplication.interstitialPending = false;
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Analytics.INSTANCE.logAdEvent("customtab", "failed", "chrome",
                            0, e.getMessage(), null);
                    // Fallback to default browser
                    AdConsentStore.INSTANCE.openUrl(context, urlWithParams);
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
        if (BibleApplication.lowRamDevice && BibleApplication.hasTitleFlag) return;
        if (context == null) return;

        // Only if Chrome is available
        if (!AppUtils.INSTANCE.hasChromeInstalled(context)) return;

        // A one-element array lets both the connection callback and its worker thread share the
        // client slot.
        final CustomTabsClient[] serviceClient = new CustomTabsClient[1];
        try {
            CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    serviceClient[0] = client;
                    // Warmup, session creation and prefetch run on a new thread, not on the thread
                    // that delivers the connection callback.
                    new Thread(() -> {
                        try {
                            // Warm up Chrome
                            serviceClient[0].warmup(0L);
                            // Create a session
                            CustomTabsSession session = serviceClient[0].newSession(new CustomTabsCallback());
                            ListenerHolder.INSTANCE.setSession(session);
                            // Pre-fetch URL in background
                            if (session != null) {
                                Uri prefetchUri = Uri.parse(
                                        context.getString(StringResIds.siteUrl) + "p/");
                                // mayLaunchUrl only hints Chrome to preload the page. Nothing is
                                // shown until openCustomTab launches a URL.
                                session.mayLaunchUrl(prefetchUri, null, null);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }).start();
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceClient[0] = null;
                    // Clearing the shared session keeps other code from using a session whose
                    // service has gone away.
                    ListenerHolder.INSTANCE.setSession(null);
                }
            };
            // Posting to the main looper serialises every swap of boundConnection and boundContext
            // on one thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    CustomTabsServiceConnection previous = boundConnection;
                    boundConnection = null;
                    // The previous connection is unbound through the context it was bound on,
                    // which may differ from the new context.
                    if (previous != null) boundContext.unbindService(previous);
                    // If binding throws, the old connection is already unbound and boundConnection
                    // stays null, so no binding is tracked.
                    CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", connection);
                    boundConnection = connection;
                    boundContext = context;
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
