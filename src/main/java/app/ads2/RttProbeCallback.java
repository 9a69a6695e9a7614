/*
 * Runs the latency step of the connection probe: it times a request from startTs and, on status
 * 204 or 200 within 5000 ms, starts the bandwidth download handled by BandwidthProbeCallback.
 * Every outcome of both steps ends in publishResult, which writes the results into
 * ConnectionSpeedProbe, schedules the next probe 30 s later and clears the in-progress flag.
 * BandwidthProbeCallback keeps a reference to this object and reaches publishResult through
 * report.
 */
package app.ads2;

import android.os.SystemClock;

import contemporary.english.bible.BibleApplication;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

class RttProbeCallback implements Callback {
    /**
     * Taken in startProbe before enqueueing, so the RTT includes DNS, connecting, TLS and time
     * queued in the client.
     */
    final long startTs;

    RttProbeCallback(long startTs) {
        this.startTs = startTs;
    }

    /**
     * Static entry point letting BandwidthProbeCallback reach the private publishResult of its
     * parent.
     */
    static void report(RttProbeCallback callback, boolean fast, long rtt, long bwKbps, String reason) {
        callback.publishResult(fast, rtt, bwKbps, reason);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // On failure the RTT recorded is the time until the failure, not a real round trip.
        publishResult(
                /*ok=*/false,
                /*rtt=*/SystemClock.elapsedRealtime() - startTs,
                /*bw=*/0,
                "RTT fail:" + e.getClass().getSimpleName() + " " + e.getMessage()
        );
    }

    @Override
    public void onResponse(Call call, Response rttResp) {
        if (call.isCanceled()) {
            publishResult(false, 0, 0, "RTT canceled");
            return;
        }
        try {
            // For example startTs 1000 and now 1350 give 350 ms, within the 5000 ms limit, so the
            // bandwidth step follows.
            long rtt = SystemClock.elapsedRealtime() - startTs;

            // checks that the RTT answer is valid
            if ((rttResp.code() == 204 || rttResp.code() == 200) && rtt <= 5000) {
                // goes on to measure the bandwidth
                measureBandwidth(rtt);
            } else {
                publishResult(false, rtt, 0, "RTT code=" + rttResp.code() + " rtt=" + rtt + "ms");
            }
        } finally {
            // The download is a separate call, so closing this response after it is enqueued does
            // not affect it.
            try { rttResp.close(); } catch (Exception ignore) {}
        }
    }

    private void measureBandwidth(long rttMillis) {
        // Asks for 128 KiB, while BandwidthProbeCallback stops reading after about 64 KiB.
        long bytes = 128 * 1024;
        final String downUrl = "https://speed.cloudflare.com/__down?bytes=" + bytes + "&rnd=" + SystemClock.elapsedRealtime();
        Request downReq = new Request.Builder()
                .url(downUrl)
                .header("Cache-Control", "no-store")
                .header("Pragma","no-cache")
                .build();

        // The in-progress flag stays set until BandwidthProbeCallback reports.
        ConnectionSpeedProbe.getClient().newCall(downReq).enqueue(new BandwidthProbeCallback(this, rttMillis));
    }

    private void publishResult(boolean fast, long rtt, long bwKbps, String reason) {
        // The three results are separate volatile writes, so a reader can see some fields from
        // this probe and others from the previous one.
        ConnectionSpeedProbe.fastConnection = fast;
        ConnectionSpeedProbe.bandwidthKbps = bwKbps;
        ConnectionSpeedProbe.rttMillis = rtt;

        // schedules the next probe in 30 s
        ConnectionSpeedProbe.setNextProbeTime(SystemClock.elapsedRealtime() + 30_000);

        // clears the "in-progress" flag
        ConnectionSpeedProbe.getRunningFlag().set(false);

        // The result is also copied to BibleApplication.connectionFast.
        BibleApplication.connectionFast = fast;
    }
}
