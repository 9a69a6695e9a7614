/*
 * Fetches the list of bibles from the app's server and caches it in shared preferences with a
 * 12-hour validity time. doInBackground only builds a Volley POST and queues it, so onPostExecute
 * runs once the request is queued, not once the reply is in. The reply is handled later by the
 * listener, which uses the prefs field set during loadBibles. The request sends a hashed package
 * name as a form parameter and the stored credentials as a Basic Authorization header.
 */
package app.ads2;

import app.StringResIds;
import app.ads.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BibleListLoader extends BackgroundTask {
    private final AdConsentStore credentials = AdConsentStore.INSTANCE;
    /**
     * Set in loadBibles and read later by the response listener, which runs after doInBackground
     * has returned.
     */
    private SharedPreferences prefs;
    private final Analytics logger = Analytics.INSTANCE;
    private final AppUtils connectivity = AppUtils.INSTANCE;
    @Override
    protected Object doInBackground(Object input) {
            // The input argument is ignored; the application context is used instead.
            loadBibles(BibleApplication.getAppContext());
        return null;
    }
    @Override
    protected void onPostExecute(Object output) {
        shutdown();
    }
    private void loadBibles(Context context) {
        if (context != null) {
            prefs = AdConsentStore.INSTANCE.getPreferences(context);
            // Read once here and captured by getHeaders, so the header carries the value from the
            // moment the request was built.
            String data = credentials.getCredentials();

            // With no network nothing is requested, and the stored list and validity time stay as
            // they were.
            if (connectivity.isNetworkAvailable(context)) {
                String url = context.getResources().getString(StringResIds.apiBaseUrl) + "F/bibles.json";
                Request bibleListRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // jsonString is null when parsing fails, and putString with null
                                // would remove the stored key, so nothing is stored or renewed then.
                                String jsonString = extractBibles(response);
                                if (jsonString == null) return;
                                // Valid for the next 12 hours
                                BibleApplication.bibleListValidUntil = (new Date().getTime() + 12 * 60 * 60 * 1000);

                                if (prefs != null) {
                                    prefs.edit().putString("idqxCattl", jsonString).apply();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only recorded; the stored list and its validity time are left
                        // unchanged.
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                })
                {
                    @Override
                    protected Map getParams() {
                        // The "from" parameter is the MD5 of the package name, in URL-safe
                        // Base64; on a null hash or an encoding failure the request is sent
                        // without it.
                        String md5 = HashUtils.md5(context.getPackageName());

                        Map params = new HashMap();
                        if (md5 != null) {
                            try {
                                byte[] md5Bytes = md5.getBytes(StandardCharsets.UTF_8);
                                // Encodes the UTF-8 bytes of the string that md5 returns; URL_SAFE
                                // swaps + and / for - and _, and NO_WRAP keeps the value on one
                                // line.
                                params.put("from", Base64.encodeToString(md5Bytes, Base64.URL_SAFE | Base64.NO_WRAP));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                        }
                        return params;
                    }
                    @Override
                    public Map getHeaders() {
                        Map params = new HashMap();
                        // Volley calls this when sending the request, so the header uses the
                        // credentials string captured in loadBibles.
                        params.put("Authorization", "Basic " + data);
                        return params;
                    }
                };
                // 20 s first timeout, up to 2 retries, and a multiplier of 1 that doubles the
                // timeout each retry: 20 s, then 40 s, then 80 s.
                bibleListRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
                // The class tag lets the queue cancel this request through cancelAll with the same
                // tag.
                bibleListRequest.setTag(BibleListLoader.class);
                // Without caching, every load asks the server again instead of reusing an earlier
                // reply.
                bibleListRequest.setShouldCache(false);

                RequestQueue queue = BibleApplication.getRequestQueue();

                // With no queue the request is simply not sent.
                if(queue != null)
                    queue.add(bibleListRequest);
            }
        }
    }
    /**
     * Returns the text of the "bibles" value, so a reply like {"bibles":[...]} yields "[...]"; it
     * returns null when the reply is not a JSON object, is empty, or has no "bibles" key.
     */
    private String extractBibles(String response) {
        String jsonString = null;
        try {
            JSONObject json = new JSONObject(response);

            if (json.length() != 0) {
                try {
                    jsonString = json.get("bibles").toString();
                } catch (JSONException e) {
                    logger.logEvent("Save biblie", "Parse json biblie", "Error: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (JSONException e) {
            logger.logEvent("Save bibles", "Parse json bibles", "Error: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return jsonString;
    }
}
