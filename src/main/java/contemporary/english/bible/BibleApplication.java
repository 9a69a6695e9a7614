/*
 * Sets up process-wide state when the app process starts and exposes it through static fields and
 * accessors used across the app. onCreate runs once per process: it records the application
 * context, applies the saved night mode, registers a network monitor, prepares WebView for the
 * process, works out ad consent from stored preferences and may start ads, initializes Realm and
 * opens its configurations on a background thread, and listens for package installs and removals.
 * getRealm later maps a name to one of the stored Realm configurations and checks that it is
 * usable before opening it. The many static flags and counters are shared state; the volatile ones
 * make a write on one thread visible to readers on others.
 */
package contemporary.english.bible;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import app.StringResIds;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.database.RealmManager;

import app.ads2.AdConsentStore;
import app.ads2.NetworkMonitor;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.lang.ref.WeakReference;

import app.ads.AdManager;
import app.ads.AppUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import sdk.SdkManager;

public class BibleApplication extends Application {

    /**
     * Shared singleton; getAppUtils exposes it so the anonymous package receiver registered in
     * onCreate can reach it.
     */
    private final AppUtils appUtils = AppUtils.INSTANCE;

    //Static reference to the app context
    private static Context appContext;

    /**
     * Set in onCreate and null before it, so every static helper that reads appContext or
     * application needs onCreate to have run first.
     */
    private static Application application;
    private NetworkMonitor networkMonitor;

    static AppUtils getAppUtils(BibleApplication app) {
        return app.appUtils;
    }


