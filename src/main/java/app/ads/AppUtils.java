/*
 * Collects device, install, network and preference checks behind one enum singleton, caching most
 * answers so repeated calls skip package-manager, system-service and preference reads. Nearly
 * every method falls back to BibleApplication.getAppContext() when the passed context is null, and
 * returns false, 0 or an empty string when neither exists. Preferences come from
 * AdConsentStore.INSTANCE.getPreferences. initBilling's purchase query writes the "ishephiFails"
 * flag that shouldShowAds and maybeResumeLastVerse read later. Config fetching follows a cycle:
 * shouldFetchConfig gates the fetch, prepareConfigFetch drops the flag and remember caches, and
 * markConfigFetch stamps the time.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.StringIds;
import app.StringResIds;
import app.ads2.AdConsentStore;
import app.ads2.Analytics;
import app.ads2.VerseStore;

import models.BookInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.content.ContextCompat;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;
import contemporary.english.bible.playedsajzf.ShadowProlo;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single-constant enum gives one JVM-wide instance; the maps below live on it, while the static
 * fields are shared regardless.
 */
public enum AppUtils {
    INSTANCE;

    /**
     * Epoch millis of the last real connectivity probe; starting at 0 makes the first call probe,
     * since the current time minus 0 is far above the interval.
     */
    private static final AtomicLong lastNetworkCheckTime = new AtomicLong(0);
    /**
     * Result of the last probe, returned unchanged to every call inside the ten-second interval;
     * volatile so a result written by one thread is seen by the others.
     */
    private static volatile boolean networkOnline = false;
    private static final long NETWORK_CHECK_INTERVAL_MS = 10000;
    /**
     * Null means not computed yet; isRememberEnabled fills it and resetRememberCache clears it
     * back to null.
     */
    private volatile static Boolean rememberEnabled;
    /**
     * Null until isDebuggable first runs with a usable context; after that the answer holds for
     * the life of the process.
     */
    private static volatile Boolean debuggable = null;
    /**
     * Holds an empty string when no installer is recorded, so that case is cached too and not
     * looked up again.
     */
    private static volatile String installerPackage = null;
    /**
     * -1 marks "not loaded"; it is set only on a successful package lookup, so a failed lookup is
     * retried on the next call.
     */
    private static volatile int versionCodeCache = -1;
    /**
     * Process-wide copy of the persisted install id, filled by getInstallId.
     */
    private static volatile String installId = null;

    // Caches, so repeated checks cost no I/O or CPU
    private final Map<String, Boolean> installedPackages = new ConcurrentHashMap<>();
    /**
     * Keyed by the short flag names "str", "vid" and "ver" (and any other key, cached as false);
     * prepareConfigFetch clears it so fetched values are read again.
     */
    private final Map<String, Boolean> flagCache = new ConcurrentHashMap<>();
    /**
     * Keyed by feature name; getFeatureColor fills it and nothing shown here clears it.
     */
    private final Map<String, Integer> featureColorCache = new ConcurrentHashMap<>();

    /**
     * Maps the twelve known feature names to 1 through 12, and any other string to 0, including
     * the name that getFeatureName returns for 0. For example, "fthanMen" gives 7. A null argument
     * throws NullPointerException, because a switch on a String dereferences it.
     */
    public int getFeatureKey(String feature) {
        return switch (feature) {
            case "gcommitProfita" -> 1;
            case "kvermiApron" -> 2;
            case "tlineageWonderf" -> 3;
            case "frecorSpaw" -> 4;
            case "boejduQrnmt" -> 5;
            case "dhousehBehind" -> 6;
            case "fthanMen" -> 7;
            case "mwherefoHearken" -> 8;
            case "rprayerWutfb" -> 9;
            case "oecfgzHated" -> 10;
            case "tbaruchDwvjq" -> 11;
            case "mwarAqr" -> 12;
            default -> 0;
        };
    }

    /**
     * Inverse of getFeatureKey for keys 0 to 11. Every other key, 12 and negatives included,
     * yields "mwarAqr", so getFeatureKey(getFeatureName(k)) returns k only for k from 0 to 12. For
     * example, 13 maps back to 12.
     */
    public String getFeatureName(int key) {
        return switch (key) {
            case 0 -> "bcuttiChance";
            case 1 -> "gcommitProfita";
            case 2 -> "kvermiApron";
            case 3 -> "tlineageWonderf";
            case 4 -> "frecorSpaw";
            case 5 -> "boejduQrnmt";
            case 6 -> "dhousehBehind";
            case 7 -> "fthanMen";
            case 8 -> "mwherefoHearken";
            case 9 -> "rprayerWutfb";
            case 10 -> "oecfgzHated";
            case 11 -> "tbaruchDwvjq";
            default -> "mwarAqr";
        };
    }

