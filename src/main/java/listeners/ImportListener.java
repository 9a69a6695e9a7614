package listeners;

/**
 * Receives the progress of the database import (DbInstaller, VerseStore.startImport).
 */
public interface ImportListener {

    void onProgress(int percentage, String message);

    void onError(String message);

    void onFinished();
}
