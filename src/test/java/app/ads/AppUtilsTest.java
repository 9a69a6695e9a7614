/*
 * Robolectric tests of AppUtils. Two tests cover network availability as NetworkMonitor's
 * callbacks drive it, one covers the start-up billing check writing the subscription flag, and one
 * covers the feature key and name round trip. The network tests register a monitor with the
 * ConnectivityManager shadow and give a network the internet, validated and not-suspended
 * capabilities. They then invoke every registered callback by hand, as the system would. The
 * billing test calls initBilling twice, first with no purchase and then with a stubbed one, and
 * drains the main looper before each check.
 */
package app.ads;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.ads2.NetworkMonitor;

import contemporary.english.bible.BibleApplication;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// AppUtils on Robolectric's clock, so its 10 s reuse of a result can pass; the plain Application: the rules need none of the start-up
@Config(instrumentedPackages = "app.ads.AppUtils", application = Application.class)
public class AppUtilsTest {
    /** NetworkMonitor, told by the system that the network is validated or lost, sets what isNetworkAvailable answers. */
    @Test
    public void networkAvailabilityFollowsTheMonitorsFlag() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        new NetworkMonitor(app, null).register(); // as BibleApplication.onCreate does
        // One capability set, with all three capabilities a working connection reports, is built
        // here and attached to the network before any callback runs.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(network, caps);

        // Every registered callback receives the event, so the test does not depend on which one
        // the monitor added.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(network);
        // 11 s is past the 10 s in which AppUtils reuses an earlier answer, so isNetworkAvailable
        // works out a fresh one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertTrue(AppUtils.INSTANCE.isNetworkAvailable(app));

        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(network);
        // The same 11 s wait again: without it the earlier true answer could be returned.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertFalse(AppUtils.INSTANCE.isNetworkAvailable(app));
    }

    /** Below Android 7 the monitor hears of every validated network: losing mobile data while wifi is up leaves the app online. */
    @Test
    public void losingOneOfTwoNetworksLeavesTheOtherOnline() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network wifi = cm.getActiveNetwork();
        // A second network with id 2, separate from the active one, plays the mobile connection.
        Network mobile = ShadowNetwork.newInstance(2);
        new NetworkMonitor(app, null).register();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        // Both networks carry the same validated capabilities, so the only difference between them
        // is the loss event.
        shadowOf(cm).setNetworkCapabilities(mobile, caps);
        // Each callback hears wifi and mobile come up and mobile go away, so the check passes only
        // if losing mobile does not clear the flag while wifi is still up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            callback.onAvailable(mobile);
            callback.onLost(mobile);
        }
        assertTrue(BibleApplication.networkAvailable); // the app-wide flag the monitor keeps
    }

    /** The start-up billing check clears the subscription flag when the store has no purchase, and sets it when it has one. */
    @Test
    public void billingCheckSetsTheSubscriptionFlagFromThePurchases() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The preference file and key the billing check writes to; the key starts true so the test
        // can see it cleared.
        SharedPreferences prefs = app.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ishephiFails", true).commit();
        // No purchase has been stubbed yet, so the store answers with none.
        AppUtils.INSTANCE.initBilling(app);
        // The billing result is delivered on the main looper, so idling it lets the preference be
        // written before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("ishephiFails", true));

        // A purchase whose JSON has productId remove_ads; the second argument, the signature, is
        // left empty.
        BillingClient.setPurchasesForTest(new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\"}", ""));
        try {
            AppUtils.INSTANCE.initBilling(app);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(prefs.getBoolean("ishephiFails", false));
        } finally {
            // Resets the stubbed list to no purchases even if an assertion fails, so later tests
            // in the process see none.
            BillingClient.setPurchasesForTest();
        }
    }

    /** Each marking colour's name comes back from its key. */
    @Test
    public void featureNamesComeBackFromTheirKeys() {
        // Each of the twelve names must come back unchanged from getFeatureKey followed by
        // getFeatureName. Two names sharing a key would make one of them return as the other.
        for (String name : new String[] {"gcommitProfita", "kvermiApron", "tlineageWonderf", "frecorSpaw", "boejduQrnmt",
                "dhousehBehind", "fthanMen", "mwherefoHearken", "rprayerWutfb", "oecfgzHated", "tbaruchDwvjq", "mwarAqr"}) {
            assertEquals(name, AppUtils.INSTANCE.getFeatureName(AppUtils.INSTANCE.getFeatureKey(name)));
        }
    }
}