    public static Context getAppContext() {
        return appContext;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Volatile gives cross-thread visibility, which matters because onCreate starts work on
     * several background threads; compound updates such as increments are still not atomic.
     */
    public static volatile boolean databaseReady;

    /**
     * Read by getRealm, which returns null for any name whose configuration is still null when it
     * is called.
     */
    public static RealmConfiguration defaultRealm;
    public static RealmConfiguration userRealm;
    public static RealmConfiguration extrasRealm;
    public static RealmConfiguration dailyRealm;
    /**
     * Used both to open the configurations on a background thread and to check a configuration
     * before getRealm hands out an instance.
     */
    private static final RealmManager realmManager = RealmManager.INSTANCE;
    public static volatile boolean databaseCheckStarted;
    public static volatile boolean importRunning;
    public static volatile boolean versionSelected;

    public static volatile boolean settingsRealmEnabled;
    public static volatile boolean extrasRealmEnabled;
    public static volatile boolean commentaryAvailable;
    public static volatile boolean networkAvailable;
    public static volatile boolean connectionFast;
    public static volatile boolean hasTitleFlag;
    public static volatile boolean stateFlagQ;
    public static volatile boolean appOpenAdLoaded;
    public static volatile boolean appOpenAdLoading;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets AppCompat inflate vector drawables referenced from resources on older platform
        // versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        appContext = getApplicationContext();
        application = this;
        // Worked out early because it later decides whether SdkManager is enabled.
        lowRamDevice = appUtils.isLowRamDevice(this);
        SdkManager.init(this);
        boolean syncFlag=false;
        // One private preferences file supplies the night mode, the flags read below and the
        // consent status; it is read once and reused.
        SharedPreferences settingsPrefs=appContext.getSharedPreferences(
                "chewedSpeec",
                Context.MODE_PRIVATE);
        // Every use of the preferences is guarded, so with null the defaults stay: night mode
        // untouched, syncFlag false, consent 0 and stateFlagU unchanged.
        if(settingsPrefs!=null) {
            AppCompatDelegate.setDefaultNightMode(settingsPrefs.getInt("modType",
                    AppCompatDelegate.MODE_NIGHT_NO));
            // When true, ad initialization below is skipped even if consent is given.
            syncFlag=settingsPrefs.getBoolean("ishephiFails",false);

        }
        // Only ever set true here, when the title string resource is non-empty; an empty title
        // leaves the flag at its current value.
        if (!appContext.getResources().getString(StringResIds.title_text).isEmpty()) {
            hasTitleFlag = true;
        }

        // The callback does nothing; the monitor stays registered until onTerminate or a complete
        // memory trim releases it.
        networkMonitor = new NetworkMonitor(getApplicationContext(), () -> {});
        networkMonitor.register();


        // onCreate runs in every process of the app, so the process name decides which steps below
        // run here.
        String processName=null;
        // Application.getProcessName exists from API 28; older versions scan running processes for
        // this pid instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            processName= Application.getProcessName();
        }else{
            processName=getCurrentProcessName(this);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){

            // From Android 9 a WebView data directory cannot be shared between processes, so each
            // secondary process gets its own suffix; this must happen before any WebView is used
            // in that process, hence its early place. The main process keeps the default
            // directory.
            if(processName != null && !getPackageName().equals(processName)){
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Only the main process warms up WebView; a null process name never equals the package
        // name, so warm-up is skipped then.
        if(getPackageName().equals(processName)){
            new Thread(()-> warmUpWebView()).start();
        }

        // Where GDPR does not apply the status is forced to 1 and stored. Where it applies the stored
        // value is used, defaulting to 0. If the preferences are null the status stays 0.
        boolean gdprApplies=AdConsentStore.gdprApplies(appContext);
        // Without GDPR the status becomes 1 and is saved, otherwise the saved value is used,
        // defaulting to 0.
        int consentStatus=0;
        if(settingsPrefs!=null){
            if(!gdprApplies){
                settingsPrefs.edit().putInt("consentStatus",1).apply();
                consentStatus=1;
            }else{
                consentStatus=settingsPrefs.getInt("consentStatus",0);
            }
        }

        // Only statuses 1 and 3 set adConsentGiven; for example, outside GDPR the status is forced
        // to 1 above, so consent is always set there when preferences exist.
        if(consentStatus==3 || consentStatus==1){
            adConsentGiven = true;

            // Ads start only in the main process and only when syncFlag is false, on a separate
            // thread so startup is not held up.
            if(processName!=null && processName.equals(appContext.getPackageName())){
                if(!syncFlag){
                    new Thread(()->{
                        AdManager.getInstance().initAds(appContext);
                    }).start();
                }
            }

        }


        // Initialize Realm during startup.
        try {
            // Realm.init has to succeed before any configuration can be opened; on failure the
            // exception is recorded and the process exits without finishing setup.
            Realm.init(appContext);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            System.exit(0);

            return;
        }
        // Runs alongside the rest of startup, so an early getRealm call can still find its
        // configuration null and get null back.
        new Thread(() -> realmManager.initRealms(appContext)).start();



        boolean stateToggleFlagEnabled=false;
        if(settingsPrefs!=null){
            stateToggleFlagEnabled=settingsPrefs.getBoolean("pmethuBelsha",false);
        }

        // stateFlagU is only ever set true here, never cleared in this class.
        if(stateToggleFlagEnabled){
            stateFlagU =true;
        }

        // One Volley queue for the whole process, handed out by getRequestQueue; null before
        // onCreate.
        requestQueue = Volley.newRequestQueue(appContext);
        if(!lowRamDevice){
            // Posted to the main looper so enabling happens on the main thread after onCreate
            // returns; skipped entirely on low-RAM devices.
            new Handler(Looper.getMainLooper()).post(() -> SdkManager.getInstance().setEnabled(true));
        }
        BroadcastReceiver packageReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Package broadcasts carry a package: URI whose scheme-specific part is the
                // package name; anything else is ignored.
                if(intent==null || intent.getData()==null) return;
                String packageName=intent.getData().getSchemeSpecificPart();
                if(packageName!=null){
                    getAppUtils(BibleApplication.this).clearPackageCache(packageName);
                }
            }
        };
        // addDataScheme is needed because these broadcasts carry a data URI, and a filter without
        // a matching scheme would not receive them.
        IntentFilter filter=new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // Registered for the life of the process; this class never unregisters it.
        registerReceiver(packageReceiver,filter);
    }

    /**
     * Returns an open Realm for a name, or null when the name is null, its configuration is
     * missing or disabled, or it fails the usability check.
     */
    public static Realm getRealm(String realmName) {
        if (realmName == null) return null;
        try {
            RealmConfiguration realm;
            boolean useCache;

            // The user realm is checked without the cache, and when that check fails its file is
            // deleted before null is returned.
            if (realmName.equals("user")) {
                realm = userRealm;
                if (realm == null) return null;
                useCache = false;
            } else if (realmName.equals("extras")) {
                // Extras needs both the enable flag and a configuration; a false flag alone gives
                // null.
                if (!extrasRealmEnabled || (realm = extrasRealm) == null) return null;
                useCache = true;
            } else if (realmName.equals("daily")) {
                realm = dailyRealm;
                if (realm == null) return null;
                useCache = true;
            } else if (realmName.equals(appContext.getResources().getString(StringResIds.settings_realm_name))) {
                if (!settingsRealmEnabled || (realm = settingsRealm) == null) return null;
                useCache = true;
            } else {
                realm = defaultRealm;
                if (realm == null) return null;
                useCache = true;
            }

            // An unusable configuration always gives null; only the user realm is deleted, the
            // others are left in place.
            if (!realmManager.isRealmUsable(realm, useCache)) {
                if (!useCache) {
                    realmManager.deleteRealm(realm);
                }
                return null;
            }
            // Realm instances are reference-counted, so each caller must close the one it gets on
            // the thread that opened it.
            return Realm.getInstance(realm);
        } catch (NullPointerException | RealmFileException | IllegalStateException | RealmError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }
    public static String sessionTokenA;
    public static int launcherStopped=0;
    public static int randomVerseMisses=0;
    public static int interstitialCallCount=0;
    public static int counterH=0;
    public static String lastSearchQuery;
    public static String sessionTokenC;
    public static RealmConfiguration settingsRealm;
    /**
     * Runs on a background thread: getDefaultUserAgent loads the WebView provider there, then a
     * throwaway WebView is built on the main thread, where WebView must be constructed.
     */
    private void warmUpWebView() {
        try{
            WebSettings.getDefaultUserAgent(getApplicationContext());
            new Handler(Looper.getMainLooper()).post(() -> releaseWebView());
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Creating and at once destroying a WebView pays the first-creation cost at startup without
     * keeping the view.
     */
    private void releaseWebView(){
        try{
            WebView webView = new WebView(getApplicationContext());
            webView.destroy();
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    public static BillingClient billingClient;
    public static Integer[] recentImageIds={0,0,0,0};
    private static RequestQueue requestQueue;
    public static int homeDisplayMode=0;
    public static int dailyAdHeightDp =0;
    public static volatile boolean adConsentGiven =false;
    public static volatile boolean nativeAdAllowed =true;
    public static volatile boolean bannerAdAllowed =true;
    public static volatile boolean stateFlagB0;
    public static volatile boolean initAdsCalled;
    public static volatile boolean stateFlagD0;
    public static volatile boolean stateFlagE0;
    public static volatile boolean stateFlagF0;
    public static volatile boolean stateFlagG0;
    public static volatile boolean hasPlayServices;
    public static volatile boolean launchedWithoutAds;
    public static volatile boolean lowRamLaunch =false;
    public static volatile boolean lowRamDevice;
    public static int counterK;
    public static int counterL;
    public static long admobAppOpenLoadTime=0;
    public static long pangleAppOpenLoadTime=0;
    public static long lastBannerAdTime=0;
    public static long bibleListValidUntil=0;
    public static volatile boolean stateFlagU=false;
    public static volatile boolean splashMayProceed;
    public static volatile boolean singleInterstitialShown;
    public static volatile boolean pangleInitStarted;
    public static volatile boolean pangleInitialized;
    public static volatile boolean pangleInterstitialLoaded;
    public static volatile boolean interstitialPending;
    public static volatile boolean bannerAdPending;
    public static WeakReference dialogRef;
    public static String verseMode;
    public static String searchMode;
    public static int lastOrientation;
    public static int openCount;
    public static int backgroundChangeCount;
    public static int adStage;
    public static volatile int extractProgress;
    public static volatile int downloadProgress;
    public static volatile boolean isDownloading;
    public static volatile boolean voicesLoading;
    public static volatile boolean shuffleResults;
    public static volatile boolean traceStartup;
    public static volatile boolean configPending;
    public static volatile boolean interstitialReady;
    public static volatile boolean interstitialLoading;
    public static volatile boolean interstitialBlocked;
    public static volatile boolean interstitialSuppressed;
    public static volatile boolean pangleEnabled;
    public static volatile boolean adPending;
    public static volatile boolean adsStarted;
    public static volatile boolean adsLoaded;
    public static volatile boolean adsOnEveryChapter;
    public static volatile boolean alwaysShowInterstitial;
    public static volatile boolean bannerShown;
    public static volatile boolean consentAdsChecked;
    public static volatile boolean consentAdsApplied;
    public static volatile boolean counterInitialized;
    public static volatile boolean appOpenAdManagerCreated;
    public static volatile boolean chapterVisible;
    public static volatile boolean skipVisibilityReset;
    public static volatile boolean internalNavigation;
    public static volatile boolean launchedFromReminder;
    public static volatile boolean dailyVerseOpened;
    public static volatile boolean shortcutPrompted;
    public static volatile boolean reloadFlag;
    public static volatile boolean resumeChecked;
    public static volatile boolean resumingVerse;
    public static volatile boolean purchaseCompleted;

    /**
     * Scans running processes for this pid; returns null when the context, the service or the
     * process list is null, or no entry matches.
     */
    public static String getCurrentProcessName(Context context){
        if(context==null) return null;
        android.app.ActivityManager am=(android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(am==null || am.getRunningAppProcesses()==null) return null;
        int pid=android.os.Process.myPid();
        for(ActivityManager.RunningAppProcessInfo processInfo:am.getRunningAppProcesses()){
            if(processInfo!=null && processInfo.pid==pid){
                return processInfo.processName;
            }
        }
        return null;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Ends with a separator so callers can append a file name directly; needs appContext from
     * onCreate.
     */
    public static String getFilesDirPath() {
        return appContext.getFilesDir().getAbsolutePath()+ File.separator;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate(){
        // Android calls onTerminate only in emulated processes, so on devices the monitor is
        // released only through onTrimMemory.
        if(networkMonitor!=null){
            networkMonitor.unregister();
        }
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        try{
            super.onTrimMemory(level);
        }catch(Exception e){
        }
        // TRIM_MEMORY_COMPLETE is the highest level; nulling the monitor after unregistering keeps
        // onTerminate from unregistering it again, and nothing here registers it afresh.
        if(level>=TRIM_MEMORY_COMPLETE){
            if(networkMonitor!=null){
                networkMonitor.unregister();
                networkMonitor=null;
            }
        }
    }
}
