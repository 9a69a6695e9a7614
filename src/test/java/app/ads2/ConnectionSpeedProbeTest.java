package app.ads2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.playedsajzf.WheatPlainl;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import run.AppLauncher;

/** The speed probe a resumed screen starts; its own class, as the probe's state lasts for the process. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSpeedProbeTest {
    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void aResumedScreenProbesTheConnectionAndAFailedProbeTurnsTheFastFlagOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The probe's hosts are reached through a proxy that refuses, so the probe fails here with or without a network.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        AppLauncher.announceValidatedNetwork(context);

        ActivityController<? extends Activity> screen = AppLauncher.start(WheatPlainl.class, new Intent(context, WheatPlainl.class));
        AppLauncher.runUntil(() -> !ConnectionSpeedProbe.getRunningFlag().get());

        // Until a probe reports, the network flag stands in; now the failed probe decides, for the next 30 s.
        assertTrue(BibleApplication.networkAvailable);
        BibleApplication.connectionFast = true; // as a fast answer from before left it
        screen.pause().resume();
        assertFalse(BibleApplication.connectionFast);
        assertFalse(ConnectionSpeedProbe.getRunningFlag().get());
    }
}
