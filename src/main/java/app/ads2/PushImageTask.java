/*
 * Downloads push images in two steps on Volley's shared queue. The background step posts for a
 * list of image names. The response is parsed on a new thread by findNewImages, which drops names
 * already bundled or saved under the package-based prefix. queueImageRequests then fetches a
 * limited number of the rest. writeBitmap stores each decoded bitmap as JPEG in app-private
 * storage unless a file of that name already exists.
 */
package app.ads2;

import app.StringResIds;
import app.ads.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.database.RealmManager;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a server list of push image names, then downloads and stores up to maxImageCount images
 * that are not already on the device. Nothing is sent when the network is unavailable or the
 * shared queue from BibleApplication.getRequestQueue() is null.
 */
public class PushImageTask extends BackgroundTask {
    private final Context appContext;
    /**
     * Static, so every task instance shares it; it is read again from BibleApplication before each
     * use.
     */
    private static RequestQueue requestQueue;
    private final int maxImageCount;
    private final AdConsentStore fileHelper = AdConsentStore.INSTANCE;
    private final Analytics logger = Analytics.INSTANCE;
    private final AppUtils appUtils = AppUtils.INSTANCE;

    public PushImageTask(Context context, boolean isTablet) {
        super();
        this.appContext = context;
        // Tablets fetch one image per list, phones two.
        maxImageCount = isTablet ? 1 : 2;
    }

    private void queueImageRequests(Context context, ArrayList<String> imageNames) {
        if (context == null) return;
        if (!appUtils.isNetworkAvailable(context)) return;

        requestQueue = BibleApplication.getRequestQueue();

        int imageCount = 0;

        // With maxImageCount 2 and names ["", "img_3", "img_5", "img_9"], the empty name is
        // skipped without counting, img_3 and img_5 are requested, and the loop stops at img_9.
        for (String imageName : imageNames) {
            if (imageName == null || imageName.isEmpty()) {
                continue;
            }
            if (imageCount >= maxImageCount) {
                break;
            }

            String url = context.getResources().getString(StringResIds.baseUrl) + "push/img/" + imageName + ".jpg";

            ImageRequest request = createImageRequest(context, url);
            if (request != null) {
                request.setTag(PushImageTask.class);
                if (requestQueue != null) requestQueue.add(request);
            }

            // Counted even when no request was built or the queue is null, so those names still
            // use up a slot.
            imageCount++;
        }
    }

    private void requestImageList(Context context) {
        if (context == null) return;
        if (!appUtils.isNetworkAvailable(context)) return;

        String url = context.getResources().getString(StringResIds.baseUrl) + "push/img/";

        StringRequest imageListRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        startProcessing((String) response);
                    }

                    // Parsing and file listing move to a new thread, off the thread that delivers
                    // Volley responses.
                    public void startProcessing(String str) {
                        // execute this part as another thread
                        new Thread(() -> processImageList(context, str)).start();
                    }

                    private void processImageList(Context context, String responseString) {
                        try {
                            // Re-reads the text as UTF-8: each character is percent-encoded as its
                            // ISO-8859-1 byte and the bytes are decoded as UTF-8, which restores
                            // multi-byte characters in a body that was read one byte per
                            // character.
                            ArrayList<String> imageList = findNewImages(context, URLDecoder.decode(URLEncoder.encode(responseString, "iso8859-1"), "UTF-8"));
                            queueImageRequests(context, imageList);
                        } catch (UnsupportedEncodingException e) {
                            logger.logEvent("Save img", "Find img", "Error: " + e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                }
        ) {
            // Sent as the POST form body: a value from RealmManager under "request" and the
            // package name under "from".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("request", RealmManager.INSTANCE.getEncryptionKey());
                params.put("from", context.getPackageName()); //package pass as parameter
                return params;
            }
        };

        // Set the retry policy
        int socketTimeout = 20000; // 20 seconds
        int maxRetries = 2; // number of retries
        float backoffMultiplier = 1;
        // With a multiplier of 1, Volley doubles the timeout on each retry, so the three attempts
        // allow 20, 40 and 80 seconds.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, backoffMultiplier);
        imageListRequest.setRetryPolicy(policy);

        // The image requests get the same tag, so all requests of this task share one tag.
        imageListRequest.setTag(PushImageTask.class);

        // Disable cache
        imageListRequest.setShouldCache(false);

