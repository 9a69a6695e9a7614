/*
 * Holds the shared client and results for a two-step connection probe that measures latency first
 * and bandwidth second. startProbe runs at most one probe at a time and not before nextProbeTime,
 * then hands off to RttProbeCallback. The callbacks write the public fields, push nextProbeTime 30
 * s ahead and clear the in-progress flag. isConnectionFast reads the last result without waiting
 * for a new one.
 */
package app.ads2;

import android.os.SystemClock;

import contemporary.english.bible.BibleApplication;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class ConnectionSpeedProbe {
    /**
     * Retries disabled; 2 s connect, 10 s read and 12 s per call bound how long one probe step can
     * take before it fails and reports.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false).connectTimeout(2000, TimeUnit.MILLISECONDS).readTimeout(10000, TimeUnit.MILLISECONDS).callTimeout(12000, TimeUnit.MILLISECONDS).build();
    /**
     * Set here and cleared by RttProbeCallback.publishResult when a probe reports.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean(false);
    /**
     * Stays 0 until a probe first reports, which isConnectionFast uses to tell that no result
     * exists yet.
     */
    private static volatile long nextProbeTime = 0L;

    /**
     * Written by RttProbeCallback.publishResult; bandwidthKbps is 0 whenever the bandwidth step
     * did not complete.
     */
    public static volatile boolean fastConnection = false;
    public static volatile long bandwidthKbps = 0;
    public static volatile long rttMillis = 0;

    static OkHttpClient getClient() {
        return client;
    }

    static AtomicBoolean getRunningFlag() {
        return inProgress;
    }

    static void setNextProbeTime(long time) {
        nextProbeTime = time;
    }

    public static void startProbe() {
        if (SystemClock.elapsedRealtime() < nextProbeTime) return;
        // compareAndSet lets only one of several racing callers start a probe; the others return
        // while it runs.
        if (!inProgress.compareAndSet(false, true)) return;

        final long startTs = SystemClock.elapsedRealtime();
        // The rnd value makes each URL unique and, with the no-cache headers, keeps caches from
        // answering instead of the server.
        final String rttUrl = "https://www.google.com/generate_204?rnd=" + SystemClock.elapsedRealtime();

        Request rttReq = new Request.Builder()
                .url(rttUrl)
                .header("Cache-Control", "no-store")
                .header("Pragma","no-cache")
                .build();

        // enqueue returns at once; the result arrives later in the callbacks.
        client.newCall(rttReq).enqueue(new RttProbeCallback(startTs));
    }

    public static boolean isConnectionFast() {
        // May start a probe but never waits for it; the value returned is from the last completed
        // probe.
        if (SystemClock.elapsedRealtime() >= nextProbeTime) {
            startProbe();
        }
        // Falls back to BibleApplication.networkAvailable until a probe has reported.
        if(nextProbeTime == 0L) {
            return BibleApplication.networkAvailable;
        } else {
            return fastConnection;
        }
    }
}
