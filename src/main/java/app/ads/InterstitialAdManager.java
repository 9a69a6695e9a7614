package app.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import java.util.Date;

import app.AnimIds;
import app.IdIds;
import app.StringResIds;

import app.ads2.AdConsentStore;

public class InterstitialAdManager {
    /**
     * volatile so the throttle check sees writes made on other threads.
     */
    private volatile long lastShownTime = 0L;

    private static abstract class InstanceHolder {
        private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();
        static InterstitialAdManager getInstance() { return INSTANCE; }
    }
    public static InterstitialAdManager getInstance() { return InterstitialAdManager.InstanceHolder.getInstance(); }

    private InterstitialAdManager() {}

    /**
     * trigger 0 only may exit or log consent. Triggers 1 and 2 try the two interstitial sources in
     * opposite order. Trigger 4 opens an external link. Any other value opens a custom tab. Link
     * opening is skipped while lowRamLaunch is set.
     */
    public void showInterstitial(boolean adIsShowing, int trigger, Context context, AppCompatActivity activity) {
        if (context == null) return;
        AppUtils appUtils = AppUtils.INSTANCE;
        // This flag is set on every call with a non-null context, even when nothing is shown.
        BibleApplication.interstitialPending = true;

        String key = context.getString(StringResIds.interstitialPrefix) + "r";

        // If any gate fails, no ad path runs, and the same exit check and consent log as trigger 0
        // apply.
        if (!appUtils.isNetworkAvailable(context) || !BibleApplication.initAdsCalled || !BibleApplication.networkAvailable || adIsShowing ||  !BibleApplication.adConsentGiven || BibleApplication.launchedWithoutAds) {
            if (appUtils.isExitingApp(context)) {System.exit(0);}
            if (BibleApplication.launcherStopped == 0) {AdConsentStore.INSTANCE.logConsentEvent(context,"ShowInter");}
        }
        else {
            AdManager adManager = AdManager.getInstance();
            switch (trigger) {
                case 0:
                    if (appUtils.isExitingApp(context)) {
                        System.exit(0);
                    }
                    if (BibleApplication.launcherStopped == 0) {
                        AdConsentStore.INSTANCE.logConsentEvent(context, "ShowInter");
                        return;
                    }
                    else {
                        return;
                    }
                case 1:
                    // 20 * 1000 = 20000 is passed as the delay.
                    if (!BibleApplication.pangleInitStarted && appUtils.isNetworkAvailable(context)) {
                        adManager.scheduleStartup(context, 20 * 1000);
                    }
                    // The loader is tried first, then the presenter. A custom tab opens only if
                    // both return false and lowRamLaunch is unset.
                    if (!app.ads2.InterstitialAdManager.showAd(context, activity)) {
                        if (!app.ads2.AdPolicy.showAd(context,activity)) {
                            if (!BibleApplication.lowRamLaunch) {
                                CustomTabLauncher.INSTANCE.openCustomTab(context, key);
                                return;
                            }
                        }
                    }
                    break;
                case 2:
                    if (!BibleApplication.hasTitleFlag && appUtils.isNetworkAvailable(context)) {
                        adManager.scheduleInterstitialInit(context, 50);
                    }
                    // The presenter is tried first here, the reverse of trigger 1.
                    if (!app.ads2.AdPolicy.showAd(context, activity)) {
                        if (!app.ads2.InterstitialAdManager.showAd(context, activity)) {
                            if (!BibleApplication.lowRamLaunch) {
                                CustomTabLauncher.INSTANCE.openCustomTab(context, key);
                                return;
                            }
                        }
                    }
                    break;
                case 4:
                    if (!BibleApplication.lowRamLaunch) {
                        AdConsentStore.INSTANCE.openUrl(context, key);
                        return;
                    }
                    break;
                default:
                    if (!BibleApplication.lowRamLaunch) {
                        CustomTabLauncher.INSTANCE.openCustomTab(context, key);
                        return;
                    }
                    break;
            }
        }
    }

