/*
 * Sends a device registration for a push token to the backend as one JSON POST. register creates a
 * RegistrationTask, and its constructor runs sendRegistration on a new thread. That method gathers
 * preference values and device details from AppUtils, builds the request with buildRequest, and
 * adds it to the application's Volley queue. Requests are tagged with BackendRegistry.class so
 * cancelRequests can drop any still pending from the stored queue. The caller learns the outcome
 * only through the RegistrationCallback: onSuccess with the response text, or onError with a
 * message.
 */
package contemporary.english.bible.manseactivi;

import app.ads.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import app.StringResIds;

import app.ads2.AdConsentStore;

import de.RegistrationCallback;

public enum BackendRegistry
{
    INSTANCE;

    /**
     * Null until the first send. Each send then replaces it with BibleApplication.getRequestQueue().
     */
    private static RequestQueue requestQueue;

    static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    static void setRequestQueue(RequestQueue queue) {requestQueue = queue;}

    /**
     * Returns at once. The listener is called later from the send or its response, never from this
     * call.
     */
    void register(String gcmRegID,RegistrationCallback listener) {
        new RegistrationTask(gcmRegID,listener);
    }

    /**
     * Cancels only requests tagged with BackendRegistry.class, and does nothing before the first
     * send has stored a queue.
     */
    public void cancelRequests() {
        if (getRequestQueue() != null) getRequestQueue().cancelAll(BackendRegistry.class);
    }

    private static class RegistrationTask {
        /**
         * Records the HTTP status of the last response this task parsed.
         */
        int statusCode;

        /**
         * Each task starts its own thread.
         */
        RegistrationTask(String gcmRegId,RegistrationCallback listener) {
            new Thread(() -> sendRegistration(gcmRegId, listener)).start();
        }

        private JsonObjectRequest buildRequest(RegistrationCallback listener, String URL, JSONObject payload) {
            // The caller's URL already ends in "push/", so a base of B gives B + "push/api-user/".
            String finalUrl = URL + "api-user/";

            JsonObjectRequest backendRequest = new JsonObjectRequest(Request.Method.POST, finalUrl, payload,
                    new Response.Listener<JSONObject>() {
                        public void handleResponse(JSONObject response) {
                            // Because parseNetworkResponse turns an empty body into an empty
                            // object, an empty reply reaches onSuccess as "{}".
                            if (response != null) listener.onSuccess(response.toString());
                            else listener.onSuccess("Volley Ok");
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Volley errors are passed on as text and also recorded.
                    listener.onError(volleyError.toString());
                    FirebaseCrashlytics.getInstance().recordException(volleyError);
                }
            }) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    statusCode = response.statusCode;

                    // An empty body would fail JSON parsing. Returning an empty object makes an
                    // empty successful reply count as success.
                    if ((response.data == null) || (response.data.length == 0))
                        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                    else return super.parseNetworkResponse(response);
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map getHeaders() {
                    Map headers = new HashMap();
                    headers.put("Content-Type","application/json; charset=utf-8");
                    return headers;
                }
            };

            // In Volley this means a 20 s timeout and up to 2 retries. A multiplier of 1.0 doubles
            // the timeout each time, giving attempts of 20, 40 and 80 s.
            backendRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
            backendRequest.setTag(BackendRegistry.class);
            // Registration responses are never cached, so each send reaches the server.
            backendRequest.setShouldCache(false);

            return backendRequest;
        }

        private void sendRegistration(String gcmRegID, RegistrationCallback listener) {
            AppUtils appUtils = AppUtils.INSTANCE;
            Context ctx = BibleApplication.getAppContext();

            // With no application context nothing is sent and the listener hears the error.
            if (ctx == null) listener.onError("No application context");
            if (ctx != null) {
                String purchases;
                String referer;
                int ads;
                String url;

                // Consent is loaded before any preference is read or the payload is built.
                AdConsentStore.INSTANCE.loadConsent(ctx);

                // Missing values default to empty purchases, 0 ads and "*" referer.
                SharedPreferences prefs = ctx.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);

                if (prefs != null) {
                    purchases = prefs.getString("purchaseInfo","");
                    ads = prefs.getInt("removeAds",0);
                    referer = prefs.getString("installReferer","*");
                }
                else {
                    purchases = "";
                    ads = 0;
                    referer = "*";
                }

                // buildRequest appends "api-user/" to this.
                url = ctx.getResources().getString(StringResIds.apiBase) + "push/";

                JSONObject data = new JSONObject();

                try {
                    // Every field comes from the token, preferences, the locale or AppUtils. A
                    // JSONException from any put skips the send and goes to the catch below.
                    data.put("gcm_regid", gcmRegID);
                    data.put("name", appUtils.getDeviceName());
                    data.put("package", ctx.getPackageName());
                    data.put("version", appUtils.getOsVersion());
                    data.put("language", Locale.getDefault().toString());
                    data.put("country", appUtils.getUserCountry(ctx));
                    data.put("ver_code", appUtils.getBuildNumber(ctx));
                    data.put("ver_name", appUtils.getAppLabel(ctx));
                    data.put("source", appUtils.getInstallerPackage(ctx));
                    data.put("billing", purchases);

                    // Five flags from getSocialAppFlag, with codes 1 to 5, are stored under fb,
                    // tw, ig, wa and ch.
                    data.put("fb", appUtils.getSocialAppFlag(1,ctx));
                    data.put("tw", appUtils.getSocialAppFlag(2,ctx));
                    data.put("ig", appUtils.getSocialAppFlag(3,ctx));
                    data.put("wa", appUtils.getSocialAppFlag(4,ctx));
                    data.put("ch", appUtils.getSocialAppFlag(5,ctx));

                    data.put("ads",ads);
                    data.put("uid",appUtils.getInstallId(ctx));
                    data.put("ref", referer);
                    // Booleans are sent as 1 or 0, not as JSON true or false.
                    data.put("debug", (appUtils.isDebuggable(ctx) ? 1 : 0));
                    data.put("emulator", (appUtils.isEmulator(ctx) ? 1 : 0));

                    JsonObjectRequest backendRequest = buildRequest(listener, url, data);

                    // The stored queue is replaced on every send, so cancelRequests always acts on
                    // the most recent one.
                    BackendRegistry.setRequestQueue(BibleApplication.getRequestQueue());

                    // If the queue is still null, the request is dropped and the listener hears
                    // the error, so a later registration can run.
                    if (BackendRegistry.getRequestQueue() != null) getRequestQueue().add(backendRequest);
                    else listener.onError("No request queue");
                }
                catch (Exception e) {
                    // Any failure while building or queuing is reported to the listener and
                    // recorded, and nothing is sent.
                    listener.onError(e.toString());

                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }
}
