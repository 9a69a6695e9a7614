/*
 * Runs a verse import on a background thread and shows its progress, errors and completion on
 * screen. Listener callbacks may come from any thread, such as the import thread, so each is
 * posted to a main-looper handler before touching views. Every UI step returns early once the
 * activity is finishing or destroyed. onDestroy drops posts still waiting, so any that have not
 * yet run are lost.
 */
package contemporary.english.bible.playedsajzf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import contemporary.english.bible.BibleApplication;

import java.text.MessageFormat;

import app.BaseActivity;
import app.IdIds;
import app.LayoutIds;
import app.StringResIds;

import app.ads2.AdConsentStore;
import app.ads2.Analytics;
import app.ads2.VerseStore;

import listeners.ImportListener;

public class PhiliHouses extends BaseActivity implements ImportListener {
  public final Analytics tracker = Analytics.INSTANCE;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private ProgressBar progressBar;
  private TextView statusText;
  private TextView percentText;

  private void updateProgress(final int percentage, final String message) {
    if(isFinishing() || isDestroyed())
      return;
    progressBar.setProgress(percentage);
    // For example 42 shows as "42%".
    percentText.setText(MessageFormat.format("{0}%", percentage));
    statusText.setText(message);
  }

  private void showCompletion() {

    // The application flags are set before the finishing check, so they change whenever this
    // posted call runs, even if the screen is closing.
    BibleApplication.importRunning = false;
    BibleApplication.databaseReady = true;
    if(isFinishing() || isDestroyed())
      return;
    statusText.setText(MessageFormat.format("{0}\n\n{1}", getString(StringResIds.import_completed), getString(StringResIds.restart_app_message)));

    // Restarts immediately after the status text is set, so the message may be seen only briefly.
    AdConsentStore.INSTANCE.restartApp(this);
  }

  private void runImport() {
    VerseStore.INSTANCE.startImport(this);
  }

  private void showMessage(String s) {
    if(isFinishing() || isDestroyed())
      return;
    statusText.setText(MessageFormat.format("{0} {1}", getResources().getString(
        StringResIds.status_label), s));
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_import);


    progressBar = findViewById(IdIds.progress_bar);
    statusText = findViewById(IdIds.status_text);
    percentText = findViewById(IdIds.percent_text);

    // Screen tracking
    if (tracker != null)
      tracker.trackScreen(this,"Search");

    // A new thread per onCreate, so recreating the activity starts the import again.
    new Thread(this::runImport).start();
  }
  @Override
  protected void onDestroy() {
    // Clean up handler callbacks
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }

    super.onDestroy();
  }


  @Override
  public void onProgress(final int percentage, final String message) {
    handler.post(() -> updateProgress(percentage, message));
  }

  @Override
  public void onError(final String message) {
    handler.post(() -> showMessage(message));
  }

  @Override
  public void onFinished() {
    handler.post(this::showCompletion);
  }
}