    /**
     * Resolves eleven named features to their own color resources; "mwarAqr" and any unknown name
     * use defaultFeatureColor. getFeatureColor calls this to fill its cache.
     */
    public static Integer resolveFeatureColor(String feature, Context ctx, String key) {
        return switch (feature) {
            case "gcommitProfita" -> ContextCompat.getColor(ctx, StringIds.featureColor1);
            case "kvermiApron" -> ContextCompat.getColor(ctx, StringIds.featureColor2);
            case "tlineageWonderf" -> ContextCompat.getColor(ctx, StringIds.featureColor3);
            case "frecorSpaw" -> ContextCompat.getColor(ctx, StringIds.featureColor4);
            case "boejduQrnmt" -> ContextCompat.getColor(ctx, StringIds.featureColor5);
            case "dhousehBehind" -> ContextCompat.getColor(ctx, StringIds.featureColor6);
            case "fthanMen" -> ContextCompat.getColor(ctx, StringIds.featureColor7);
            case "mwherefoHearken" -> ContextCompat.getColor(ctx, StringIds.featureColor8);
            case "rprayerWutfb" -> ContextCompat.getColor(ctx, StringIds.featureColor9);
            case "oecfgzHated" -> ContextCompat.getColor(ctx, StringIds.featureColor10);
            case "tbaruchDwvjq" -> ContextCompat.getColor(ctx, StringIds.featureColor11);
            default -> ContextCompat.getColor(ctx, StringIds.defaultFeatureColor);
        };
    }

    /**
     * Returns a stable per-install id. It is read from preferences once and then served from the
     * static field. When preferences are unavailable, a fresh random UUID is cached only in
     * memory, so the next process gets a different one. With no context at all it returns "" and
     * caches nothing.
     */
    @SuppressLint({"HardwareIds"})
    public String getInstallId(Context ctx) {
        if (installId != null) return installId;
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return "";

        // A random UUID is generated up front even when a stored id will replace it; it is used
        // only when nothing is stored yet.
        final String[] idHolder = {UUID.randomUUID().toString()};
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String storedId = prefs.getString("elIdDlcmnopJzx", "000");
            // "000" is the default that marks "never stored"; on that path the new UUID is
            // persisted with apply(), which writes asynchronously.
            if (storedId.equals("000")) {
                editor.putString("elIdDlcmnopJzx", idHolder[0]).apply();
            } else {
                idHolder[0] = storedId;
            }
        }

