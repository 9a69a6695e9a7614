/*
 * Counts the Bookmark records in each version's encrypted extras Realm on a background task and
 * saves the counts to shared preferences as one string. doInBackground does all the work, then
 * onPostExecute calls shutdown. The saved value has the form "version;count|version;count@total";
 * for example, versions A and B with 3 and 0 bookmarks give "A;3|B;0@2". The number after "@" is
 * the size of the version list, so it can exceed the number of entries when a version fails.
 */
package app.ads2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.database.RealmManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

import models.Bookmark;

public class BookmarkIndexTask extends BackgroundTask {
    
    private void updateExtrasIndex() {
        AdConsentStore settings = AdConsentStore.INSTANCE;
        RealmManager primaryDatabase = RealmManager.INSTANCE;
        Context context = BibleApplication.getAppContext();
        SharedPreferences shared = settings.getPreferences(context);
        
        StringBuilder bookmarkEntries = new StringBuilder();
        List<String> versions = settings.getVersionNames();
        // The primary database's key is decrypted once, using a key derived from the store's key
        // material, and reused for every version's Realm.
        String encryptionKey = settings.decrypt(primaryDatabase.getEncryptionKey(), settings.deriveKey(settings.getKeyMaterial()));
        
        // Early return when there are no versions
        if (versions.isEmpty()) return;
        
        // Processes each version
        for (String version : versions) {
            // Each version's configuration targets its own file, named from the version plus
            // ".extras".
            RealmConfiguration dbConfig = primaryDatabase.openRealm(encryptionKey, context, version + ".extras");
            Realm db = null;
            
            try {
                // A version without an extras file counts 0; opening it would create an empty one.
                if (settings.hasFile(BibleApplication.getFilesDirPath(), context.getPackageName() + "." + version, "extras.realm")) {
                    db = Realm.getInstance(dbConfig);
                }
                // A null db means the file check failed, so that version is written with a count
                // of 0.
                long count = db == null ? 0 : db.where(Bookmark.class).count();
                
                bookmarkEntries.append(version)
                              .append(";")
                              .append(count)
                              .append("|");
                              
            } catch (Exception e) {
                // The failure is recorded and the loop goes on; no entry is appended for this
                // version.
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // Each Realm opened in this iteration is closed here, on success or failure.
                if (db != null && !db.isClosed()) {
                    db.close();
                }
            }
        }
        
        // Removes the last separator and saves
        if (bookmarkEntries.length() > 0) {
            // Drops the trailing "|" left by the last appended entry.
            bookmarkEntries.deleteCharAt(bookmarkEntries.length() - 1);
            bookmarkEntries.append("@").append(versions.size());
            
            // With no preferences object the summary is built but never saved.
            if (shared != null) {
                shared.edit()
                      .putString("kenchanFulfill", bookmarkEntries.toString())
                      .apply();
            }
        }
    }
    
    @Override
    protected Object doInBackground(Object param) {
        updateExtrasIndex();
        return null;
    }
    
    @Override
    protected void onPostExecute(Object param) {
        // Runs after the background count finishes, so shutdown follows the work.
        shutdown();
    }
}
