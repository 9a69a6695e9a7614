/*
 * Builds and caches the encrypted Realm configurations for the app's stores and sets them on
 * BibleApplication. initRealms reads the chosen version names from preferences and recovers a key
 * through AdConsentStore. It passes that key to openRealm for the default, user and daily stores,
 * and for the extras and settings stores only when their files are found. openRealm keeps one
 * configuration per version name in a static map, so a name built once is returned again later
 * whatever key is passed. selectVersion saves a new version name and reruns initRealms,
 * isRealmUsable and hasRecords check a store's file and contents, and deleteRealm removes its
 * files.
 */
package contemporary.english.bible.database;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import reminder.ReminderScheduler;

import models.DailyVerse;
import models.ExtraEntry;
import models.Bookmark;
import models.Highlight;
import models.UserVerse;
import models.VerseRow;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmSchema;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmModule;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.StringResIds;

import app.ads2.AdConsentStore;
import app.ads2.VerseStore;

public enum RealmManager
{
    INSTANCE;

    /**
     * Paths that once passed every file check in isRealmUsable. Later calls for them return true
     * at once without touching the disk, even if the file has changed since.
     */
    private final Set validPaths = new HashSet<>();

    /**
     * Maps the version name given to openRealm to the configuration built for it. Nothing in this
     * enum removes entries, so a name keeps its first configuration for the life of the process.
     */
    private static final Map realmCache = new ConcurrentHashMap<>();

    /* --------------------------------------------------------------------- */
    /*  Pure Helper Methods (no Realm access)                                */
    /* --------------------------------------------------------------------- */
    public boolean isRealmUsable(RealmConfiguration config, boolean createIfMissing) {
        String path = config.getPath();

        if (validPaths.contains(path)) return true;

        // The checks run in order. A lock file without a data file gives false. A missing data
        // file gives true only when createIfMissing is false. A file under 512 bytes gives false.
        // Only a file that passes all of these is remembered in validPaths, so a true result for a
        // missing file is not cached.
        File file = new File(config.getPath());
        File lock = new File(config.getPath() + ".lock");
        if (lock.exists() && !file.exists()) return false;
        if (!file.exists()) return !createIfMissing;
        if (file.length() < 512) return false;

        validPaths.add(path);
        return true;
    }

