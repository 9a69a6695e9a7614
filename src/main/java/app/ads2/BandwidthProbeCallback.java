/*
 * Measures download speed as the second step of a connection probe, after the latency step in
 * RttProbeCallback has succeeded. It times reading the body of a download response, turns the byte
 * count into kilobits per second, and classifies the connection as fast or not. Each outcome goes
 * through RttProbeCallback.report, which publishes the shared result and ends the probe. Failure,
 * cancellation and read errors report slow with zero bandwidth.
 */
package app.ads2;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class BandwidthProbeCallback implements Callback {
    final RttProbeCallback parent;
    final long rttMillis;

    BandwidthProbeCallback(RttProbeCallback parent, long rttMillis) {
        this.parent = parent;
        this.rttMillis = rttMillis;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        RttProbeCallback.report(
                parent,
                false,
                rttMillis,
                0,
                "BW fail:" + e.getClass().getSimpleName() + " " + e.getMessage()
        );
    }

    @Override
    public void onResponse(Call call, Response downResp) {
        // Taken when onResponse runs, after the headers have arrived, so the timing covers only
        // reading the body and not connecting or the RTT step.
        long dlStart = SystemClock.elapsedRealtime();
        if (call.isCanceled()) {
            RttProbeCallback.report(parent, false, rttMillis, 0, "BW canceled");
            // This return comes before the try/finally, so the response must be closed here.
            downResp.close();
            return;
        }
        ResponseBody body = null;
        InputStream in = null;
        try {
            body = downResp.body();
            in = body.byteStream();

            long total = 0;
            byte[] buf = new byte[4096];
            // Reads at most 64 KiB of the response
            while (total < (64 * 1024) && !call.isCanceled()) {
                // Each read adds up to 4096 bytes, so the total can pass 64 KiB by less than one
                // buffer; a shorter body ends the loop at -1.
                int n = in.read(buf);
                if (n == -1) break;
                total += n;
            }

            if (call.isCanceled()) {
                RttProbeCallback.report(parent, false, rttMillis, 0, "BW canceled during read");
                // No bandwidth is computed here; the finally block still closes the stream and the
                // body.
                return;
            }

            long dlEnd = SystemClock.elapsedRealtime();
            // Clamped to 1 so a read finishing within the same millisecond cannot divide by zero.
            long tookMs = Math.max(1, dlEnd - dlStart);
            // Bits per millisecond equals kilobits per second; for example 65536 bytes in 500 ms
            // gives 524288 / 500 = 1048 kbps.
            long bw = (total * 8L) / tookMs;

            // Fast needs status 200 or 206 and at least 300 kbps; 65536 bytes in 1747 ms gives
            // 300, but in 1748 ms gives 299 and is slow.
            boolean fast =
                    ((downResp.code() == 200 || downResp.code() == 206)
                            && bw >= 300);

            RttProbeCallback.report(
                    parent,
                    fast,
                    rttMillis,
                    bw,
                    "RTT " + rttMillis + "ms BW " + bw + "kbps"
            );

        } catch (IOException e) {
            RttProbeCallback.report(
                    parent,
                    false,
                    rttMillis,
                    0,
                    "BW ex:" + e.getClass().getSimpleName() + " " + e.getMessage()
            );
        } finally {
            // Each close swallows its own exception, so a failing stream close does not skip
            // closing the body.
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (body != null) body.close(); } catch (Exception ignore) {}
        }
    }
}
