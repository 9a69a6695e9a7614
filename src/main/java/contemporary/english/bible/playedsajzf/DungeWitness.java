/*
 * Shows a web page in a WebView whose address comes from the "whoUrl" intent extra; a value
 * shorter than five characters is appended to the base_url string resource. A WebViewClient keeps
 * the per-page error flag (cleared when a page starts, set by a main-frame error, read when it
 * finishes) and sends mail, phone, SMS and map links to other apps through intents. Only when
 * Chrome is present does a WebChromeClient drive the progress bar, silence JavaScript dialogs and
 * hand popup URLs to adConsentStore. Back steps through the WebView history before finishing, and
 * the lifecycle methods pause, resume and finally destroy the WebView.
 */
package contemporary.english.bible.playedsajzf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contemporary.english.bible.BibleApplication;

import androidx.activity.OnBackPressedCallback;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.graphics.Insets;

import app.BaseActivity;
import app.IdIds;
import app.LayoutIds;
import app.StringResIds;

import app.ads2.SnackbarHelper;

public class DungeWitness extends BaseActivity {
  /**
   * Set once in onCreate and nulled in onDestroy; onPause and onResume check for null, so they do
   * nothing after destruction.
   */
  private WebView webView;
  private String url;
  /**
   * Written only by the WebViewClient callbacks through the static accessors, all on the main
   * thread.
   */
  private boolean pageError;
  private AppCompatActivity activity;
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Edge-to-edge window; the system bar insets are applied as padding to the root view below.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    new WindowInsetsControllerCompat(getWindow(),getWindow().getDecorView()).setAppearanceLightStatusBars(false);
    activity = this;
    setContentView(LayoutIds.activity_web);

    final ProgressBar progressBar = findViewById(IdIds.progress_bar);
    progressBar.setVisibility(View.GONE);
    progressBar.setProgress(0);

