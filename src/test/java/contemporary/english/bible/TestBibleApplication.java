package contemporary.english.bible;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Robolectric uses this in place of BibleApplication in every test and in the start command (its
 * Test-prefixed name), and it does the host's part that Robolectric leaves out:
 * - On a device an exception that no code catches on any thread ends the process, after "FATAL EXCEPTION"
 *   and its stack trace in the log (and after Crashlytics has recorded it): here it ends the test JVM.
 * - On a device Android creates the manifest's content providers before Application.onCreate, highest
 *   initOrder first: Firebase's init provider makes the default FirebaseApp (Crashlytics with its crash
 *   handler, Analytics, Messaging, Sessions), and AdManager's start-up relies on Facebook's having run.
 * - On a device, binding one of the app's own services creates it in the app's process and hands the
 *   binder from its onBind to the connection; Robolectric hands a null binder (Firebase Sessions binds its
 *   SessionLifecycleService this way and would crash on it).
 * - A device grants the install-time permissions the manifest declares (INTERNET, ACCESS_NETWORK_STATE) and
 *   reports its memory (here a phone's 4 GiB; a test that wants a low-RAM device sets that itself); Robolectric
 *   grants none and reports 0 bytes.
 */
public class TestBibleApplication extends BibleApplication {
    static final List<String> INIT_PROVIDERS = Arrays.asList(
            "com.google.firebase.provider.FirebaseInitProvider", "com.facebook.internal.FacebookInitProvider");

    private final Map<String, Service> runningServices = new HashMap<>();

    // The test's "process" lives from onCreate to Robolectric's onTerminate at the test's end; a background task
    // of an earlier test that fails after that (its package already reset) would have died with its process.
    private static volatile boolean running;

    @Override
    public void onCreate() {
        running = true;
        // Android's runtime logs a crash and ends the process; Crashlytics' handler hands each crash on to this.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println((running ? "FATAL EXCEPTION: " : "After its test ended: ") + thread.getName());
                e.printStackTrace();
                if (running) System.exit(10);
            });
        }
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        Shadows.shadowOf(getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo provider) -> provider.initOrder).reversed());
            for (ProviderInfo provider : providers) {
                if (!INIT_PROVIDERS.contains(provider.name)) continue;
                Class.forName(provider.name).asSubclass(ContentProvider.class).getConstructor().newInstance().attachInfo(this, provider);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        running = false;
        super.onTerminate();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        try {
            if (component == null || !getPackageName().equals(component.getPackageName())) throw new PackageManager.NameNotFoundException();
            getPackageManager().getServiceInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return super.bindService(intent, connection, flags);
        }
        // As on a device, the service is created and connected on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            Service service = runningServices.get(component.getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                runningServices.put(component.getClassName(), service);
            }
            connection.onServiceConnected(component, service.onBind(intent));
        });
        return true;
    }
}
