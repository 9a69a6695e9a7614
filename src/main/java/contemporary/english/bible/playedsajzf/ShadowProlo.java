/*
 * Runs the launch splash: it keeps the system splash screen up, waits until the app is ready and
 * an optional app-open ad has been handled, then opens MainActivity and finishes itself. onCreate
 * reads flags and the splash count from preferences, then either opens PhiliHouses or calls
 * initAds. initAds may fetch remote configuration, load an ad and post checkReadyToProceed, which
 * re-posts itself on the main handler until hasMwatch or databaseReady and
 * BibleApplication.splashMayProceed both hold. Parsing the remote configuration also starts an
 * in-app update check, and each onStart stores the install referrer in preferences. The pieces
 * coordinate through static BibleApplication fields and the adPending, refreshPending and
 * keepSplashOnScreen fields.
 */
package contemporary.english.bible.playedsajzf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Window;


import app.BaseActivity;
import app.StringResIds;

import app.ads.AppOpenAdManager;
import app.ads.PangleAppOpenAdManager;
import app.ads2.BackgroundTask;
import app.ads2.DatabaseHelper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.MainActivity;
import contemporary.english.bible.manseactivi.MarvellCoasts;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;


import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.splashscreen.SplashScreen;

/**
 * The activity registers itself as the callback for both the install referrer connection and Play
 * in-app update state events.
 */
