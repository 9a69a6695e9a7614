package app.ads2;

import android.os.SystemClock;

import contemporary.english.bible.EveningTogeth;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import wg.c0_2;

/**
 * Static, process-wide connection state; at most one probe runs at a time, and results are
 * retained for 30 s.
 */
public abstract class ConnectionSpeedProbe {
    private static final wg.a0_2 client = new wg.a0_2.a_2().L(false).c(2000, TimeUnit.MILLISECONDS).K(10000, TimeUnit.MILLISECONDS).b(12000, TimeUnit.MILLISECONDS).a();
    private static final AtomicBoolean inProgress = new AtomicBoolean(false);
    private static volatile long nextProbeTime = 0L;

    public static volatile boolean fastConnection = false;
    public static volatile long bandwidthKbps = 0;
    public static volatile long rttMillis = 0;

    static wg.a0_2 getClient() {
        return client;
    }

    static AtomicBoolean getRunningFlag() {
        return inProgress;
    }

    static void setNextProbeTime(long time) {
        nextProbeTime = time;
    }

    public static void startProbe() {
        // nextProbeTime stays 0 until the first result, so the first call always probes.
        if (SystemClock.elapsedRealtime() < nextProbeTime) return;
        // Only the caller that flips the flag starts a probe; publishResult clears it.
        if (!inProgress.compareAndSet(false, true)) return;

        final long startTs = SystemClock.elapsedRealtime();
        // The changing "rnd" value keeps caches from answering.
        final String rttUrl = "https://www.google.com/generate_204?rnd=" + SystemClock.elapsedRealtime();

        wg.c0_2 rttReq = new c0_2.a_2()
                .m(rttUrl)
                .i("Cache-Control", "no-store")
                .i("Pragma","no-cache")
                .a();

        client.s(rttReq).F(new RttProbeCallback(startTs));
    }

    public static boolean isConnectionFast() {
        if (SystemClock.elapsedRealtime() >= nextProbeTime) {
            startProbe();
        }
        // Falls back to EveningTogeth.stateFlagN until a probe has reported.
        if(nextProbeTime == 0L) {
            return EveningTogeth.stateFlagN;
        } else {
            return fastConnection;
        }
    }
}
