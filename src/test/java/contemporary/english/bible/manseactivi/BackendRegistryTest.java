/*
 * Checks that a push-token registration reaches a local development server as a JSON body that
 * carries the token, the package name, the stored purchase and ad flags, the install id and a "*"
 * ref. The test seeds the preferences first and starts the server on the port the app's base
 * address uses. It then calls the registration and polls until the request is recorded, and only
 * after stopping the server does it check the body's fields.
 */
package contemporary.english.bible.manseactivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.ads.AppUtils;
import app.ads2.AdConsentStore;

import devserver.LocalServer;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push token is registered by a JSON POST to apiBase + "push/api-user/" with the fields BackendRegistry builds. */
@RunWith(RobolectricTestRunner.class)
public class BackendRegistryTest {
    @Test
    public void registrationPostReachesTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the registration below already reads "subs:t1" and 1;
        // they come back as the "billing" and "ads" fields checked at the end.
        AdConsentStore.INSTANCE.getPreferences(app).edit().putString("purchaseInfo", "subs:t1").putInt("removeAds", 1).commit();
        System.setProperty("devserver.port", "8790"); // the port of the app's apiBase string
        LocalServer server = LocalServer.start(new File("server"));
        Map<String, String> request;
        try {
            MarvellCoasts.register(app, "token-1"); // the FCM token's way in
            // At most 200 rounds of 50 ms, about 10 s, each idling the main looper so that work
            // posted there can run; the loop ends as soon as a request to that path is recorded.
            for (int i = 0; i < 200 && server.lastRequest("push/api-user/") == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            request = server.lastRequest("push/api-user/");
        } finally {
            // The server is stopped and the port property cleared even if the wait throws, so
            // later tests in the same JVM start without them.
            server.stop();
            System.clearProperty("devserver.port");
        }
        // null here means no request arrived within the wait.
        assertNotNull(request);
        JSONObject sent = new JSONObject(request.get("body"));
        assertEquals("token-1", sent.getString("gcm_regid"));
        assertEquals(app.getPackageName(), sent.getString("package"));
        assertEquals("subs:t1", sent.getString("billing"));
        assertEquals(1, sent.getInt("ads"));
        assertEquals(AppUtils.INSTANCE.getInstallId(app), sent.getString("uid"));
        assertEquals("*", sent.getString("ref"));
    }
}