    /**
     * Returns false for null arguments, for a closed or missing realm, when the schema lacks the
     * class name, or on any exception, which is also recorded. Otherwise it counts the rows of the
     * matching model class.
     */
    public boolean hasRecords(String path, String index) {
        if (path == null || index == null) return false;

        Realm realm = null;
        try {
            realm = BibleApplication.getRealm(path);
            if (realm == null || realm.isClosed()) return false;

            // Verify that the class exists in this schema
            RealmSchema schema = realm.getSchema();
            if (schema == null || !schema.contains(index)) return false;

            // Check that the table is not empty
            return realm.where(modelClass(index)).count() > 0;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        finally {
            // Runs on the early false returns too, so the realm obtained above is closed on every
            // path.
            if (realm != null && !realm.isClosed()) realm.close();
        }
    }

    /**
     * The model class that a store's module lists under a schema class name: its @RealmClass
     * name, or else its simple name. Null when no module lists one.
     */
    private Class<? extends RealmObject> modelClass(String className) {
        // Modules are searched in the order Default, Extras, Daily, User, and the first match
        // wins. For example, "VerseRow" with no @RealmClass name matches VerseRow.class in
        // DefaultModule.
        for (Class<?> module : new Class<?>[]{DefaultModule.class, ExtrasModule.class, DailyModule.class, UserModule.class}) {
            for (Class<?> model : module.getAnnotation(RealmModule.class).classes()) {
                RealmClass named = model.getAnnotation(RealmClass.class);
                // An @RealmClass annotation with an empty name falls back to the simple class
                // name.
                String name = named != null && !named.name().isEmpty() ? named.name() : model.getSimpleName();
                if (name.equals(className)) return model.asSubclass(RealmObject.class);
            }
        }
        return null;
    }

    /**
     * A null context falls back to the application context. If both are null, nothing is opened.
     */
    public void initRealms(Context context) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;

        AdConsentStore storeInstance = AdConsentStore.INSTANCE;

        String pkg = context.getPackageName();

        String defaultRealmName = context.getString(StringResIds.defaultRealmName);
        SharedPreferences prefs = storeInstance.getPreferences(context);
        String extrasVersion;

        if (prefs != null) {
            // A saved "jdivinatBlemi" replaces the resource default, and "extras" defaults to that
            // result. With neither preference set, both names equal the resource value.
            defaultRealmName = prefs.getString("jdivinatBlemi", context.getString(StringResIds.defaultRealmName));
            extrasVersion = prefs.getString("extras", defaultRealmName);
        }
        else {
            extrasVersion = defaultRealmName;
        }

        String material;

        // The key material gives a derived key, which decrypts the fixed string from
        // getEncryptionKey. The result is the Base64 text that openRealm decodes and requires to
        // be 64 bytes.
        material = storeInstance.getKeyMaterial();
        byte[] derivedKey = storeInstance.deriveKey(material);
        String finalKey = storeInstance.decrypt(getEncryptionKey(), derivedKey);

        // Without a recovered key no store is opened, and every BibleApplication realm field keeps
        // its previous value.
        if (finalKey == null) {
            FirebaseCrashlytics.getInstance().log("Decryption key failed");
            return;
        }

        // Open all Realms
        BibleApplication.defaultRealm = openRealm(finalKey, context, defaultRealmName);
        // These fixed names pick UserModule and DailyModule in openRealm.
        BibleApplication.userRealm    = openRealm(finalKey, context, "user");
        BibleApplication.dailyRealm   = openRealm(finalKey, context, "daily");

        // Appending ".extras" sends the name to the ExtrasModule branch of openRealm. For example,
        // version "v1" gives the file name pkg + ".v1.extras.realm". When the file is absent only
        // the flag is cleared, and extrasRealm keeps whatever it held.
        if (storeInstance.hasFile(BibleApplication.getFilesDirPath(), pkg + "." + extrasVersion,"extras.realm")) {
            BibleApplication.extrasRealm = openRealm(finalKey, context,extrasVersion + ".extras");
            BibleApplication.extrasRealmEnabled = true;
        }
        else {
            BibleApplication.extrasRealmEnabled = false;
        }

        // The settings name matches the settings branch of openRealm, which uses DefaultModule. As
        // with extras, a missing file clears only the flag.
        if (storeInstance.hasFile(BibleApplication.getFilesDirPath(), pkg,context.getResources().getString(StringResIds.settingsRealmName) + ".realm")) {
            BibleApplication.settingsRealm = openRealm(finalKey, context,context.getResources().getString(StringResIds.settingsRealmName));
            BibleApplication.settingsRealmEnabled = true;
        }
        else {
            BibleApplication.settingsRealmEnabled = false;
        }
    }

