package app.ads2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import listeners.ImportListener;

/** Runs VerseStore.startImport as the import screen does and lets it finish: the calls it received. */
class ImportRun implements ImportListener {
    final List<String> errors = new ArrayList<>();
    boolean finished;

    static ImportRun start() throws InterruptedException {
        ImportRun run = new ImportRun();
        VerseStore.INSTANCE.startImport(run);
        // The task hops main looper -> worker thread -> main looper; onFinished comes last.
        for (int i = 0; i < 600 && !run.finished; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return run;
    }

    @Override
    public void onProgress(int percentage, String message) {
    }

    @Override
    public void onError(String message) {
        errors.add(message);
    }

    @Override
    public void onFinished() {
        finished = true;
    }
}
