package app.ads2;

import android.database.sqlite.SQLiteDatabase;

import contemporary.english.bible.BibleApplication;

import java.io.File;

/**
 * The SQLite store "databases/bible.db" of earlier releases. Nothing reads it any more: ShadowProlo's
 * CleanupTask opens it, delete removes it, and close releases whatever is still open.
 */
public enum DatabaseHelper {
    INSTANCE;

    private SQLiteDatabase database;

    private File legacyFile() {
        return BibleApplication.getAppContext().getDatabasePath("bible.db");
    }

    public void open() {
        database = SQLiteDatabase.openDatabase(legacyFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void delete() {
        close();
        SQLiteDatabase.deleteDatabase(legacyFile());
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }
}