public class ShadowProlo extends BaseActivity
        implements InstallReferrerStateListener, InstallStateUpdatedListener {
    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult matches on it to recognise
     * the update flow's result.
     */
    private static final int REQUEST_CODE = 600225135;
    private final int requestCode;
    /**
     * Set true once an immediate update flow has started; while true, initAds and onResume do not
     * post the readiness check, and onActivityResult clears it when the flow returns a result
     * other than RESULT_OK.
     */
    private boolean adPending;
    /**
     * Makes initAds run only once per activity instance, whether onCreate or onResume calls it.
     */
    private boolean adsStarted;
    /**
     * Read from preference "ishephiFails" in onCreate; when true, no ad is loaded and
     * checkReadyToProceed forces splashMayProceed and opens the next screen directly.
     */
    private boolean hasFails;
    /**
     * Read from "mwatchCmfb"; counts as the database being ready in checkReadyToProceed and lets
     * low-RAM devices load the ad. onResume sets it true once databaseReady holds.
     */
    private boolean hasMwatch;
    /**
     * Read from "pmethuBelsha"; when true, no ad is loaded and checkReadyToProceed skips
     * continueAfterLaunch.
     */
    private boolean hasPmethu;
    /**
     * Tracks whether this activity is registered with updateManager, so onDestroy unregisters only
     * after a registration.
     */
    private boolean updateListenerRegistered;
    /**
     * Counts readiness checks that did not proceed; it shortens the retry delay and after three
     * misses forces splashMayProceed.
     */
    private int retryCount;
    /**
     * Ad setting from preference "splash" or the remote "splash" value: 0 means the splash never
     * waits for the ad, and continueAfterLaunch shows the ad only when it is exactly 1.
     */
    private int splashCount;
    /**
     * Assigned only when an immediate update flow is started.
     */
    private AppUpdateManager updateManager;
    /**
     * Static so it can be cancelled by tag in onDestroy; it holds the queue returned by
     * BibleApplication.getRequestQueue.
     */
    private static RequestQueue requestQueue;
    private InstallReferrerClient installReferrerClient;
    /**
     * Backs the SplashScreen keep-on-screen condition; it starts true, so the system splash stays
     * visible until a path sets it false.
     */
    private final AtomicBoolean keepSplashOnScreen;
    private Handler handler;
    /**
     * Holds the most recently posted readiness check, so lifecycle methods can remove it from the
     * handler.
     */
    private Runnable refreshRunnable;
    // True from a post of the readiness check until it runs, also while onPause or onStop has
    // removed it; onResume then posts it again.
    private boolean refreshPending;
    /**
     * Held in a field while the app-open ad is showing; cleared when it fires and in onDestroy.
     */
    private AppOpenAdManager.OnFinishedListener adFinishedListener;
    /**
     * Read from the "znarroZurisha" extra; the value "Daily" keeps initAds from loading an ad.
     */
    private String launchAction;
    /**
     * Set only after startConnection returns without throwing; the setup callback is ignored until
     * then.
     */
    private boolean referrerStarted;
    // Background task on the database
    private static class CleanupTask extends BackgroundTask {

        /**
         * Runs off the main thread: it opens the shared DatabaseHelper and calls delete, reporting
         * any exception to Crashlytics.
         */
        @Override
        protected Object doInBackground(Object input) {
            try {
                DatabaseHelper db = DatabaseHelper.INSTANCE;
                db.open();
                db.delete();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // The finally block closes the database even when open or delete throws.
                DatabaseHelper.INSTANCE.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            shutdown();
        }
    }

    /**
     * Fields not set here keep Java defaults (false, 0, null); splashCount and the flags are
     * filled in onCreate.
     */
    public ShadowProlo() {
        requestCode = REQUEST_CODE;
        retryCount = 0;
        keepSplashOnScreen = new AtomicBoolean(true);
        launchAction = "";
        updateListenerRegistered = false;
    }

    /**
     * Each call creates a new runnable and stores it, so later removeCallbacks calls target this
     * latest post.
     */
    private void scheduleRefresh(int delayMillis) {
        refreshRunnable = this::checkReadyToProceed;
        handler.postDelayed(refreshRunnable, delayMillis);
        refreshPending = true;
    }

    /**
     * Runs on the scheduled executor's own thread 15 s after initAds; shutting the executor down
     * there lets its thread end once this single task is done.
     */
    private void registerPushToken(ScheduledExecutorService executor) {
        MarvellCoasts.fetchAndRegisterToken(getApplicationContext());
        executor.shutdown();
    }

    /**
     * Posted 500 ms late from initAds, so it checks again that the activity is still alive before
     * loading.
     */
    private void loadAppOpenAd(Activity activity) {
        if (!isFinishing() && !isDestroyed()) {
            AppOpenAdManager.getInstance().loadAd(activity);
        }
    }

    /**
     * Starts the Play update flow only when an update is available and IMMEDIATE type is allowed;
     * every other outcome, including a failed task, sets adPending false so polling goes on
     * normally.
     */
    private void onUpdateInfoReady(Task updateInfoTask, AppUpdateManager manager) {
        if (isFinishing() || isDestroyed()) return;

        if (updateInfoTask.isSuccessful()) {
            AppUpdateInfo updateInfo = (AppUpdateInfo) updateInfoTask.getResult();
            if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // The splash is released before the flow starts so the update screen is not
                    // hidden behind the system splash.
                    BibleApplication.splashMayProceed = true;
                    keepSplashOnScreen.set(false);

                    this.updateManager = manager;
                    this.updateManager.registerListener(this);
                    updateListenerRegistered = true;

                    this.updateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, this, REQUEST_CODE);
                    // adPending becomes true only if startUpdateFlowForResult did not throw; the
                    // catch below resets it.
                    adPending = true;
                } catch (IntentSender.SendIntentException e) {
                    adPending = false;
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                adPending = false;
            }
        } else {
            adPending = false;
        }
    }

    /**
     * Completion callback of getAppUpdateInfo; it is dropped if the activity is already finishing
     * or destroyed.
     */
    private void onUpdateInfoLoaded(AppUpdateManager manager, Task task) {
        if (isFinishing() || isDestroyed()) return;

        // This posts to the main looper so onUpdateInfoReady reads activity state and passes this
        // activity on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> onUpdateInfoReady(task, manager));
    }

    /**
     * Creates its own AppUpdateManager; onUpdateInfoReady receives it and keeps it only if it
     * starts a flow.
     */
    private void loadUpdateInfo() {
        try {
            AppUpdateManager manager = AppUpdateManagerFactory.create(getApplicationContext());
            manager.getAppUpdateInfo().addOnCompleteListener(task -> onUpdateInfoLoaded(manager, task));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void loadUpdateInfoAsync() {
        if (isFinishing() || isDestroyed()) return;

        // loadUpdateInfo runs on a new thread; any exception it throws is recorded rather than
        // reaching the caller.
        new Thread(this::loadUpdateInfo).start();
    }

    /**
     * Runs on a worker thread started in onCreate; it stores the Play services check in a static
     * field and starts billing setup.
     */
    private void initResources() {
        BibleApplication.hasPlayServices = appUtils.hasGooglePlayServices(baseContext);
        appUtils.initBilling(baseContext);
    }

    @Override
    public void onStateUpdate(InstallState event) {
        // Install state events are forwarded to onInstallStateUpdated.
        onInstallStateUpdated(event);
    }

    public void onInstallStateUpdated(InstallState state) {
    }

    // ===================================================================
    // InstallReferrerStateListener
    // ===================================================================
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * The callback is acted on only after startReferrerConnection created the client, its
     * startConnection returned and the client reports ready. OK reads the referrer on a new
     * thread, the two unavailable codes close the connection, and other codes leave it open.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {

        if (installReferrerClient == null || !referrerStarted || !installReferrerClient.isReady()) {
            return;
        }

        switch (responseCode) {
            case InstallReferrerResponse.OK:
                new Thread(this::readInstallReferrer).start();
                break;
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                try {
                    installReferrerClient.endConnection();
                } catch (Exception e) {
                    // Errors while disconnecting are ignored
                }
                return;
            default:
                break;
        }
    }

    /**
     * Stores the referrer string in preferences under "installReferer"; failures are logged to
     * analytics and Crashlytics, and the finally block ends the connection whether the read
     * succeeded or not.
     */
    private void readInstallReferrer() {
        try {
            ReferrerDetails response = installReferrerClient.getInstallReferrer();
            if (response != null) {
                String referrer = response.getInstallReferrer();

                if (preferences != null) {
                    preferences.edit().putString("installReferer", referrer).apply();
                }
            }
        } catch (RemoteException | IllegalStateException e) {
            if (analytics != null) {
                analytics.logEvent("Install referer", "Error", String.valueOf(e));
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Always disconnect the client, so it does not leak.
            try {
                installReferrerClient.endConnection();
            } catch (Exception ignored) {
                // Errors while disconnecting are ignored
            }
        }
    }

    /**
     * Called on a new thread from each onStart, so each start builds a fresh client when
     * appUtils.canReadReferrer allows it.
     */
    private void startReferrerConnection() {
        if (appUtils.canReadReferrer(getApplicationContext())) {
            installReferrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            try {
                installReferrerClient.startConnection(this);
                referrerStarted = true;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (analytics != null) analytics.logEvent("Referer", "Error", e.getMessage());
            }
        }
    }

    // ===================================================================
    // Navigation
    // ===================================================================
    private void continueAfterLaunch() {
        // The ad path needs splashCount exactly 1 and a loaded app-open ad; for example
        // splashCount 2 or no loaded ad goes straight to openNextScreen.
        Application application = getApplication();

        if (splashCount == 1 && BibleApplication.appOpenAdLoaded) {

            if (!(application instanceof BibleApplication)) {
                openNextScreen();
                return;
            }
            // Listener run when the ad closes
            adFinishedListener =
                    new AppOpenAdManager.OnFinishedListener() {
                        @Override
                        public void onFinished() {
                            // The listener navigates first, then clears splashMayProceed and drops
                            // itself, so it fires its navigation once.
                            ShadowProlo.this.openNextScreen();
                            BibleApplication.splashMayProceed = false;
                            adFinishedListener = null;
                        }
                    };

            // Navigation for the ad path happens only from the listener, after the ad finishes.
            AppOpenAdManager.getInstance().showAd(adFinishedListener);

        } else {
            // No ad is shown: go on at once
            openNextScreen();
        }
    }

    /**
     * Called on the response executor's thread three seconds after the config response. Keys are
     * read in order with json.get, which throws on a missing key; that stops the reading. For
     * example, with "natives" and "inters" present but "exits" missing, only natives and inters
     * are stored, and every later value, including splash and remember, stays null.
     */
    private void parseRemoteConfig(String message) {

        // The update check starts before parsing, so it runs whether or not the JSON is valid.
        runOnUiThread(this::loadUpdateInfoAsync);

        SharedPreferences.Editor editor = preferences.edit();

        try {
            // A message that is not a JSON object throws here and goes to the outer catch, so
            // nothing is written.
            JSONObject json = new JSONObject(message);

            // An empty object returns before editor.apply, so no preference changes. The update
            // load posted above has already been started either way.
            if (json.length() == 0) {
                return;
            }

            String splash = null;
            String natives = null;
            String inters = null;
            String exits = null;
            String nat = null;
            String store = null;
            String video = null;
            String shortcut = null;
            String toolbar = null;
            String call = null;
            String first = null;
            String other = null;
            String rateNativo = null;
            String remember = null;
            String shop = null;
            String listado = null;
            String protector = null;
            String exitAd = null;

            // Values read before a failing key are still stored.
            try {
                // String.valueOf turns a JSON number into its text and a JSON null into "null";
                // the text is converted to an int below by parseIntOrDefault with a per-key
                // default.
                natives = String.valueOf(json.get("natives"));
                inters = String.valueOf(json.get("inters"));
                exits = String.valueOf(json.get("exits"));
                toolbar = String.valueOf(json.get("toolbar"));
                nat = String.valueOf(json.get("nat"));
                store = String.valueOf(json.get("store"));
                video = String.valueOf(json.get("video"));
                shortcut = String.valueOf(json.get("shortcut"));
                call = String.valueOf(json.get("call_prompt"));
                first = String.valueOf(json.get("first_inter"));
                other = String.valueOf(json.get("other_inter"));
                splash = String.valueOf(json.get("splash"));
                // optString gives "1" when the key is absent, so this read never throws.
                remember = json.optString("remember", "1");
                shop = String.valueOf(json.get("shop"));
                rateNativo =String.valueOf(json.get("rate_nativo"));
                listado=String.valueOf(json.get("listado"));
                protector=String.valueOf(json.get("iportiJoknea"));
                exitAd=String.valueOf(json.get("exit_ad"));

            } catch (JSONException e) {
                if (analytics != null) {
                    analytics.logEvent("Parse json", "Error", String.valueOf(e));
                }
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (splash != null) {
                // The in-memory splashCount changes too, so continueAfterLaunch in this session
                // uses the remote value.
                splashCount = adConsentStore.parseIntOrDefault(splash, 1);
            }

            if (natives != null) {
                editor.putInt("natives", adConsentStore.parseIntOrDefault(natives, 1));
            }

            if (inters != null) {
                editor.putInt("inters", adConsentStore.parseIntOrDefault(inters, 1));
            }

            if (exits != null) {
                editor.putInt("exits", adConsentStore.parseIntOrDefault(exits, 1));
            }

            if (nat != null) {
                editor.putInt("nat", adConsentStore.parseIntOrDefault(nat, 1));
            }

            if (store != null) {
                editor.putInt("store", adConsentStore.parseIntOrDefault(store, 0));
            }

            if (video != null) {
                editor.putInt("video", adConsentStore.parseIntOrDefault(video, 0));
            }

            if (shortcut != null) {
                editor.putInt("shortcut", adConsentStore.parseIntOrDefault(shortcut, 1));
            }

            if (toolbar != null) {
                editor.putInt("toolbar", adConsentStore.parseIntOrDefault(toolbar, 0));
            }

            if (call != null) {
                editor.putInt("call_prompt", adConsentStore.parseIntOrDefault(call, 1));
            }

            if (first != null) {
                editor.putInt("first_inter", adConsentStore.parseIntOrDefault(first, 3));
            }

            if (other != null) {
                editor.putInt("other_inter", adConsentStore.parseIntOrDefault(other, 3));
            }

            if (splash != null) {
                // Also persisted under "splash", which onCreate reads as splashCount on the next
                // launch.
                editor.putInt("splash", adConsentStore.parseIntOrDefault(splash, 1));
            }
            if (rateNativo != null) {
                editor.putInt("rate_nativo", adConsentStore.parseIntOrDefault(rateNativo, 1));
            }
            if (remember != null) {
                editor.putInt("remember", adConsentStore.parseIntOrDefault(remember, 5));
            }
            if (shop != null) {
                // For these keys the stored preference name differs from the JSON name: shop
                // becomes "canbuy", listado "las_biblias", iportiJoknea "iproclaiUnder".
                editor.putInt("canbuy", adConsentStore.parseIntOrDefault(shop, 1));
            }
            if (listado != null) {
                editor.putInt("las_biblias", adConsentStore.parseIntOrDefault(listado, 1));
            }
            if (protector != null) {
                editor.putInt("iproclaiUnder", adConsentStore.parseIntOrDefault(protector, 5));
            }
            if (exitAd != null) {
                editor.putInt("exit_ad", adConsentStore.parseIntOrDefault(exitAd, 0));
            }
            // All collected puts are written together; a JSONException in the inner block still
            // reaches this line, so values read before the failure are saved.
            editor.apply();

        } catch (JSONException ex) {
            if (analytics != null) {
                analytics.logEvent("Parse json", "Error", String.valueOf(ex));
            }
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void openNextScreen() {
        // The splash is released first, even when the early return below is taken.
        keepSplashOnScreen.set(false);

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Release the ads, if any
        // Both ad managers are released before the next screen starts.
        AppOpenAdManager.getInstance().releaseAd();
        PangleAppOpenAdManager.getInstance().release();
        Intent intent = new Intent(this, MainActivity.class);
        // The same extra key that onCreate reads into launchAction.
        intent.putExtra("znarroZurisha", "judohkTimothe");
        adConsentStore.startActivitySafely(this, intent);
        adConsentStore.finishActivity(this);
    }

    /**
     * Called each time checkReadyToProceed proceeds; it starts CleanupTask, which opens and calls
     * delete on the DatabaseHelper, only when bible.db is found under the app's databases
     * directory.
     */
    private void copyDatabaseIfNeeded() {
        final String pathDatabase =
                "data/data/"
                        + BibleApplication.getAppContext().getPackageName()
                        + "/databases";
        // CleanupTask runs only when the legacy bible.db exists.
        if (!adConsentStore.hasFile(pathDatabase, "bible", "db")) {
            return;
        }
        new CleanupTask().execute();
    }

    /**
     * Builds a POST whose form body holds one "request" parameter. A success hands the body to a
     * fresh single-thread executor that parses it three seconds later; an error is only logged, so
     * parseRemoteConfig and the update check it starts do not run.
     */
    private StringRequest buildConfigRequest(String url) {
        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        url,
                        new Response.Listener() {

                            private void handleResponse(String result, ScheduledExecutorService executor) {
                                try {
                                    // Encoding as ISO-8859-1 and decoding as UTF-8 reinterprets
                                    // each character as a byte: for example "Ã©" becomes %C3%A9
                                    // and then decodes to "é", which repairs UTF-8 text that was
                                    // read as Latin-1.
                                    parseRemoteConfig(
                                            java.net.URLDecoder.decode(
                                                    java.net.URLEncoder.encode(result, "iso8859-1"),
                                                    "UTF-8"));
                                } catch (UnsupportedEncodingException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    analytics.logEvent("Message", "Error", String.valueOf(ex));
                                }
                                // Shuts down the one-shot executor after its only task, letting
                                // its thread end.
                                executor.shutdown();
                            }

                            @Override
                            public void onResponse(Object result) {
                                scheduleResponse((String) result);
                            }

                            public void scheduleResponse(String result) {
                                final ScheduledExecutorService executor =
                                        Executors.newSingleThreadScheduledExecutor();
                                final Runnable run = () -> handleResponse(result, executor);
                                executor.schedule(run, 3L, TimeUnit.SECONDS);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                analytics.logEvent("Json", "Read", "Error: " + error);
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // Volley calls this when it builds the body; the payload from
                        // buildRequestPayload passes through encodeParam before it is sent.
                        params.put("request", appUtils.encodeParam(appUtils.buildRequestPayload(baseContext)));
                        return params;
                    }
                };
        // Retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
        // ShadowProlo.class is also what onDestroy passes to requestQueue.cancelAll, so both places must
        // use the same object.
        request.setTag(ShadowProlo.class);
        // Caching is off, so every launch that fetches gets the configuration from the network.
        request.setShouldCache(false);

        return request;
    }

    private void initAds() {
        if (adsStarted) return;
        adsStarted = true;

        // Reset so onResume does not treat this start as a return from the background until onStop
        // sets it again.
        BibleApplication.launcherStopped = 0;

        // This post and the later one need opposite hasFails values, so at most one readiness
        // check is posted here.
        if (hasFails && !adPending) {
            scheduleRefresh(1000);
        }

        // -------------------------
        // Remote configuration
        // -------------------------
        if (appUtils.shouldFetchConfig(this)) {
            // The fetch is prepared and marked before the request is queued.
            appUtils.prepareConfigFetch(baseContext);
            appUtils.markConfigFetch(baseContext);

            // The URL is the configUrlBase string resource followed by the package name and
            // ".json".
            StringRequest request = buildConfigRequest(getResources().getString(StringResIds.configUrlBase) + getPackageName() + ".json");
            requestQueue = BibleApplication.getRequestQueue();
            if (requestQueue != null) {
                requestQueue.add(request);
            }

            try {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                // This is a one-shot task: after 15 s it runs registerPushToken, which stops the
                // same executor.
                executor.schedule(() -> registerPushToken(executor), 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (!adPending && !hasFails) {
            scheduleRefresh(1000);
        }

        // When any of these conditions blocks the ad, the else branch sets splashMayProceed so
        // checkReadyToProceed proceeds without waiting for it. A "Daily" launch always takes that
        // path.
        if (!BibleApplication.splashMayProceed &&
                !BibleApplication.appOpenAdLoading &&
                splashCount != 0 &&
                !hasFails &&
                !hasPmethu &&
                BibleApplication.adConsentGiven &&
                (!BibleApplication.lowRamDevice || hasMwatch) &&
                !launchAction.equals("Daily")) {

            // hasTitleFlag picks AppOpenAdManager after 500 ms; otherwise Pangle loads only when
            // its setup has both started and finished. If neither branch matches, no ad loads and
            // checkReadyToProceed's retry count releases the splash.
            if (BibleApplication.hasTitleFlag && !BibleApplication.lowRamLaunch) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> loadAppOpenAd(this), 500);
            } else if (!BibleApplication.hasTitleFlag &&
                    !BibleApplication.lowRamLaunch &&
                    BibleApplication.pangleInitStarted &&
                    BibleApplication.pangleInitialized) {

                PangleAppOpenAdManager.getInstance().setActivityRef(this);
                PangleAppOpenAdManager.getInstance().loadAd(baseContext);
            }

        } else {
            // Left false while an app-open ad is loading, so the splash keeps waiting for it.
            if (!BibleApplication.splashMayProceed && !BibleApplication.appOpenAdLoading) {
                BibleApplication.splashMayProceed = true;
            }
        }
    }

    /**
     * Polls on the main handler. With splashCount non-zero and neither ready flag nor
     * splashMayProceed set, the first post at 1 s misses (retry 1, next in max(1000, 2000) = 2 s),
     * then at 3 s (retry 2, next in 1 s), then at 4 s (retry 3 forces splashMayProceed, next in 1
     * s); at 5 s it proceeds if hasMwatch or databaseReady holds.
     */
    private void checkReadyToProceed() {
        refreshPending = false;

        if (hasFails) {
            BibleApplication.splashMayProceed = true;
        }

        if ((hasMwatch || BibleApplication.databaseReady) && BibleApplication.splashMayProceed) {

            copyDatabaseIfNeeded();

            if (preferences != null) {
                // The daily verse update starts when "bnvkyCpvgi" is empty or "qhezekCaesar" is
                // not empty.
                if (preferences.getString("bnvkyCpvgi", "").isEmpty() ||
                        !preferences.getString("qhezekCaesar", "").isEmpty()) {
                    settingsHelper.startDailyVerseUpdate(baseContext, preferences);
                }
            }

            // Only the path without hasFails or hasPmethu may show the app-open ad.
            if (!hasFails && !hasPmethu) {
                continueAfterLaunch();
            } else {
                openNextScreen();
            }

        } else {

            // With splashCount 0 there is no retry counting, and the next check no longer waits on
            // splashMayProceed.
            if (splashCount == 0) {
                BibleApplication.splashMayProceed = true;
            } else {
                retryCount++;
                // From the third miss on, splashMayProceed is forced true, so the next check proceeds as
                // soon as hasMwatch or databaseReady holds.
                if (retryCount > 2) {
                    BibleApplication.splashMayProceed = true;
                }
            }

            if (!isFinishing() && !isDestroyed()) {
                // The delay falls by 1 s per miss but never goes below 1 s: retry 1 gives 2000 ms,
                // retry 2 and later give 1000 ms.
                int delay = Math.max(1000, 3000 - (retryCount * 1000));
                scheduleRefresh(delay);
            }
        }
    }

    // =====================================================================
    // LIFECYCLE
    // =====================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the update flow's result is handled; on RESULT_OK adPending stays true and no
        // readiness check is posted here.
        if (requestCode == REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                adPending = false;

                if (!isFinishing() && !isDestroyed()) {
                    scheduleRefresh(1000);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen is called before super.onCreate and before any content is set, as
        // the SplashScreen library expects.
        SplashScreen splash = SplashScreen.installSplashScreen(this);

        // Window and system bars setup
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView()
        );

        windowInsetsController.setAppearanceLightStatusBars(false);
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());

        // Window features have to be requested before content is added, so this precedes
        // super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());

        // The supplier reads keepSplashOnScreen; openNextScreen and onUpdateInfoReady are the places
        // that set it to false.
        splash.setKeepOnScreenCondition(keepSplashOnScreen::get);


        BibleApplication.versionSelected = false;
        BibleApplication.launcherStopped = 0;

        // Launch counter, incremented on every onCreate.
        int timesApp = preferences.getInt("timesApp", 0);
        preferences.edit().putInt("timesApp", ++timesApp).apply();


        // When no "splash" preference is stored, the splashDefault string resource supplies the
        // value, or 1 if it does not parse.
        splashCount = preferences.getInt("splash", adConsentStore.parseIntOrDefault(getString(StringResIds.splashDefault), 1));

        hasFails = preferences.getBoolean("ishephiFails", false);
        hasPmethu = preferences.getBoolean("pmethuBelsha", false);
        hasMwatch = preferences.getBoolean("mwatchCmfb", false);

        Bundle extras = getIntent().getExtras();
        // The "oeirsDny" extra marks a launch without ads, "Action" is stored under "brukShaara",
        // and "znarroZurisha" sets launchAction.
        if (extras != null) {
            BibleApplication.launchedWithoutAds = extras.getBoolean("oeirsDny", false);
            String action = extras.getString("Action", "");
            preferences.edit().putString("brukShaara", action).apply();
            launchAction = extras.getString("znarroZurisha", "");
        }

        // On a low-RAM device with no mwatch flag, splashMayProceed is forced true so the checks do not
        // wait for it.
        BibleApplication.lowRamLaunch = !hasMwatch && BibleApplication.lowRamDevice;

        // Launches without ads skip the ad wait in the same way as low-RAM launches.
        if (BibleApplication.lowRamLaunch || BibleApplication.launchedWithoutAds) {
            BibleApplication.splashMayProceed = true;
        }
        if (analytics != null) {
            analytics.trackScreen(this, "judohkTimothe");
        }

        // initResources runs on a background thread, so hasPlayServices may be unset for a moment
        // after onCreate.
        new Thread(this::initResources).start();

        // When neither flag is set, PhiliHouses opens instead. onResume later calls initAds once
        // databaseReady turns true.
        if (!hasMwatch && !BibleApplication.databaseReady) {
            adConsentStore.startActivitySafely(this, new Intent(this, PhiliHouses.class));
        } else {
            initAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel any callback still pending on the handler, so it does not leak memory.
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }

        if (requestQueue != null) {
            // Cancels any config request still queued or in flight, matching the tag set in
            // buildConfigRequest.
            requestQueue.cancelAll(ShadowProlo.class);
        }
        appUtils.setExitingApp(false, this);
        // unregisterListener is called only after registerListener ran in onUpdateInfoReady, which
        // updateListenerRegistered tracks.
        if (updateManager != null && updateListenerRegistered) {
            try {
                updateManager.unregisterListener(this);
                updateListenerRegistered = false;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Releases both ad managers even if openNextScreen already did so.
        AppOpenAdManager.getInstance().releaseAd();
        PangleAppOpenAdManager.getInstance().release();
        adFinishedListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending check removed here is posted again by onResume.
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check that onPause or onStop removed is posted again (one still posted is replaced);
        // while an update flow is pending, onActivityResult posts it instead.
        if (handler != null && refreshRunnable != null && refreshPending && !adPending) {
            handler.removeCallbacks(refreshRunnable);
            scheduleRefresh(1000);
        }
        if (!adsStarted && BibleApplication.databaseReady) {
            // Once databaseReady turns true, hasMwatch is set too, so checkReadyToProceed's
            // readiness condition holds and the ad load is not blocked on low-RAM devices.
            hasMwatch = true;
            initAds();
        }
        // launcherStopped is 1 only after onStop, so this runs when the activity comes back from
        // the background, not on first start.
        if (BibleApplication.launcherStopped == 1 && !adPending && BibleApplication.databaseReady && !BibleApplication.importRunning) {
            appUtils.onReturnToApp(this, "judohkTimothe");
        }

        if (appUtils.isExitingApp(this)) {
            adConsentStore.finishActivity(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The referrer connection is started on a new thread on every start.
        new Thread(this::startReferrerConnection).start();

        if (appUtils.isExitingApp(this)) {
            adConsentStore.finishActivity(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the stop for onResume; initAds resets it to 0.
        BibleApplication.launcherStopped = 1;
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

}
