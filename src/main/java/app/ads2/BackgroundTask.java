/*
 * Runs one job off the main thread while keeping its callbacks on the main thread. execute posts
 * to a main-looper Handler, which calls onPreExecute and then hands doInBackground to a single
 * daemon worker. The worker posts the result back, so onPostExecute also runs on the main thread.
 * Jobs on one instance run one at a time in submission order, because the executor has a single
 * thread. An exception from doInBackground is recorded to Crashlytics and onPostExecute receives
 * null.
 */
package app.ads2;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class BackgroundTask {

    private final ExecutorService executor;
    private final int threadPriority;
    private final Handler handler;

    protected BackgroundTask() {
        this(Thread.NORM_PRIORITY);
    }

    protected BackgroundTask(final int threadPriority) {
        this.threadPriority = threadPriority;
        // The one worker thread is marked daemon so it does not hold up JVM exit, and it takes the
        // priority passed to the constructor.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                thread.setPriority(threadPriority);
                return thread;
            }
        });
        this.handler = new Handler(Looper.getMainLooper());
    }

    protected abstract Object doInBackground(Object param);

    protected abstract void onPostExecute(Object result);

    protected void onPreExecute() {
    }

    public Handler getHandler() {
        return handler;
    }

    public void execute() {
        execute(null);
    }

    public void execute(final Object param) {
        // Posting first means onPreExecute runs on the main thread even when execute is called
        // from another thread.
        getHandler().post(() -> runOnExecutor(param));
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public boolean isStopped() {
        return executor == null || executor.isTerminated() || executor.isShutdown();
    }

    private void runOnExecutor(Object param) {
        onPreExecute();
        executor.execute(() -> computeAndDeliver(param));
    }

    private void computeAndDeliver(Object param) {
        Object result = null;
        try {
            result = doInBackground(param);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        final Object appResult = result;
        getHandler().post(() -> deliver(appResult));
    }

    private void deliver(Object result) {
        onPostExecute(result);
    }
}
