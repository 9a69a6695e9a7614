/*
 * Builds a JavaScript-enabled WebView that shows a hosted banner page inside a FrameLayout and
 * sends links leaving that page to AdConsentStore.openUrl. showBanner throttles reloads and
 * destroys the WebView already in the layout. It then creates a new one, records the layout in
 * AdManager and posts loadBannerUrl to the main looper, which attaches the view and loads the URL.
 * The enum constant is the single instance, so lastLoadTime, hasError and clearOnShow are shared
 * by every banner it creates.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import app.ads2.AdConsentStore;

import contemporary.english.bible.BibleApplication;

import java.util.concurrent.atomic.AtomicLong;

import app.StringResIds;

public enum BannerWebLoader {
    INSTANCE;

    private static final long COOLDOWN_MS = 10000L;
    private final AdManager manager = AdManager.getInstance();

    /**
     * Starts at 0, so the first showBanner passes the cooldown.
     */
    private final AtomicLong lastLoadTime = new AtomicLong(0L);
    /**
     * Set by onReceivedError, cleared by onPageStarted and read in onPageFinished of any banner
     * WebView built here.
     */
    public boolean hasError;
    /**
     * Public flag read by showBanner: when true, the banner layout stored in AdManager is emptied
     * before a new banner is made.
     */
    public boolean clearOnShow;

    /**
     * Returns null only for a null context. The WebView is built on the application context rather
     * than the caller's.
     */
    private WebView createWebView(final Context context, final String bannerPath) {
        if (context == null) return null;

        final WebView webView = new WebView(context.getApplicationContext());
        webView.setVisibility(View.VISIBLE);

        if(!BibleApplication.lowRamDevice)webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        final android.webkit.WebSettings settings = webView.getSettings();
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(android.webkit.WebSettings.PluginState.ON);

        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);

        settings.setMediaPlaybackRequiresUserGesture(false);

        if(BibleApplication.lowRamDevice){
            settings.setRenderPriority(android.webkit.WebSettings.RenderPriority.LOW);
        }else{
            settings.setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);
        }

        // Pop-up windows get a handler only when hasChromeInstalled is true. Each new window gets
        // a throwaway WebView whose first non-empty link goes to openUrl, after which that WebView
        // is destroyed on the main looper. Returning true reports that the window was created.
        if (AppUtils.INSTANCE.hasChromeInstalled(context)) {
            webView.setWebChromeClient(new android.webkit.WebChromeClient() {
                @Override
                public boolean onCreateWindow(
                        android.webkit.WebView view,
                        boolean isDialog,
                        boolean isUserGesture,
                        android.os.Message resultMsg
                ) {
                    android.webkit.WebView newWebView = new android.webkit.WebView(view.getContext());
                    ((android.webkit.WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                    resultMsg.sendToTarget();

                    newWebView.setWebViewClient(new android.webkit.WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, final WebResourceRequest request) {
                            // The request overload delegates to the String overload, so both
                            // behave alike.
                            return shouldOverrideUrlLoading(view, request.getUrl().toString());
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, final String url) {
                            if (url != null && !url.isEmpty()) {
                                AdConsentStore.INSTANCE.openUrl(context, url);
                                // The popup does not load the link itself, and is destroyed.
                                new android.os.Handler(android.os.Looper.getMainLooper()).post(view::destroy);
                                return true;
                            }
                            return false;
                        }
                    });

                    return true;
                }
            });
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onLoadResource(final android.webkit.WebView view, String url) {}

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Links leaving the banner page are opened outside the WebView
                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                    // Example: an https link ending in bannerPath loads in place, while any other
                    // http, https or market link is opened outside and returns true. Other schemes
                    // return false and load in the WebView.
                    if (!url.endsWith(bannerPath)) {
                        AdConsentStore.INSTANCE.openUrl(context, url);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(
                    final android.webkit.WebView view,
                    final int errorCode,
                    final String description,
                    final String failingUrl
            ) {
                hasError = true;
            }

            @Override
            public void onPageStarted(final android.webkit.WebView view, final String url, final Bitmap favicon) {
                hasError = false;
            }

            @Override
            public void onPageFinished(final android.webkit.WebView view, final String url) {
                // A page whose load reported an error is made invisible once it finishes, keeping
                // its layout space.
                if (hasError) view.setVisibility(View.INVISIBLE);
            }
        });

        return webView;
    }

    /**
     * Does nothing when any argument is null, within 10 s of the last accepted load, or when
     * offline. Example: a load at 0 ms blocks a call at 4000 ms, while one at 10000 ms passes,
     * since 10000 is not below COOLDOWN_MS. lastLoadTime is set only after all checks, so offline
     * calls do not start the cooldown.
     */
    public void showBanner(final Context context, final Activity activity, final FrameLayout layout) {
        if (context == null || activity == null || layout == null) return;
        final long now = System.currentTimeMillis();
        // Reload the banner at most once per cooldown period
        if (now - lastLoadTime.get() < COOLDOWN_MS) return;
        if (!AppUtils.INSTANCE.isNetworkAvailable(context)) return;

        // The WebView already in the target layout is stopped and destroyed before a new one is
        // made.
        clearLayout(layout, activity);

        final String bannerPath = manager.getBannerPath(activity);
        if (clearOnShow && !activity.isFinishing() && !activity.isDestroyed() && manager.getBannerLayout() != null) {
            // Its banner WebView is destroyed, not only removed.
            clearLayout(manager.getBannerLayout(), activity);
            manager.getBannerLayout().removeAllViews();
        }

        lastLoadTime.set(System.currentTimeMillis());

        final WebView webView = createWebView(context, bannerPath);

        // loadBannerUrl reads the layout stored here when it runs, not the layout argument.
        manager.setBannerLayout(layout);

        if (webView != null) {
            // Posted to the main looper: a view not yet attached would hold a View.post until it is
            // attached, and only loadBannerUrl attaches it.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> loadBannerUrl(activity, webView, context, bannerPath));
        }
    }

    private void loadBannerUrl(
            final Activity activity,
            final WebView webView,
            final Context context,
            final String bannerPath
    ) {
        // This runs later from a posted task, so the activity and layout are checked again here.
        // A WebView that is not attached is destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) { webView.destroy(); return; }
        if (manager.getBannerLayout() == null) { webView.destroy(); return; }

        // The WebView is attached before loading. registerWebView and the load happen only when
        // the view has gained a parent.
        manager.getBannerLayout().addView(webView);

        if (webView.getParent() != null) {
            MobileAds.registerWebView(webView);
            // Example: for package p and activity MainActivity, the URL is
            // "<bannerBaseUrl>a/p.banner.html?f=m&i=<params>".
            webView.loadUrl(context.getResources().getString(StringResIds.bannerBaseUrl) + "a/" + context.getPackageName() + bannerPath
                    + "&i=" + AppUtils.INSTANCE.buildTrackingParams(context)
            );
        }
    }

    /**
     * Only the first child is checked, and it is destroyed only if it is a WebView and the
     * activity is alive. Plain clients replace the custom ones before destroy, so the callbacks
     * holding the context and bannerPath stop firing.
     */
    private void clearLayout(final FrameLayout layout, final Activity activity) {
        if (layout.getChildCount() > 0) {
            final View child = layout.getChildAt(0);
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && child instanceof WebView) {
                final WebView webView = (WebView) child;
                layout.removeView(webView);
                webView.stopLoading();
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(new WebChromeClient());
                webView.destroy();
            }
        }
    }
}
