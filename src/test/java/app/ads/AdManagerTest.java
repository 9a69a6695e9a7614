package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.ads2.AdConsentStore;
import contemporary.english.bible.BibleApplication;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Interstitials follow the remote-config caps first_inter and other_inter; calls within 3 s do not count. */
@RunWith(RobolectricTestRunner.class)
// AdManager on Robolectric's clock, so the 3 s gap can pass; the plain Application: the rule needs none of the start-up
@Config(instrumentedPackages = "app.ads.AdManager", application = Application.class)
public class AdManagerTest {
    @Test
    public void interstitialIsRequestedOnlyWhenTheCapsAllow() {
        Context app = RuntimeEnvironment.getApplication();
        AdConsentStore.INSTANCE.getPreferences(app).edit().putInt("first_inter", 2).putInt("other_inter", 3).commit();
        StringBuilder requested = new StringBuilder();
        for (int call = 1; call <= 8; call++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
            BibleApplication.interstitialPending = false; // cleared when a requested ad shows
            AdManager.getInstance().showInterstitial(app, null, false, InterstitialAdManager.getInstance(),
                    AdMobAdLoader.getInstance(), PangleAdLoader.getInstance());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            AdManager.getInstance().showInterstitial(app, null, false, null, null, null); // within 3 s: dropped
            // InterstitialAdManager marks each request it gets with interstitialPending
            if (BibleApplication.interstitialPending) requested.append(call).append(' ');
        }
        // The first call counts as the first_inter-th (2) one, then every other_inter-th (3) call.
        assertEquals("1 4 7 ", requested.toString());
    }

    /** The teardown of a finishing screen destroys its AdMob banner, and the singleton lets it go. */
    @Test
    public void teardownOfAFinishingScreenDestroysItsBanner() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] destroyed = {false};
        AdManager ads = AdManager.getInstance();
        ads.setBannerAd(new AdView(screen) {
            @Override public void destroy() { destroyed[0] = true; }
        });
        screen.finish();
        ads.destroyAds(screen, AdMobAdLoader.getInstance(), PangleAdLoader.getInstance(), ads);
        assertTrue(destroyed[0]);
        assertNull(ads.getBannerAd());
    }
}
