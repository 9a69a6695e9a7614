package contemporary.english.bible;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * Robolectric uses this in place of BibleApplication in every test (its Test-prefixed name). On a device
 * Android creates the manifest's content providers before Application.onCreate, and AdManager's start-up
 * relies on Facebook's init provider having run; Robolectric creates none, so this one is created here.
 */
public class TestBibleApplication extends BibleApplication {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                if (!provider.name.equals("com.facebook.internal.FacebookInitProvider")) continue;
                Class.forName(provider.name).asSubclass(ContentProvider.class).getConstructor().newInstance().attachInfo(this, provider);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
