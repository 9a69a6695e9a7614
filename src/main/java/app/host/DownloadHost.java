package app.host;

/**
 * The screen behind RatingManager's download/restore dialog; it shows the progress of what the
 * dialog starts.
 */
public interface DownloadHost {

    void onRestoreStart();

    void beforeDownload();

    void showDownloadProgress();
}
