/*
 * Robolectric tests run the WheatPlainl screen against a local server and BillingClient's test
 * hooks, then check its views, the shared preferences it writes, toasts, dialogs and started
 * intents. Setup clears the app-wide billing client, starts the server, announces a validated
 * network and moves the clock forward. Teardown stops the server and empties the configured
 * purchases and product, because those hooks are static and would carry into the next test. Each
 * test opens the screen through open(), which uses idle() to wait for the screen's asynchronous
 * work.
 */
package contemporary.english.bible.playedsajzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.R;

import devserver.LocalServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import run.AppLauncher;

/** The subscription screen (WheatPlainl) on the billing stand-in, opened as the menus open it. */
@RunWith(RobolectricTestRunner.class)
// AppUtils on Robolectric's clock, so a network answer given before the test's network is announced can expire
@Config(instrumentedPackages = "app.ads.AppUtils")
public class SubscriptionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the screen writes to. It is read only after idle() so that the
     * screen's callbacks have already run.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("chewedSpeec", Context.MODE_PRIVATE);

    private LocalServer server;

    @Before
    public void online() throws Exception {
        BibleApplication.billingClient = null; // as in a new process: no screen of an earlier test holds a connection
        System.setProperty("devserver.port", "8790"); // the port of the app's server strings
        // The server serves the working directory's server folder. clearStore stops it so that the
        // next test can bind the same port again.
        server = LocalServer.start(new File("server"));
        AppLauncher.announceValidatedNetwork(context);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // past AppUtils' 10 s reuse of an earlier network answer
    }

    @After
    public void clearStore() {
        server.stop();
        System.clearProperty("devserver.port");
        // The billing settings are static, so they are reset here: no purchases, and a null
        // remove_ads product. Each test then sets only what it needs.
        BillingClient.setPurchasesForTest();
        BillingClient.setProductForTest("remove_ads", null);
    }

    /**
     * Each round sleeps in real time so that work on other threads can post its results, then runs
     * the main looper over 500 ms of its clock. Five rounds give about 250 ms of wall time and 2.5
     * s of looper time, and a slower reply would be missed.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private Activity open() throws Exception {
        // The screen is launched with an explicit intent, and the test waits for the launch before
        // idling so that the connection and the price query finish before any assertions.
        Activity screen = AppLauncher.start(WheatPlainl.class, new Intent(context, WheatPlainl.class)).get();
        idle();
        return screen;
    }

    /**
     * The JSON describes a remove_ads order and the signature is empty. Passing false gives a
     * purchase still to be acknowledged, and passing true gives one that was made earlier.
     */
    private static Purchase purchase(boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"tok-1\",\"orderId\":\"GPA.1\","
                + "\"purchaseTime\":1700000000000,\"autoRenewing\":true,\"acknowledged\":" + acknowledged + "}", "");
    }

    @Test
    public void openingConnectsAndShowsThePriceAndTheSubscribeButton() throws Exception {
        BillingClient.setProductForTest("remove_ads", "2.99 USD");
        Activity screen = open();
        assertEquals("2.99 USD", ((TextView) screen.findViewById(R.id.priceText)).getText().toString());
        Button subscribe = screen.findViewById(R.id.subscribeButton);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertTrue(subscribe.isEnabled());
        assertTrue(subscribe.hasOnClickListeners());
        assertEquals(1, prefs.getInt("removeAds", 0)); // reported to the backend as "screen opened"
    }

    @Test
    public void subscribingUnpaidGrantsNothingAndSaysSo() throws Exception {
        BillingClient.setProductForTest("remove_ads", "2.99 USD");
        Activity screen = open();
        screen.findViewById(R.id.subscribeButton).performClick();
        idle();
        // The click raises the counter from 1 to 2. No purchase is configured, so the subscriber
        // flag stays false and the error toast is shown.
        assertEquals(2, prefs.getInt("removeAds", 0));
        assertFalse(prefs.getBoolean("ishephiFails", false));
        assertEquals(context.getString(R.string.purchaseError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseIsAcknowledgedStoredAndThanked() throws Exception {
        BillingClient.setProductForTest("remove_ads", "2.99 USD");
        Activity screen = open();
        BillingClient.setPurchasesForTest(purchase(false)); // the test's own call: the user pays in the store
        screen.findViewById(R.id.subscribeButton).performClick();
        idle();
        assertTrue(prefs.getBoolean("ishephiFails", false));
        assertTrue(prefs.getString("purchaseInfo", "").length() > 0);

        // The screen restarts itself and the new one thanks the subscriber.
        assertTrue(screen.isFinishing());
        // Robolectric records the restart intent but does not launch it, so the test starts the
        // new screen by hand.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WheatPlainl.class.getName(), next.getComponent().getClassName());
        Activity restarted = AppLauncher.start(WheatPlainl.class, next).get();
        idle();
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertNotNull(thanks);
        assertTrue(thanks.isShowing());
        assertNotNull(thanks.findViewById(R.id.okButton));
        // The restarted screen has shown the thank-you dialog and left purchaseCompleted false.
        assertFalse(BibleApplication.purchaseCompleted);
        // A subscriber is offered no second purchase.
        assertEquals(View.GONE, restarted.findViewById(R.id.subscribeButton).getVisibility());
    }

    @Test
    public void openingSyncsTheSubscriberFlagWithTheStoresPurchases() throws Exception {
        BillingClient.setPurchasesForTest(purchase(true)); // bought earlier, on another device
        open();
        // There is no click here, so opening the screen alone set the flag from the store's
        // purchases.
        assertTrue(prefs.getBoolean("ishephiFails", false));
    }

    @Test
    public void manageOpensTheStoreAndBackOrHomeClose() throws Exception {
        Activity screen = open();
        screen.findViewById(R.id.manageSubscriptionText).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent carries the remove_ads product and this app's package in its query.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=remove_ads&package=" + context.getPackageName(),
                store.getData().toString());

        ((WheatPlainl) screen).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());

        // A fresh screen is opened because the first one is already finishing.
        Activity again = open();
        // The home item is handled, which the method reports with true, and it closes the screen.
        assertTrue(again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(again.isFinishing());
    }
}