    public void selectVersion(Context context,String extrasVersion) {

        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;

        // Set before any check below, so it stays true even when no preferences are available and
        // nothing is reopened.
        BibleApplication.versionSelected = true;

        AdConsentStore storeInstance = AdConsentStore.INSTANCE;

        SharedPreferences prefs = storeInstance.getPreferences(context);
        File metaFile = storeInstance.findFile(BibleApplication.getFilesDirPath(), context.getPackageName() + "." + extrasVersion, "txt");

        // The metadata is split on "|" and the second field is written to both audio preferences.
        // For example, "a|en" stores "en" under pref_audio_lang and pref_audio_voices. An empty
        // file changes neither.
        String metaData = storeInstance.readFile(metaFile);
        String[] metaDataArr;

        if (!metaData.isEmpty()) {
            metaDataArr = metaData.split("\\|");
            if (metaDataArr.length > 1) {
                if (metaDataArr[1] != null) {
                    storeInstance.putPref(PreferenceManager.getDefaultSharedPreferences(context), metaDataArr[1], "pref_audio_lang");
                    storeInstance.putPref(PreferenceManager.getDefaultSharedPreferences(context), metaDataArr[1], "pref_audio_voices");
                }
            }
        }

        // Saving the version and reopening the stores happen only when preferences exist. Because
        // of realmCache, "user" and "daily" return their cached configurations, while a new
        // version name gets a new one.
        if (prefs != null) {
            // initRealms reads "jdivinatBlemi".
            prefs.edit()
                    .putString("jdivinatBlemi", extrasVersion)
                    .putString("qhezekCaesar", "qhezekCaesar")
                    .apply();
            // The stores of the chosen version are opened now, so the screens read it from here on.
            initRealms(context);

            // With "mwatchCmfb" set, the database is marked not ready, the import starts, a toast
            // shows, notification 0 is cancelled, and reminders are scheduled 1.5 s later on the
            // main thread.
            if (prefs.getBoolean("mwatchCmfb", false)) {
                BibleApplication.databaseReady = false;
                VerseStore.INSTANCE.startImport(null);

                storeInstance.showToast(context, context.getString(StringResIds.toastMessage), Toast.LENGTH_LONG, Gravity.BOTTOM);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(0);
                }

                // Uses the application context rather than the context passed in.
                new Handler(Looper.getMainLooper()).postDelayed(() -> ReminderScheduler.schedule(BibleApplication.getAppContext().getApplicationContext()), 1500);
            }
        }
    }

    /**
     * This is the encrypted form that initRealms decrypts with the derived key. It is not passed
     * to Realm as it stands.
     */
    public String getEncryptionKey() {
        return "XrCC/Wa3WnLXkB98nLbny6WDveyCOXGwGa3yqRTnilFBMIayPsKSIU0wVqRs/0ZQBYeN04WSnYmhgPo59MTPpqUtyi/J6mH0uttBPs4aSqnVq/gyltO4yw==";
    }

    public void deleteRealm(RealmConfiguration config) {
        try {
            // Realm.deleteRealm throws while the realm is still open. The fallback then removes
            // the data, lock and ".management" files directly and ignores whether each removal
            // succeeded.
            Realm.deleteRealm(config);
        }
        catch (Exception e) {
            File dataFile = new File(config.getPath());
            File lockFile = new File(config.getPath() + ".lock");
            File mgmtFile = new File(dataFile.getParent(), dataFile.getName() + ".management");

            // Manually delete if Realm.deleteRealm failed
            dataFile.delete();
            lockFile.delete();
            AdConsentStore.INSTANCE.removeFile(mgmtFile);
        }
    }

    // Opens a given Realm
    public RealmConfiguration openRealm(String encryptionKey, Context context, String version) {

        // Builds a configuration rather than opening the store. It returns null only when no
        // context is available.
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return null;

        // The cache is checked before the key, so for a cached name the encryptionKey argument is
        // not used at all.
        RealmConfiguration cached = (RealmConfiguration) realmCache.get(version);
        if (cached != null) return cached;

        try {
            // A failure to initialise Realm is recorded and ends the process.
            Realm.init(context);
        }
        catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            System.exit(0);
        }

        // Check key length
        byte[] key = Base64.decode(encryptionKey, Base64.DEFAULT);

        // Realm encryption needs exactly 64 key bytes. Any other length is logged and ends the
        // process.
        if (key == null || key.length != 64) {
            FirebaseCrashlytics.getInstance().log("Encryption key invalid: " + (key == null ? "null" : key.length + " bytes"));

            System.exit(0);
        }

        if (key != null) {
            // For example, package "p" and version "daily" give the file name "p.daily.realm".
            String fileName = context.getPackageName() + "." + version + ".realm";

            RealmConfiguration.Builder rc =
                    new RealmConfiguration.Builder().encryptionKey(key).name(fileName);

            // The first match wins. Settings is tested before the "extras" substring, and any
            // other name gets DefaultModule. Every branch except "user" also calls
            // deleteRealmIfMigrationNeeded().
            if (version.equals("user")) rc.modules(new UserModule());
            else if (version.equals("daily")) rc.deleteRealmIfMigrationNeeded().modules(new DailyModule());
            else if (version.equals(context.getString(StringResIds.settingsRealmName))) rc.deleteRealmIfMigrationNeeded().modules(new DefaultModule());
            else if (version.contains("extras")) rc.deleteRealmIfMigrationNeeded().modules(new ExtrasModule());
            else rc.deleteRealmIfMigrationNeeded().modules(new DefaultModule());

            RealmConfiguration instance = rc.build();

            // Stored only after a successful build, so a failed build leaves no entry and the next
            // call tries again.
            realmCache.put(version, instance);

            return instance;
        }

        return null;
    }

    /**
     * DefaultModule serves both the default and settings stores, ExtrasModule serves names
     * containing "extras", and the other two serve "daily" and "user".
     */
    @RealmModule(classes = {VerseRow.class, Highlight.class})
    public static class DefaultModule {}
    @RealmModule(classes = {Bookmark.class, ExtraEntry.class})
    public static class ExtrasModule {}
    @RealmModule(classes = {DailyVerse.class})
    public static class DailyModule {}
    @RealmModule(classes = {UserVerse.class})
    public static class UserModule {}

}