    webView = findViewById(IdIds.web_view);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      url = extras.getString("whoUrl", "");
      // A missing extra yields "" rather than null, so an empty screen name may be tracked.
      if(url!=null) if(analytics!=null) analytics.trackScreen(this,url);
    }

    final View rootView = findViewById(IdIds.root_view);
    if (rootView != null) { ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
        });
    }


    if (webView != null) {

      // Skipped on low-RAM devices, where the default layer type is kept.
      if(!BibleApplication.lowRamDevice) webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

      WebSettings webSettings = webView.getSettings();
      // Allow the WebView to accept third-party cookies
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      // Without this client nothing updates the progress bar past the 0 set in onPageStarted, and
      // no popup WebView is supplied.
      if (appUtils.hasChromeInstalled(baseContext)) {

        // Popup windows get their own WebView
        webView.setWebChromeClient(new WebChromeClient() {
          @Override
          public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(view.getContext());

            // URLs opened in the popup are passed on to the navigator
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                    if (newUrl != null && !newUrl.isEmpty()) {
                        adConsentStore.openUrl(baseContext, newUrl);
                    }
                    // The navigator alone opens it: the popup WebView loads nothing and is
                    // destroyed once this callback has returned.
                    new Handler(Looper.getMainLooper()).post(view::destroy);
                    return true;
                }
            });

            // Handing the new WebView to the transport and sending the message is what completes
            // the page's window.open request; returning true without it would leave the popup
            // unattached.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
          }

          @Override
          public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
          }

          @Override
          public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Cancelling and returning true shows no dialog: alert returns at once, confirm
            // returns false and prompt returns null to the page.
            result.cancel();
            return true;
          }

          @Override
          public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel(); // Auto-close confirm popup
            return true;
          }

          @Override
          public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel(); // Auto-close prompt popup
            return true;
          }
        });
      }

      webSettings.setJavaScriptEnabled(true);
      // Together with multiple-window support, this lets scripts open popups, which reach
      // onCreateWindow above.
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setDomStorageEnabled(true);
      webSettings.setSupportMultipleWindows(true);
      webSettings.setMediaPlaybackRequiresUserGesture(false);
      MobileAds.registerWebView(webView);
      webView.setWebViewClient(new WebViewClient() {
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          progressBar.setVisibility(View.GONE);
          // onPageFinished also fires for a failed main frame, so the error page is kept hidden
          // instead of shown.
          if(hasPageError(DungeWitness.this)) getWebView(DungeWitness.this).setVisibility(View.INVISIBLE);
          // A page that loads after a failed one is shown again.
          else getWebView(DungeWitness.this).setVisibility(View.VISIBLE);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          // Cleared before each load so an error from the previous page cannot hide the new one.
          setPageError(DungeWitness.this, false);
          getWebView(DungeWitness.this).requestFocus();
          progressBar.setProgress(0);
          progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          // Failures of images, scripts or ads inside the page leave the flag unset, so the page
          // stays visible.
          if (request.isForMainFrame()) { // Only handle main frame errors
            setPageError(DungeWitness.this, true);
          }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Stays false for http, https and any unlisted scheme, letting the WebView load those
          // itself; true means the app took the link or dropped it.
          boolean handled = false; // Flag to track if URL was handled

          // Handle mailto links
          if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            // Missing parts become empty strings, so "mailto:" with no recipient still builds an
            // EXTRA_EMAIL array holding one empty string.
            String to = (mailTo.getTo() != null) ? mailTo.getTo() : "";
            String subject = (mailTo.getSubject() != null) ? mailTo.getSubject() : "";
            String body = (mailTo.getBody() != null) ? mailTo.getBody() : "";

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            // The rfc822 type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            try {
              startActivity(Intent.createChooser(emailIntent, "Send email using:"));
            } catch (ActivityNotFoundException e) {
              FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Marked handled even when no app was found, so the WebView never tries to load the
            // mailto URL as a page.
            handled = true;
          }

          // Handle tel: links
          if (url.startsWith("tel:")) {
            // Use Intent.ACTION_DIAL to avoid needing CALL_PHONE permission
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
              adConsentStore.startActivitySafely(DungeWitness.this, intent);
            } catch (ActivityNotFoundException e) {
              FirebaseCrashlytics.getInstance().recordException(e);
            }
            handled = true;
          }

          // Handle sms: and smsto: links
          if (url.startsWith("sms:") || url.startsWith("smsto:")) {
            // Use Intent.ACTION_VIEW for SMS
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
              adConsentStore.startActivitySafely(DungeWitness.this, intent);
            } catch (ActivityNotFoundException e) {
              FirebaseCrashlytics.getInstance().recordException(e);
            }
            handled = true;
          }

          // whatsapp: links are swallowed
          if (url.startsWith("whatsapp:")) {
            handled = true;
          }

          // Handle map: links (converting to a Google Maps query)
          if (url.startsWith("map:")) {
            String mapUrl = "http://maps.google.com/maps?q=" + url.substring("map:".length());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
            try {
              adConsentStore.startActivitySafely(DungeWitness.this, intent);
            } catch (ActivityNotFoundException e) {
              FirebaseCrashlytics.getInstance().recordException(e);
            }
            handled = true;
          }

          return handled;
        }
      });

      // With no extras url stays null and the no-connection snackbar is shown even when online.
      if (appUtils.isNetworkAvailable(baseContext) && url != null) {
        // A short value such as "gen" loads base_url followed by "gen/", and an empty extra loads
        // base_url followed by "/".
        if(url.length() < 5) webView.loadUrl(baseContext.getResources().getString(StringResIds.base_url) + url + "/");
        else {webView.loadUrl(url);}

      }
      else {
        SnackbarHelper.INSTANCE.showSnackbar(baseContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(StringResIds.no_connection)), "LONG", 0);
      }
    }


    // Enabled from the start, so every back press comes here instead of the default finish.
    OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
      @Override
      public void handleOnBackPressed() {
        if (getWebView(DungeWitness.this) != null) {
          if (getWebView(DungeWitness.this).canGoBack()) {
            getWebView(DungeWitness.this).goBack();
            return;
          }
        }
        // Reached only when the WebView is gone or already on its first history entry.
        adConsentStore.finishActivity(DungeWitness.this);

      }
    };
    this.getOnBackPressedDispatcher().addCallback(this, callback);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (webView != null) {
      // If the WebView is still attached to a parent, remove it first
      ViewGroup parent = (ViewGroup) webView.getParent();
      // Detached in every case: in onDestroy the activity already counts as destroyed.
      if (parent != null) parent.removeView(webView);

          // The check below never holds here, as isDestroyed is already true; the WebView was
          // detached above. In every case it is then emptied and destroyed.
          if (this.activity != null) {
            if (!this.activity.isFinishing()) {


              if (!this.activity.isDestroyed()) {
                if (parent != null) {
                  parent.removeView(webView);
                }

              }
            }
          }


          // Remove any child views within the WebView itself
          webView.removeAllViews();

          // Destroy the WebView
          webView.destroy();

          // Nullify the reference to allow garbage collection

          webView = null;
      }
    }   

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // The event is still passed to super, so the return value comes from the base class.
      adConsentStore.finishActivity(this);
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause(){
    super.onPause();
    // The WebView is paused and resumed whatever the connectivity, so it never stays paused
    // after a resume nor runs in the background.
    if (webView != null) {
      if (webView != null) {
        webView.onPause();
      }

    }
  }

  @Override
  public void onResume(){
    super.onResume();
    if (webView != null) {

      if (webView != null) {
        webView.onResume();
      }

    }
  }


  /**
   * Accessors used by the anonymous callbacks to reach the activity's WebView and error flag.
   */
  static WebView getWebView(DungeWitness theActivity) {
    return theActivity.webView;
  }

  static boolean hasPageError(DungeWitness theActivity) {
    return theActivity.pageError;
  }

  static void setPageError(DungeWitness theActivity, boolean pageError) {
    theActivity.pageError = pageError;
  }
}
