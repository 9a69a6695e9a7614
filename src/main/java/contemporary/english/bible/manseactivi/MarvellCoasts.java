/*
 * A Firebase messaging service that registers the device's push token with the backend and shows
 * incoming notifications. A token arrives either through onNewToken or through the getToken call
 * in fetchAndRegisterToken, and both paths end in registerToken. registerToken saves the token
 * with the app version code and hands it to BackendRegistry. The static registering flag lets one
 * registration run at a time: it is set before the send and cleared by either callback. Each
 * incoming message is turned into a NotificationHelper call on its own thread.
 */
package contemporary.english.bible.manseactivi;

import app.ads.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import contemporary.english.bible.BibleApplication;

import app.notify.NotificationHelper;
import de.RegistrationCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.ads2.AdConsentStore;
import app.ads2.Analytics;

public class MarvellCoasts extends FirebaseMessagingService
{
    /**
     * True from the start of a registration until its callback clears it. A token that arrives in
     * the meantime is dropped, not queued.
     */
    private static volatile boolean registering = false;

    static void setRegistering(boolean val) {
        registering = val;
    }

    static void register(Context context, String token) {
        registerToken(context, token);
    }

    private static void registerToken(Context context, String token) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;

        if (registering) return; // Prevent overlapping calls

        registering = true;

        AdConsentStore storeInstance = AdConsentStore.INSTANCE;

        // The token and version code are saved only when preferences exist, but the backend
        // registration goes ahead either way.
        SharedPreferences prefs = storeInstance.getPreferences(context);
        int appVersion = AppUtils.INSTANCE.getVersionCode(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("registration_id", token);
            editor.putInt("appVersion", appVersion);
            editor.apply();
        }

        // Register on backend
        BackendRegistry.INSTANCE.register(token, new RegistrationCallback() {
            @Override
            public void onError(String result) {
                // Both outcomes log the same event name, cancel any pending tagged requests, and
                // clear the flag so the next token can register.
                Analytics.INSTANCE.logEvent("Register FCM", "Fail", result);

                BackendRegistry.INSTANCE.cancelRequests();

                setRegistering(false);
            }

            @Override
            public void onSuccess(String result) {
                Analytics.INSTANCE.logEvent("Register FCM", "Ok", "Fine");

                BackendRegistry.INSTANCE.cancelRequests();

                setRegistering(false);
            }
        });
    }

    public static void fetchAndRegisterToken(Context context) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;

        // Turns automatic token generation on before asking for the current token.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // context is reassigned above, so this unchanging copy is what the anonymous listener can
        // capture.
        Context appContext = context;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // On failure only an analytics event is logged, and no registration is attempted.
                if (!task.isSuccessful()) {
                    String excep;

                    if (task.getException() != null) excep = task.getException().toString();
                    else excep = "Unknown";

                    Analytics.INSTANCE.logEvent("Register FCM", "Fail", excep);

                    return;
                }

                // Get new FCM registration token
                String token = (String) task.getResult();

                // Goes through register, so the overlap check in registerToken still applies.
                if (token != null) register(appContext, token);
            }
        });
    }

    private void showNotification(RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String icon;
            String clickAction;
            String body;
            String title;
            String color;

            if (remoteMessage.getNotification().getTitle() != null) title =remoteMessage.getNotification().getTitle();
            else title = "";

            if (remoteMessage.getNotification().getBody() != null) body = remoteMessage.getNotification().getBody();
            else body = "";

            if (remoteMessage.getNotification().getIcon() != null) icon = String.valueOf(remoteMessage.getNotification().getIcon());
            else icon = "";

            if (remoteMessage.getNotification().getClickAction() != null) clickAction = remoteMessage.getNotification().getClickAction();
            else clickAction = "";

            if (remoteMessage.getNotification().getColor() != null) color = String.valueOf(remoteMessage.getNotification().getColor());
            else color = "";

            NotificationHelper.INSTANCE.show(MarvellCoasts.this, title, body, icon, clickAction, color);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Returns at once, and the notification is built on a new thread.
        new Thread(() -> showNotification(remoteMessage)).start();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // A refreshed token is registered directly, without the getToken call that
        // fetchAndRegisterToken makes.
        registerToken(MarvellCoasts.this, token);
    }
}