        installId = idHolder[0];
        return idHolder[0];
    }

    /**
     * The only way to make isPackageInstalled query the package manager again for a name, for
     * example after that package is installed or removed while the app runs.
     */
    public void clearPackageCache(String packageName) {
        installedPackages.remove(packageName);
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent. Both outcomes
     * are cached per name; a missing context returns false without caching.
     */
    public boolean isPackageInstalled(Context ctx, String packageName) {
        Boolean cached = installedPackages.get(packageName);
        if (cached != null) return cached;
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        try {
            _ctx.getPackageManager().getApplicationInfo(packageName, 0);
            installedPackages.put(packageName, true);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            installedPackages.put(packageName, false);
            return false;
        }
    }

    /**
     * Each short key maps to an int preference that counts as enabled only when it equals exactly
     * 1. When the preference is absent, the default comes from a string resource parsed with
     * fallback 0. For example, no stored "video" and a defaultVideo resource of "1" make "vid"
     * true. Results are cached until prepareConfigFetch; a missing context or missing preferences
     * returns false uncached.
     */
    public boolean isFlagEnabled(Context ctx, String key) {
        Boolean cached = flagCache.get(key);
        if (cached != null) return cached;
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        AdConsentStore repo = AdConsentStore.INSTANCE;
        SharedPreferences prefs = repo.getPreferences(_ctx);
        if (prefs == null) return false;
        boolean result = switch (key) {
            case "str" -> prefs.getInt("store", repo.parseIntOrDefault(_ctx.getResources().getString(StringResIds.defaultStore), 0)) == 1;
            case "vid" -> prefs.getInt("video", repo.parseIntOrDefault(_ctx.getResources().getString(StringResIds.defaultVideo), 0)) == 1;
            case "ver" -> prefs.getInt("versions", repo.parseIntOrDefault(_ctx.getResources().getString(StringResIds.defaultVersions), 0)) == 1;
            default -> false;
        };
        flagCache.put(key, result);
        return result;
    }

    /**
     * Both bounds are inclusive.
     */
    public boolean isSdkVersionInRange(int minVersion, int maxVersion) {
        int sdkInt = Build.VERSION.SDK_INT;
        return sdkInt >= minVersion && sdkInt <= maxVersion;
    }

    /**
     * Adds a step value to baseSize that shrinks as the text grows: 25-character bands above 100,
     * 10-character bands from 10 to 100, then 5, then anything shorter. Every comparison is
     * strict, so a length exactly on a boundary takes the next lower band. The addend jumps from
     * +1.0 (526 to 550 characters) to -0.5 (551 to 575) with no zero band between them. A null
     * text throws NullPointerException.
     */
    public float adjustByTextLength(int baseSize, String text) {
        float scaleFactor = 0.0f;
        int len = text.length();
        if (len > 800) {
            scaleFactor = -5.5f;
        } else if (len > 775) {
            scaleFactor = -5.0f;
        } else if (len > 750) {
            scaleFactor = -4.5f;
        } else if (len > 725) {
            scaleFactor = -4.0f;
        } else if (len > 700) {
            scaleFactor = -3.5f;
        } else if (len > 675) {
            scaleFactor = -3.0f;
        } else if (len > 650) {
            scaleFactor = -2.5f;
        } else if (len > 625) {
            scaleFactor = -2.0f;
        } else if (len > 600) {
            scaleFactor = -1.5f;
        } else if (len > 575) {
            scaleFactor = -1.0f;
        } else if (len > 550) {
            scaleFactor = -0.5f;
        } else if (len > 525) {
            scaleFactor = 1.0f;
        } else if (len > 500) {
            scaleFactor = 1.5f;
        } else if (len > 475) {
            scaleFactor = 2.0f;
        } else if (len > 450) {
            scaleFactor = 3.0f;
        } else if (len > 425) {
            scaleFactor = 4.0f;
        } else if (len > 400) {
            scaleFactor = 5.0f;
        } else if (len > 375) {
            scaleFactor = 6.0f;
        } else if (len > 350) {
            scaleFactor = 7.0f;
        } else if (len > 325) {
            scaleFactor = 8.0f;
        } else if (len > 300) {
            scaleFactor = 9.0f;
        } else if (len > 275) {
            scaleFactor = 10.0f;
        } else if (len > 250) {
            scaleFactor = 11.0f;
        } else if (len > 225) {
            scaleFactor = 12.0f;
        } else if (len > 200) {
            scaleFactor = 13.0f;
        } else if (len > 175) {
            scaleFactor = 14.0f;
        } else if (len > 150) {
            scaleFactor = 15.0f;
        } else if (len > 125) {
            scaleFactor = 16.0f;
        } else if (len > 100) {
            scaleFactor = 17.0f;
        } else if (len > 90) {
            scaleFactor = 18.0f;
        } else if (len > 80) {
            scaleFactor = 19.0f;
        } else if (len > 70) {
            scaleFactor = 20.0f;
        } else if (len > 60) {
            scaleFactor = 21.0f;
        } else if (len > 50) {
            scaleFactor = 22.0f;
        } else if (len > 40) {
            scaleFactor = 23.0f;
        } else if (len > 30) {
            scaleFactor = 24.0f;
        } else if (len > 20) {
            scaleFactor = 25.0f;
        } else if (len > 10) {
            scaleFactor = 30.0f;
        } else if (len > 5) {
            scaleFactor = 40.0f;
        } else {
            scaleFactor = 50.0f;
        }
        // Example with baseSize 20: 512 characters passes "len > 500", giving 21.5; exactly 500
        // characters passes only "len > 475", giving 22.0; 3 characters reaches the final else,
        // giving 70.0.
        return (float) baseSize + scaleFactor;
    }

    /**
     * Covers API levels 21 and 22 only.
     */
    public boolean isAndroidLollipop() {
        return isSdkVersionInRange(android.os.Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's ApplicationInfo.flags and caches the answer
     * process-wide; a missing context returns false without caching.
     */
    public boolean isDebuggable(Context ctx) {
        if (debuggable != null) return debuggable;
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        debuggable = (_ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return (_ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True only when no installer package is recorded and the build is not debuggable, so a
     * debuggable build installed without an installer does not count.
     */
    public boolean isSideloaded(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        String installer = getInstallerPackage(_ctx);
        return (installer == null || installer.isEmpty()) && !isDebuggable(_ctx);
    }

    // Heuristic from the build properties and the network operator
    public boolean isEmulator(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        TelephonyManager tm = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = tm != null ? tm.getNetworkOperatorName() : null;
        String fingerprint = Build.FINGERPRINT;
        // The nested checks return false only when every probe looks like a real device. A single
        // match falls through to true: a fingerprint, model, manufacturer or product hit,
        // "goldfish" hardware, an operator named "Android", or brand and device both starting with
        // "generic".
        if (!fingerprint.startsWith("generic") && !fingerprint.startsWith("unknown")) {
            String model = Build.MODEL;
            if (!model.contains("google_sdk") && !model.contains("Emulator") && !model.contains("Android SDK built for x86")) {
                String manufacturer = Build.MANUFACTURER;
                if (!manufacturer.contains("Genymotion") && !manufacturer.equals("unknown")
                        && (!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic"))
                        && !"goldfish".equals(Build.HARDWARE) && !"Android".equals(operatorName)) {
                    String product = Build.PRODUCT;
                    if (!"sdk".equals(product) && !"sdk_x86".equals(product)
                            && !"vbox86p".equals(product) && !"google_sdk".equals(product)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks the permissions the app's own package requests in its manifest, not whether they are
     * granted at runtime. Any exception is reported to Crashlytics and ends in false.
     */
    public boolean hasPermission(Context ctx, String permission) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        try {
            PackageInfo pi = _ctx.getPackageManager()
                    .getPackageInfo(_ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions == null) return false;
            for (String perm : pi.requestedPermissions) {
                if (perm.equals(permission)) return true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Reads the version code from the installed package and caches it. If the lookup fails, it
     * logs to Crashlytics and Analytics and returns the defaultVersionCode resource (fallback 1).
     * That fallback is not cached, so the next call tries the package manager again. A missing
     * context returns 0.
     */
    public int getVersionCode(Context ctx) {
        if (versionCodeCache != -1) return versionCodeCache;
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return 0;
        try {
            PackageInfo pInfo = _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0);
            versionCodeCache = pInfo.versionCode;
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            String error = "Error: " + e;
            Analytics.INSTANCE.logEvent("Utils", "App ver", error);
        }
        return AdConsentStore.INSTANCE.parseIntOrDefault(_ctx.getResources().getString(StringResIds.defaultVersionCode), 1);
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, such as missing or needing an
     * update, gives false.
     */
    public boolean hasGooglePlayServices(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_ctx) == ConnectionResult.SUCCESS;
    }

    /**
     * getFileStreamPath resolves the name inside the app's private files directory; only existence
     * is checked, and no stream is opened.
     */
    public boolean fileExists(Context ctx, String file) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        return _ctx.getApplicationContext().getFileStreamPath(file).exists();
    }

    /**
     * Throttled connectivity check: at most one real probe per ten seconds, with the cached
     * networkOnline returned in between. For example, a probe at t and another call at t + 4000 ms
     * returns the first result without touching ConnectivityManager.
     */
    public boolean isNetworkAvailable(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;

        long now = System.currentTimeMillis();
        long last = lastNetworkCheckTime.get();

        if (now - last < NETWORK_CHECK_INTERVAL_MS) return networkOnline;

        // Only do the real check when the internal flag allows it
        if (!BibleApplication.networkAvailable) {
            // The time is stamped even on this path, so for the next ten seconds callers get false
            // without re-reading the application flag.
            lastNetworkCheckTime.set(now);
            networkOnline = false;
            return false;
        }

        // When two threads pass the interval check holding the same "last" value, only the one
        // whose compareAndSet succeeds probes; the other returns the previous result.
        if (!lastNetworkCheckTime.compareAndSet(last, now)) return networkOnline;

        try {
            ConnectivityManager cm = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            if (network == null) {
                networkOnline = false;
            } else {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities == null) {
                    networkOnline = false;
                } else {
                    boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    // The NOT_SUSPENDED capability exists only from API 28 (P), so older versions
                    // treat it as satisfied.
                    boolean notSuspended = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
                    // All three must hold; a network that offers INTERNET but has not been
                    // VALIDATED counts as offline.
                    networkOnline = hasInternet && validated && notSuspended;
                }
            }
        } catch (Exception e) {
            // Any exception during the probe, a null ConnectivityManager among them, falls back to
            // the application-wide flag.
            networkOnline = BibleApplication.networkAvailable;
        }
        return networkOnline;
    }

    /**
     * Builds a display name from Build.MANUFACTURER and Build.MODEL. When the model already starts
     * with the manufacturer (case-sensitive), the model is returned alone so the maker isn't
     * repeated. Manufacturer "htc" with model "One" gives "HTC One" through the fixed prefix.
     */
    @SuppressLint("HardwareIds")
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return AdConsentStore.INSTANCE.capitalize(model);
        }
        if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC " + model;
        }
        return AdConsentStore.INSTANCE.capitalize(manufacturer) + " " + model;
    }

    /**
     * For example, SDK 33 with release "13" gives "33 (13)".
     */
    public String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        return sdkVersion + " (" + release + ")";
    }

    /**
     * Reads the flag written by setExitingApp; an absent key or missing preferences gives false.
     */
    public boolean isExitingApp(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        if (prefs != null) return prefs.getBoolean("isExitApp", false);
        return false;
    }

    /**
     * The first answer is persisted under "aiwpbmQmek" and returned on every later call, across
     * restarts too, so ActivityManager is queried once per install. Changing the threshold below
     * does not affect installs that already stored a value.
     */
    public boolean isLowRamDevice(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        if (prefs != null && prefs.contains("aiwpbmQmek"))  return prefs.getBoolean("aiwpbmQmek", false);

        ActivityManager actMgr = (ActivityManager) _ctx.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isLowRam = actMgr.isLowRamDevice();
        if (!isLowRam) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actMgr.getMemoryInfo(memInfo);
            // 1024 * 1024 * 1536L is 1,610,612,736 bytes (1.5 GiB); the L makes the product a
            // long. A device reporting exactly that much counts as low-RAM because of <=.
            isLowRam = memInfo.totalMem <= (1024 * 1024 * 1536L);
        }
        if (prefs != null) prefs.edit().putBoolean("aiwpbmQmek", isLowRam).apply();
        return isLowRam;
    }

    /**
     * Unlike most methods here, a null context returns at once with no fallback. A new client is
     * built and stored in the shared BibleApplication.billingClient only when none exists or the
     * current one is not ready. Its purchase-update listener does nothing, so only the
     * subscription query below updates state.
     */
    public void initBilling(Context ctx) {
        Context _ctx = ctx;
        if (_ctx == null) return;
        if (BibleApplication.billingClient == null || !BibleApplication.billingClient.isReady()) {
            BibleApplication.billingClient =
                    BillingClient.newBuilder(_ctx.getApplicationContext())
                            .enablePendingPurchases()
                            .setListener((result, purchases) -> {
                            })
                            .build();

            final Context finalCtx = _ctx;
            // The callbacks use this captured client, so replacing the static field later does not
            // redirect them.
            final BillingClient client = BibleApplication.billingClient;
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(finalCtx);
                    // With no preferences the editor is null and the query result is not stored.
                    SharedPreferences.Editor edt = prefs != null ? prefs.edit() : null;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        final SharedPreferences.Editor finalEdt = edt;
                        // A non-empty list of subscription purchases sets "ishephiFails" to true
                        // and an empty list sets it to false. The connection is ended only after a
                        // successful query; a failed setup or query leaves the stored flag
                        // unchanged.
                        client.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder().setProductType("subs").build(), (qResult, purchases) -> {
                                    if (qResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (!purchases.isEmpty()) {
                                            if (finalEdt != null)
                                                finalEdt.putBoolean("ishephiFails", true).apply();
                                        } else {
                                            if (finalEdt != null)
                                                finalEdt.putBoolean("ishephiFails", false).apply();
                                        }
                                        client.endConnection();
                                    }
                                });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * True when either listed package is installed; each lookup goes through the
     * isPackageInstalled cache, and the || stops at the first hit.
     */
    public boolean hasWhatsAppInstalled(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        return isPackageInstalled(_ctx, "com.whatsapp") ||
               isPackageInstalled(_ctx, "com.whatsapp.wallpaper");
    }

    /**
     * True when any of the four listed packages is installed; each lookup is cached and evaluation
     * stops at the first hit.
     */
    public boolean hasFacebookInstalled(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        return isPackageInstalled(_ctx, "com.facebook.katana") ||
               isPackageInstalled(_ctx, "com.facebook.orca") ||
               isPackageInstalled(_ctx, "com.facebook.android") ||
               isPackageInstalled(_ctx, "com.facebook.lite");
    }

    /**
     * True when either listed package is installed, using the same cached lookups.
     */
    public boolean hasTwitterInstalled(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        return isPackageInstalled(_ctx, "com.twitter.android") ||
               isPackageInstalled(_ctx, "com.twitter.android.lite");
    }

    /**
     * True when any of the four listed packages is installed, using the same cached lookups.
     */
    public boolean hasInstagramInstalled(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        return isPackageInstalled(_ctx, "com.instagram.android") ||
               isPackageInstalled(_ctx, "com.instagram.boomerang") ||
               isPackageInstalled(_ctx, "com.instagram.direct") ||
               isPackageInstalled(_ctx, "com.instagram.layout");
    }

    /**
     * True when either listed package is installed, using the same cached lookups.
     */
    public boolean hasChromeInstalled(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        return isPackageInstalled(_ctx, "com.android.chrome") ||
               isPackageInstalled(_ctx, "com.chrome.beta");
    }

    /**
     * A single cached package lookup.
     */
    public boolean isTikTokInstalled(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        return isPackageInstalled(_ctx, "com.zhiliaoapp.musically");
    }

    /**
     * Only the music stream is checked; a volume of zero counts as muted, and a missing
     * AudioManager gives false.
     */
    public boolean isMuted(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        final AudioManager audio = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0;
    }

    /**
     * Tries the SIM country first, then the network country (skipped on CDMA phones), then the
     * default locale. Only two-letter codes are accepted and lowercased with Locale.US. If the
     * locale's country is not two letters, for example empty, the result is null, while a missing
     * context gives "".
     */
    public String getUserCountry(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return "";
        try {
            TelephonyManager tm = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);

            String simCountry = tm != null ? tm.getSimCountryIso() : null;
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            } else {
                int phoneType = tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
                if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountry = tm != null ? tm.getNetworkCountryIso() : null;
                    if (networkCountry != null && networkCountry.length() == 2) {
                        return networkCountry.toLowerCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            String error = "Error: " + e;
            Analytics.INSTANCE.logEvent("Utils", "User country", error);
        }
        String countryFromLocale = Locale.getDefault().getCountry();
        return countryFromLocale.length() == 2 ? countryFromLocale.toLowerCase(Locale.US) : null;
    }

    /**
     * Turns the installed-app checks into 1 or 0 so callers can concatenate them. Codes 1 to 6
     * pick a check, and any other code gives 0.
     */
    public int getSocialAppFlag(int app, Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return 0;
        return switch (app) {
            case 1 -> hasFacebookInstalled(_ctx)  ? 1 : 0;
            case 2 -> hasTwitterInstalled(_ctx)   ? 1 : 0;
            case 3 -> hasInstagramInstalled(_ctx) ? 1 : 0;
            case 4 -> hasWhatsAppInstalled(_ctx)  ? 1 : 0;
            case 5 -> hasChromeInstalled(_ctx)    ? 1 : 0;
            case 6 -> isTikTokInstalled(_ctx)     ? 1 : 0;
            default -> 0;
        };
    }

    public boolean isDailyVersesEnabled(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        // The resource value falls back to 1 when it does not parse.
        int status = AdConsentStore.INSTANCE.parseIntOrDefault(_ctx.getString(StringResIds.defaultDailyVerses), 1);
        boolean setToNever = PreferenceManager.getDefaultSharedPreferences(_ctx)
                                .getString("pref_daily_verses", "day")
                                .equals("2");
        // Enabled when the resource status is positive and the user setting is anything but
        // "2" (never); the setting defaults to "day".
        return status > 0 && !setToNever;
    }

    /**
     * Cached until resetRememberCache or prepareConfigFetch. The stored "remember" int (its
     * default comes from a resource with fallback 5) must be positive, and the user's
     * "pref_remember" switch (default true) must be on. Missing preferences cache true, while a
     * missing context returns false uncached.
     */
    public boolean isRememberEnabled(Context ctx) {
        if (rememberEnabled != null) return rememberEnabled;

        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;

        AdConsentStore repo = AdConsentStore.INSTANCE;
        SharedPreferences prefs = repo.getPreferences(_ctx);

        if (prefs != null) {
            final int status = prefs.getInt("remember", repo.parseIntOrDefault(_ctx.getString(StringResIds.defaultRemember), 5));
            final boolean enabled = PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("pref_remember", true);
            rememberEnabled = (status > 0) && enabled;
        } else {
            rememberEnabled = true;
        }
        return rememberEnabled;
    }

    public void resetRememberCache() {
        rememberEnabled = null;
    }

    /**
     * Uses getInstallSourceInfo on API 30 (R) and later and getInstallerPackageName before that.
     * Any exception is swallowed, leaving the installer empty. The cache stores "" in place of
     * null, so later calls get a non-null value.
     */
    public String getInstallerPackage(Context ctx) {
        if (installerPackage != null) return installerPackage;
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return "";
        PackageManager pm = _ctx.getPackageManager();
        String installer = "";
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(_ctx.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(_ctx.getPackageName());
            }
        } catch (Exception ignored) {
        }
        installerPackage = installer != null ? installer : "";
        return installer;
    }

    public void maybeResumeLastVerse(Context ctx, VerseStore verseStore, AppCompatActivity activity) {
        Context _ctx = ctx;
        if (_ctx == null) return;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        if (prefs == null) return;

        // "ishephiFails" is the subscription flag that initBilling writes.
        boolean hasIssues = prefs.getBoolean("ishephiFails", false);
        int splashPref = prefs.getInt("splash", AdConsentStore.INSTANCE.parseIntOrDefault(_ctx.getString(StringResIds.defaultSplash), 1));

        // All four must hold: the flag not set, network available, the "splash" setting non-zero
        // (resource default, fallback 1) and the application title flag set. resumeChecked is then
        // set even when no last book is stored.
        if (!hasIssues && isNetworkAvailable(_ctx) && splashPref != 0 && BibleApplication.hasTitleFlag) {
            int lastBookId = prefs.getInt("lastBook", 0);
            // Book id 0 means no book was stored; otherwise the lookup runs on a new background
            // thread because it reads through VerseStore.
            if (lastBookId != 0) {
                new Thread(() -> resumeLastVerse(verseStore, _ctx, lastBookId, prefs, activity)).start();
            }
            BibleApplication.resumeChecked = true;
        }
    }

    /**
     * Runs on the background thread started by maybeResumeLastVerse. It looks up the book name,
     * and if a last verse is stored under "last" plus that name, saves a pipe-separated record.
     * The intent is launched whenever the name is non-empty, even with no stored verse. UI work is
     * posted back with runOnUiThread.
     */
    private void resumeLastVerse(VerseStore verseStore, Context ctx, int lastBookId, SharedPreferences prefs, AppCompatActivity activity) {
        BookInfo book = verseStore.getBook(ctx, lastBookId);
        String lastBook = book != null ? book.getName() : "";
        if (lastBook != null && !lastBook.isEmpty()) {
            String lastVerse = prefs.getString("last" + lastBook, null);
            if (lastVerse != null && !lastVerse.isEmpty()) {
                // Field order is id, book number, last verse, 1, blank, chapter count, name,
                // blank. For example, id 12, number 19, verse "3", 150 chapters and name "Psalms"
                // give "12|19|3|1| |150|Psalms| ".
                String rememberData = lastBookId + "|"
                       + book.getBookNumber() + "|"
                       + lastVerse   + "|" + 1 + "| |"
                       + verseStore.getBookChapterCount(ctx, lastBookId) + "|"
                       + lastBook   + "| ";
                prefs.edit().putString("rememberVerse", rememberData).apply();
            }
            Intent intent = buildActionIntent(ctx, activity);
            BibleApplication.resumingVerse = true;
            activity.runOnUiThread(() -> {
                AdConsentStore.INSTANCE.startActivitySafely(activity, intent);
                // Passing 0 for both animations starts the next screen with no transition.
                activity.overridePendingTransition(0, 0);
            });
        }
    }

    @Nullable
    private Intent buildActionIntent(Context ctx, AppCompatActivity activity) {
        if (ctx == null || activity == null) return null;
        Intent intent = new Intent(ctx, ShadowProlo.class);
        String action = switch (activity.getClass().getSimpleName()) {
            case "SettingsActivity" -> "Config";
            case "AmazemeGenerat" -> "Remember";
            case "SearchActivity" -> "Search";
            case "WheatPlainl" -> "Suscription";
            case "BurdensJudge" -> BibleApplication.verseMode;
            case "MasterVexati" -> "Notes";
            case "FavoritesActivity" -> "Favorites";
            case "VintagHelbah" -> "Chapters";
            case "DoctrHusband" -> "High";
            default -> "";
        };
        intent.putExtra("Action", action);
        return intent;
    }

    /**
     * Each name is resolved once with computeIfAbsent; later calls return the stored color
     * whatever context is passed. A missing context returns 0.
     */
    public int getFeatureColor(Context ctx, String resName) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return 0;
        return featureColorCache.computeIfAbsent(resName, key -> resolveFeatureColor(resName, _ctx, key));
    }

    /**
     * Writes "isExitApp", which isExitingApp reads back; the write is asynchronous via apply().
     */
    public void setExitingApp(boolean exiting, Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (exiting) {
            editor.putBoolean("isExitApp", true).apply();
        } else {
            editor.putBoolean("isExitApp", false).apply();
        }
    }

    /**
     * Reports five installed-app checks as a query string, for example "fb=1&tw=0&ig=0&wa=1&tt=0",
     * then Base64-encodes its UTF-8 bytes. Code 5 is not included. Base64.DEFAULT wraps lines and
     * ends the output with a newline.
     */
    public String buildTrackingParams(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return "";

        String fbInstalled = getSocialAppFlag(1, _ctx) + "";
        String twInstalled = getSocialAppFlag(2, _ctx) + "";
        String igInstalled = getSocialAppFlag(3, _ctx) + "";
        String waInstalled = getSocialAppFlag(4, _ctx) + "";
        String ttInstalled = getSocialAppFlag(6, _ctx) + "";

        String params = "fb=" + fbInstalled
            + "&tw=" + twInstalled
            + "&ig=" + igInstalled
            + "&wa=" + waInstalled
            + "&tt=" + ttInstalled;

        return android.util.Base64.encodeToString(
            params.getBytes(java.nio.charset.StandardCharsets.UTF_8),
            android.util.Base64.DEFAULT
        );
    }

    public String getAppLabel(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return "";
        return _ctx.getResources().getString(StringResIds.appLabel);
    }

    /**
     * Reads the version from a resource, not the package manager; shouldShowRatePrompt compares it
     * with the stored "shorcutInstalled" value.
     */
    public int getBuildNumber(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return 0;
        return AdConsentStore.INSTANCE.parseIntOrDefault(_ctx.getResources().getString(StringResIds.defaultVersionCode), 1);
    }

    /**
     * URL_SAFE replaces '+' and '/' with '-' and '_', and NO_WRAP suppresses newlines; '=' padding
     * is kept because NO_PADDING is not set. A null value throws NullPointerException.
     */
    public String encodeParam(String value) {
        return android.util.Base64.encodeToString(
            value.getBytes(java.nio.charset.StandardCharsets.UTF_8),
            android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
        );
    }

    /**
     * Ads are shown unless the subscription flag "ishephiFails" is set.
     */
    public boolean shouldShowAds(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        // Missing preferences also show ads; only initBilling writes the flag.
        return prefs == null || !prefs.getBoolean("ishephiFails", false);
    }

    /**
     * Same gate as the shortcut prompt of the chapter screen: shortcuts enabled and the stored
     * shortcut version differs from the current build.
     */
    public boolean shouldShowRatePrompt(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        if (prefs == null) return false;
        // Both conditions must hold: the stored build differs (0 when never stored) and
        // ShortcutHelper reports shortcuts enabled.
        return prefs.getInt("shorcutInstalled", 0) != getBuildNumber(_ctx)
                && ShortcutHelper.INSTANCE.isShortcutEnabled(_ctx);
    }

    /**
     * The install referrer is read until a value has been stored.
     */
    public boolean canReadReferrer(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        // Missing preferences give false, so no read is attempted without a place to store the
        // result.
        return prefs != null && !prefs.contains("installReferer");
    }

    /**
     * Plain text sent (through encodeParam) with the remote-config request.
     */
    public String buildRequestPayload(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return "";
        // For example, version 42 with an English locale ends "&version=42&lang=en"; the version
        // comes from getVersionCode and its cache.
        return "package=" + _ctx.getPackageName()
                + "&version=" + getVersionCode(_ctx)
                + "&lang=" + Locale.getDefault().getLanguage();
    }

    /**
     * The remote config is fetched at most once every 12 hours; markConfigFetch stores the time.
     */
    public boolean shouldFetchConfig(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return false;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        if (prefs == null) return true;
        // 12 * 60 * 60 * 1000L is 43,200,000 ms. With no stored time the default 0 makes the first
        // check true. A clock set backwards gives a negative difference and false until time
        // passes the stamp again.
        return System.currentTimeMillis() - prefs.getLong("configFetchTime", 0L) > 12 * 60 * 60 * 1000L;
    }

    public void markConfigFetch(Context ctx) {
        Context _ctx = ctx != null ? ctx : BibleApplication.getAppContext();
        if (_ctx == null) return;
        SharedPreferences prefs = AdConsentStore.INSTANCE.getPreferences(_ctx);
        if (prefs != null) prefs.edit().putLong("configFetchTime", System.currentTimeMillis()).apply();
    }

    /**
     * Drops the cached values that the fetched config feeds, so they are read again.
     */
    public void prepareConfigFetch(Context ctx) {
        // Only these two caches are dropped; installed packages, the install id, the version code
        // and the installer stay cached.
        flagCache.clear();
        resetRememberCache();
    }

    /**
     * Back on the splash after leaving it: goes on to the home screen with the given source.
     */
    public void onReturnToApp(AppCompatActivity activity, String source) {
        // Starting from a finishing or destroyed activity is skipped.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("znarroZurisha", source);
        AdConsentStore.INSTANCE.startActivitySafely(activity, intent);
        // Finishing after the start removes the splash from the back stack, so Back from the home
        // screen does not return to it.
        activity.finish();
    }

    /**
     * The subscription screen's name for the purchase query: initBilling sets or clears the subscriber
     * flag from the purchases billing returns, on a client of its own.
     */
    public void prepareBilling(Context ctx) {
        // Delegates entirely to initBilling, so the null-context and ready-client rules there
        // apply.
        initBilling(ctx);
    }

}