        // Add the request to Volley's queue.
        requestQueue = BibleApplication.getRequestQueue();
        if (requestQueue != null) requestQueue.add(imageListRequest);
    }

    private void writeBitmap(Context context, Bitmap bitmap, String fileName) {
        if (context == null) return;

        if (fileName.isEmpty()) {
            fileName = "img_" + fileHelper.randomInt(1000, 5000) + ".nomedia";
        }
        // A URL ending in img_7.jpg gives img_7.jpg here, which becomes img_7.nomedia and then
        // contemporary_english_bible_img_7.nomedia; replace changes every "jpg" in the name, not
        // only the extension.
        fileName = fileName.replace("jpg", "nomedia");
        fileName = "contemporary_english_bible_" + fileName;

        // check if file was already downloaded
        if (appUtils.fileExists(context, fileName)) return;
        // Besides the exact name, a bundled drawable of that name or a saved copy with an extra
        // .jpg or .nomedia suffix also counts as already present.
        if (fileHelper.isBundledDrawable(context, fileName) || appUtils.fileExists(context, fileName + ".jpg") || appUtils.fileExists(context, fileName + ".nomedia")) {
            return;
        }

        OutputStream fos;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (fos != null) {
                //write the bitmap in the file
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.logEvent("Save img", "Save img", "Error: " + e);
        }
    }

    private ImageRequest createImageRequest(Context context, String url) {
        if (context == null) return null;

        int horizontalSize;
        int verticalSize;

        // When lowRamDevice is set, the decoded size is capped at 540×540, otherwise at 1080×1080.
        // RGB_565 takes 2 bytes per pixel, so a full 1080×1080 bitmap needs about 2.3 MB.
        if (BibleApplication.lowRamDevice) {
            horizontalSize = 540;
            verticalSize = 540;
        } else {
            horizontalSize = 1080;
            verticalSize = 1080;
        }

        return new ImageRequest(url, new Response.Listener() {
            @Override
            public void onResponse(Object imgBitmap) {
                onBitmapLoaded((Bitmap) imgBitmap);
            }

            public void onBitmapLoaded(Bitmap bitmap) {
                // save the image under the last path segment of its URL
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                writeBitmap(context, bitmap, fileName);
            }
        }, horizontalSize, verticalSize, null, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("request", RealmManager.INSTANCE.getEncryptionKey());
                params.put("from", context.getPackageName());
                return params;
            }
        };
    }

    @Override
    protected Object doInBackground(Object param) {
        // Returns null as soon as the list request is queued; the download and saving happen later
        // in Volley callbacks, not in this background step.
        return startImageRequest((Void) param);
    }

    protected Void startImageRequest(Void param) {
        requestImageList(appContext);
        return null;
    }

    protected void onRequestFinished(Void result) {
        shutdown();
    }

    @Override
    protected void onPostExecute(Object result) {
        onRequestFinished((Void) result);
    }

    /**
     * Returns the names to request, each being "img_" plus one comma-separated item from the "img"
     * field of the JSON response; an unparsable response, an empty object or a missing field gives
     * an empty list.
     */
    public ArrayList<String> findNewImages(Context context, String responseString) {
        ArrayList<String> imageList = new ArrayList<String>();
        // list() can return null. In that case only isBundledDrawable filters the names.
        String[] fileNames = context.getFilesDir().list();
        Set<String> existingFiles = new HashSet<String>();
        if (fileNames != null) {
            Collections.addAll(existingFiles, fileNames);
        }

        String imgString = null;

        try {
            JSONObject jObject = new JSONObject(responseString);

            if (jObject.length() != 0) {
                try {
                    // String.valueOf accepts any JSON value, so a numeric field also works;
                    // JSONObject.get throws when the key is absent.
                    imgString = String.valueOf(jObject.get("img"));
                } catch (JSONException e) {
                    logger.logEvent("Save img", "Parse json img", "Error: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (JSONException e) {
            logger.logEvent("Save img", "Parse json img", "Error: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (imgString != null && !imgString.isEmpty()) {
            // Items are not trimmed, so a space after a comma stays part of the name.
            String[] imgArray = imgString.split(",");
            // For package a.b.c and item 7, the stored name checked is a_b_c_img_7 and the name
            // returned is img_7.
            String imgPrefix = context.getPackageName().replace(".", "_") + "_img_";

            for (String item : imgArray) {
                String storedName = imgPrefix + item;
                String requestName = "img_" + item;

                // Check if file was already downloaded
                if (fileHelper.isBundledDrawable(context, storedName) || existingFiles.contains(storedName + ".jpg") || existingFiles.contains(storedName + ".nomedia")) {
                    continue;
                }

                imageList.add(requestName);
            }
        }

        return imageList;
    }
}
