package contemporary.english.bible.playedsajzf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;

import app.BaseActivity;
import app.backup.BackupManager;
import app.backup.ProgressDialogs;
import app.host.DownloadHost;
import app.settings.SettingsFragment;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.R;

/**
 * The settings screen: a toolbar over SettingsFragment. It is the DownloadHost of the download and
 * restore dialog that the fragment's bible list opens.
 */
public class SettingsActivity extends BaseActivity implements DownloadHost {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_container);
        if (fragment == null) {
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).commitNow();
        }
        // Reopened by MainActivity with the version whose download was under way: the bible is
        // opened again, which offers to install the zip, or to download it when it is missing.
        String bible = getIntent().getStringExtra("brukShaaraBiblia");
        if (savedInstanceState == null && "sallonbaAfterwa".equals(getIntent().getStringExtra("ssadlyTemples"))
                && bible != null && !bible.isEmpty()) {
            fragment.openBible(this, bible);
        }
    }

    /**
     * Called just before BackupManager.startRestore, which sets the version the extract dialog
     * shows, so the dialog is posted to open after it.
     */
    @Override
    public void onRestoreStart() {
        handler.post(() -> BackupManager.INSTANCE.showProgressDialog(this));
    }

    /**
     * The progress dialog reads downloadProgress from its first tick, so a finished earlier
     * download must not count for this one.
     */
    @Override
    public void beforeDownload() {
        BibleApplication.downloadProgress = 0;
    }

    /**
     * Called just before LanguageDownloader.download, which stores the version the dialog shows,
     * so the dialog is posted to open after it.
     */
    @Override
    public void showDownloadProgress() {
        handler.post(() -> ProgressDialogs.INSTANCE.showProgressDialog(this));
    }
}