    public void showBannerAd(Context context, AppCompatActivity activity, boolean clear, FrameLayout bannerLayout, AdManager adManager, AdManager2 adManager2, PangleAdLoader adFallback) {
        if (bannerLayout == null ||
                context == null ||
                activity == null) {
            return;
        }
        // Within 10 seconds of the last counted banner, only MainActivity gets the web banner.
        // lastShownTime is updated only after the later gates pass, so the early return at 388
        // does not restart this window.
        if (System.currentTimeMillis() - lastShownTime < 10000) {
            if (activity.getLocalClassName().equals("MainActivity")) {
                BannerWebLoader.INSTANCE.showBanner(context, activity, bannerLayout);
            }
            return;
        }
        if (!AppUtils.INSTANCE.isNetworkAvailable(context) ||
                !BibleApplication.networkAvailable ||
                !BibleApplication.adConsentGiven) {
            return;
        }
        if (!BibleApplication.connectionFast) {
            BannerWebLoader.INSTANCE.showBanner(context, activity, bannerLayout);
            return;
        }
        lastShownTime = System.currentTimeMillis();
        BibleApplication.bannerAdPending = true;
        // Set ad type based on current activity
        if (activity.getLocalClassName().equals("playedsajzf.AmazemeGenerat")) {
            adManager.setMode(AnimIds.amazemeMode);
        } else if (activity.getLocalClassName().equals("MainActivity")) {
            adManager.setMode(BibleApplication.homeDisplayMode == 1 ? AnimIds.modeOne : AnimIds.modeTwo);
        } else if (activity.getLocalClassName().equals("playedsajzf.BurdensJudge")) {
            // dailyAdHeightDp is used as a width with inclusive upper bounds. For example, 160 gives
            // tierOne, 161 gives tierTwo, and 700 gives tierSix.
            int width = BibleApplication.dailyAdHeightDp;
            if (width <= 160) {adManager.setMode(AnimIds.tierOne);  }
            else if (width <= 210) {adManager.setMode(AnimIds.tierTwo);}
            else if (width <= 250) {adManager.setMode(AnimIds.tierThree);}
            else if (width <= 320) {adManager.setMode(AnimIds.tierFour);}
            else if (width <= 450) {adManager.setMode(AnimIds.modeOne);}
            else if (width <= 650) {adManager.setMode(AnimIds.tierFive);}
            else {adManager.setMode(AnimIds.tierSix);}
        }

        BannerWebLoader bannerwebLoader = BannerWebLoader.INSTANCE;
        bannerwebLoader.clearOnShow = clear;
        int adsToshow = adManager.getNativeAdCount(context);
        adManager.setBannerLayout(bannerLayout);

        // After 30 s since the last native load, the fail count resets and nativeAdAllowed reopens the
        // native path. A load time of 0 always counts as expired.
        if (System.currentTimeMillis() - AdManager2.nativeLoadTime > 30000) {
            AdManager2.nativeFailCount = 0;
            AdManager2.nativeLoadTime = 0;
            BibleApplication.nativeAdAllowed = true;
        }
        // The same 30 s reset applies to the banner path, using bannerAdAllowed.
        if (System.currentTimeMillis() - AdManager2.bannerLoadTime > 30000) {
            AdManager2.bannerFailCount = 0;
            AdManager2.bannerLoadTime = 0;
            BibleApplication.bannerAdAllowed = true;
        }

        // 0 hides the container, 1 uses the fallback native, 2 prefers native then banner, 3 shows
        // the web banner, and 4 prefers banner then native. Any other count does nothing.
        switch (adsToshow) {
            case 0:
                if (adManager.getBannerLayout() != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    adManager.getBannerLayout().removeAllViews();
                    adManager.getBannerLayout().setVisibility(View.GONE);
                }
                if (activity.getLocalClassName().equals("playedsajzf.AmazemeGenerat")) {
                    View bView = activity.findViewById(IdIds.bannerContainerId);
                    LinearLayout cView = (bView != null) ? (LinearLayout) bView : null;
                    if (cView != null) {
                        cView.setPadding(0, 0, 0, 0);
                    }
                }
                break;
            case 1:
                try {
                    adFallback.loadNative(context, activity, bannerLayout, adManager);
                } catch (Exception ex) {
                    // Only this case catches and reports loadNative exceptions. In the other cases
                    // they propagate to the caller.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                break;
            case 2:
                if (BibleApplication.nativeAdAllowed) {
                    adManager2.loadNative(context, activity, bannerLayout, adFallback, adManager);
                }
                else if (BibleApplication.bannerAdAllowed) {
                    adManager2.requestAd(context, activity, bannerLayout, adFallback, adManager);
                }
                else {adFallback.loadNative(context, activity, bannerLayout, adManager);}
                break;
            case 3:
                bannerwebLoader.showBanner(context, activity, bannerLayout);
                break;
            case 4:
                if (BibleApplication.bannerAdAllowed) {
                    adManager2.requestAd(context, activity, bannerLayout, adFallback, adManager);
                }
                else if (BibleApplication.nativeAdAllowed) {
                    adManager2.loadNative(context, activity, bannerLayout, adFallback, adManager);
                }
                else {adFallback.loadNative(context, activity, bannerLayout, adManager);}
                break;
            default:
                break;
        }
        // Set whenever the gates passed, including when a count of 0 hides the banner.
        BibleApplication.lastBannerAdTime = new Date().getTime();
    }
}
