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
                        adManager.schedulePangleInit(context, 20 * 1000);
                    }
                    // The Pangle interstitial is tried first, then the AdMob one. A custom tab opens
                    // only if both return false and lowRamLaunch is unset.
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
                        adManager.scheduleAdMobInit(context, 50);
                    }
                    // The AdMob interstitial is tried first here, the reverse of trigger 1.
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

    public void showBannerAd(Context context, AppCompatActivity activity, boolean clear, FrameLayout bannerLayout, AdManager adManager, AdMobAdLoader adMobAdLoader, PangleAdLoader pangleAdLoader) {
        if (bannerLayout == null ||
                context == null ||
                activity == null) {
            return;
        }
        // Within 10 seconds of the last counted banner, only MainActivity gets the web banner.
        // lastShownTime is updated only after the later gates pass, so the early returns below
        // do not restart this window.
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
        // Pick the native ad layout for the current activity
        if (activity.getLocalClassName().equals("playedsajzf.AmazemeGenerat")) {
            adManager.setNativeAdLayout(AnimIds.amazemeMode);
        } else if (activity.getLocalClassName().equals("MainActivity")) {
            adManager.setNativeAdLayout(BibleApplication.homeDisplayMode == 1 ? AnimIds.modeOne : AnimIds.modeTwo);
        } else if (activity.getLocalClassName().equals("playedsajzf.BurdensJudge")) {
            // dailyAdHeightDp is used as a width with inclusive upper bounds. For example, 160 gives
            // tierOne, 161 gives tierTwo, and 700 gives tierSix.
            int width = BibleApplication.dailyAdHeightDp;
            if (width <= 160) {adManager.setNativeAdLayout(AnimIds.tierOne);  }
            else if (width <= 210) {adManager.setNativeAdLayout(AnimIds.tierTwo);}
            else if (width <= 250) {adManager.setNativeAdLayout(AnimIds.tierThree);}
            else if (width <= 320) {adManager.setNativeAdLayout(AnimIds.tierFour);}
            else if (width <= 450) {adManager.setNativeAdLayout(AnimIds.modeOne);}
            else if (width <= 650) {adManager.setNativeAdLayout(AnimIds.tierFive);}
            else {adManager.setNativeAdLayout(AnimIds.tierSix);}
        }

        BannerWebLoader bannerwebLoader = BannerWebLoader.INSTANCE;
        bannerwebLoader.clearOnShow = clear;
        int nativeAdType = adManager.getNativeAdType(context);
        adManager.setBannerLayout(bannerLayout);

        // After 30 s since the last native failure, the fail count resets and nativeAdAllowed reopens
        // the native path. A failure time of 0 always counts as expired.
        if (System.currentTimeMillis() - AdMobAdLoader.nativeFailTime > 30000) {
            AdMobAdLoader.nativeFailCount = 0;
            AdMobAdLoader.nativeFailTime = 0;
            BibleApplication.nativeAdAllowed = true;
        }
        // The same 30 s reset applies to the banner path, using bannerAdAllowed.
        if (System.currentTimeMillis() - AdMobAdLoader.bannerFailTime > 30000) {
            AdMobAdLoader.bannerFailCount = 0;
            AdMobAdLoader.bannerFailTime = 0;
            BibleApplication.bannerAdAllowed = true;
        }

        // 0 hides the container, 1 uses the Pangle native, 2 prefers native then banner, 3 shows
        // the web banner, and 4 prefers banner then native. Any other type does nothing.
        switch (nativeAdType) {
            case 0:
                if (adManager.getBannerLayout() != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    adManager.getBannerLayout().removeAllViews();
                    adManager.getBannerLayout().setVisibility(View.GONE);
                }
                if (activity.getLocalClassName().equals("playedsajzf.AmazemeGenerat")) {
                    View containerView = activity.findViewById(IdIds.bannerContainerId);
                    LinearLayout container = (containerView != null) ? (LinearLayout) containerView : null;
                    if (container != null) {
                        container.setPadding(0, 0, 0, 0);
                    }
                }
                break;
            case 1:
                try {
                    pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
                } catch (Exception ex) {
                    // Only this case catches and reports loadNative exceptions. In the other cases
                    // they propagate to the caller.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                break;
            case 2:
                if (BibleApplication.nativeAdAllowed) {
                    adMobAdLoader.loadNative(context, activity, bannerLayout, pangleAdLoader, adManager);
                }
                else if (BibleApplication.bannerAdAllowed) {
                    adMobAdLoader.requestBanner(context, activity, bannerLayout, pangleAdLoader, adManager);
                }
                else {pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);}
                break;
            case 3:
                bannerwebLoader.showBanner(context, activity, bannerLayout);
                break;
            case 4:
                if (BibleApplication.bannerAdAllowed) {
                    adMobAdLoader.requestBanner(context, activity, bannerLayout, pangleAdLoader, adManager);
                }
                else if (BibleApplication.nativeAdAllowed) {
                    adMobAdLoader.loadNative(context, activity, bannerLayout, pangleAdLoader, adManager);
                }
                else {pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);}
                break;
            default:
                break;
        }
        // Set whenever the gates passed, including when a type of 0 hides the banner.
        BibleApplication.lastBannerAdTime = new Date().getTime();
    }
}
