/*
 * Runs the subscription screen. onCreate lays out the toolbar and inset padding, shows an initial
 * price and, when the stored flags allow it and the network is up, builds the shared
 * BibleApplication.billingClient and connects. A successful connection enables the subscribe
 * button and queries details for subscriptionSku; the matching product's first offer fills in the
 * price and wires the button to launch the purchase flow behind a spinner overlay. Purchase
 * updates, and the purchase query on each resume, pass through acknowledgement. An acknowledged
 * purchase is then stored in preferences, flagged in BibleApplication.purchaseCompleted and the
 * screen restarted, so a later onResume can show a thanks dialog.
 */
package contemporary.english.bible.playedsajzf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;

import app.BaseActivity;
import app.ColorIds;
import app.IdIds;
import app.LayoutIds;
import app.StringResIds;

import reminder.ReminderScheduler;

import contemporary.english.bible.BibleApplication;
import contemporary.english.bible.manseactivi.MarvellCoasts;

import java.util.List;

/**
 * Activity whose billing client lives in the static BibleApplication.billingClient, so the client
 * is shared beyond this instance and is ended and cleared in onDestroy.
 */
public class WheatPlainl extends BaseActivity {
    /**
     * Set to this in onCreate; used as the host for the billing flow and checked before adding the
     * overlay and before showing the thanks dialog.
     */
    private AppCompatActivity activity;
    /**
     * Install id from appUtils, written as the first field of the stored purchase record.
     */
    private String deviceId;
    /**
     * Editor created once in onCreate and reused for the removeAds writes.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Static, so every instance of this screen shares the product id read from resources in
     * onCreate; it filters product details and goes into the manage-subscriptions link.
     */
    private static String subscriptionSku;
    private TextView priceText;
    private TextView toolbarTitle;
    /**
     * Counts connection attempts; starting at 1 with the check retryCount <= 10 allows at most ten
     * startConnection calls for this instance.
     */
    private int retryCount = 1;
    /**
     * Set once billing setup succeeds and never cleared here, so later connectBilling calls return
     * without reconnecting.
     */
    private boolean connected = false;
    private Button subscribeButton;

    /**
     * Spinner overlay added over the content view by launchBillingFlow; null when none has been
     * created or after removeLoadingOverlay detaches it.
     */
    private RelativeLayout loadingOverlay;

    /**
     * Name of the last mapped billing error code; an unmapped code leaves the previous value,
     * which starts empty, in the analytics event.
     */
    private String purchaseStatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge with light status bar icons, so the inset listeners below must supply
        // the padding the system no longer adds.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(LayoutIds.subscriptionActivity);

        priceText = findViewById(IdIds.priceText);
        // Initial price from adConsentStore.getStringOrDefault with "1 USD" as the default;
        // onProductDetailsResponse later replaces it with the store's formatted price.
        priceText.setText(
                adConsentStore.getStringOrDefault(baseContext, StringResIds.subscriptionPrice, "1 USD"));

        Toolbar actionBar = findViewById(IdIds.toolbar);
        setSupportActionBar(actionBar);
        ActionBar supportActionBar = getSupportActionBar();
        // The title view is looked up only when a support action bar exists, so toolbarTitle stays
        // null otherwise and the next check skips it.
        if (supportActionBar != null) {
            toolbarTitle = findViewById(IdIds.toolbarTitle);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
        if (toolbarTitle != null) {
            toolbarTitle.setText(baseContext.getResources().getString(StringResIds.subscriptionTitle));
        }
        activity = this;
        // Set the screen analytic for this screen
        if (analytics != null) {
            analytics.trackScreen(this, "Subscription");
        }
        CoordinatorLayout coordinatorLayout = findViewById(IdIds.coordinatorLayout); // Make sure you have this ID in your layout
        AppBarLayout appBarLayout = findViewById(IdIds.appBarLayout); // Make sure you have this ID in your layout
        // Apply window insets to the root layout
        if (coordinatorLayout != null) {
            // Worked example: a 0 px left system bar and an 80 px left cutout give 80 px left
            // padding; top and bottom padding are kept because the app bar takes the top inset.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                // Horizontal padding only for side insets
                int left = Math.max(systemBars.left, systemInsets.left);
                int right = Math.max(systemBars.right, systemInsets.right);
                // Apply horizontal padding only, keep the existing top padding
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });
        }
        // Apply insets only to the AppBarLayout (top bar)
        if (appBarLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                // Apply insets to the AppBarLayout
                Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                // Only the top padding changes, set to the status bar height, so the toolbar sits
                // below the status bar in edge-to-edge mode.
                v.setPadding(v.getPaddingLeft(), cutoutInsets.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        subscriptionSku = baseContext.getResources().getString(StringResIds.subscriptionSku);

        // ishephiFails is written true by onAcknowledgeResult after an acknowledged purchase;
        // canbuy defaults to 1 and any non-zero value allows buying.
        boolean ishephiFails = preferences.getBoolean("ishephiFails", false);
        boolean canBuy = (preferences.getInt("canbuy", 1) != 0);

        deviceId = appUtils.getInstallId(baseContext);

        prefsEditor = preferences.edit();
        // Written as 1 on every creation; onSubscribeClicked later overwrites it with 2.
        prefsEditor.putInt("removeAds", 1).apply();

        subscribeButton = findViewById(IdIds.subscribeButton);


        // Billing starts only when no purchase is recorded, buying is allowed and the product id
        // is non-empty. With no network none of this runs, and the button is left as the layout
        // defines it, neither enabled nor hidden here.
        if (!ishephiFails && canBuy && !subscriptionSku.isEmpty()) {
            if (appUtils.isNetworkAvailable(baseContext)) {
                // Initialize Billing Client
                appUtils.prepareBilling(baseContext);

                // Stored in the static BibleApplication field so onResume, the purchase callbacks
                // and onDestroy all reach the same client; purchase updates are routed back to
                // onPurchasesUpdated.
                BibleApplication.billingClient = BillingClient.newBuilder(BibleApplication.getAppContext())
                        .enablePendingPurchases()
                        .setListener((billingResult, purchases) -> {
                            WheatPlainl.this.onPurchasesUpdated(billingResult, purchases);
                        })
                        .build();

                connectBilling();
            }
        } else {
            // A recorded purchase, a zero canbuy or an empty product id hides the button.
            if (subscribeButton != null) {
                subscribeButton.setEnabled(false);  // disable
                subscribeButton.setVisibility(8); //   INVISIBLE 4  GONE 8
            }
        }

        // Make the "manage subscriptions" text clickable
        TextView manageSubscriptionText = findViewById(IdIds.manageSubscriptionText);
        manageSubscriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appUtils.isNetworkAvailable(baseContext)) {
                    // Opens the Play Store subscription management page for subscriptionSku and
                    // this package; without a network the tap does nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/account/subscriptions?sku=" + subscriptionSku
                                    + "&package=" + WheatPlainl.this.baseContext.getPackageName()));
                    WheatPlainl.this.adConsentStore.startActivitySafely(WheatPlainl.this, intent);
                }
            }
        });

        // Handle back press with OnBackPressedCallback
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back press goes through adConsentStore.finishActivity, the same path as the
                // toolbar up arrow.
                WheatPlainl.this.adConsentStore.finishActivity(WheatPlainl.this);
            }
        };

        // Register the callback to handle the back press
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /*---------------------------------- onDestroy -----------------------*/
    @Override
    public void onDestroy() {
        // The overlay is removed before the client is ended; the shared client is then nulled so
        // code checking BibleApplication.billingClient treats billing as unavailable.
        removeLoadingOverlay();
        endBillingConnection();
        super.onDestroy();
    }

    private void endBillingConnection() {
        if (BibleApplication.billingClient != null) {
            BibleApplication.billingClient.endConnection();
            BibleApplication.billingClient = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen the same way as back press; other items fall
        // through to the base class.
        if (item.getItemId() == android.R.id.home) {
            WheatPlainl.this.adConsentStore.finishActivity(WheatPlainl.this);
            return true;
        }
        // Handle other actions if you have them
        return super.onOptionsItemSelected(item);
    }

    /*---------------------------------- onPause -----------------------*/
    @Override
    public void onPause() {
        super.onPause();
    }

    /*-----------------------------------  onResume ------------------------------*/
    @Override
    public void onResume() {
        super.onResume();

        if (appUtils.isNetworkAvailable(baseContext)) {
            // Query existing purchases
            if (BibleApplication.billingClient != null) {
                // Each resume re-queries subscription purchases, so a purchase whose
                // acknowledgement did not complete earlier is picked up again by onQueryPurchases.
                BibleApplication.billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        (billingResult, purchasesList) -> {
                            WheatPlainl.this.onQueryPurchases(billingResult, purchasesList);
                        });

                // The flag set by onAcknowledgeResult is consumed here once, so the thanks dialog
                // appears on a single resume; it is checked only while a client exists and the
                // network is available.
                if (BibleApplication.purchaseCompleted) {
                    showThanksDialog();
                    BibleApplication.purchaseCompleted = false;
                }
            }
        }
        
        // brukShaara is reset to an empty string on every resume, whether or not billing ran.
        preferences.edit().putString("brukShaara", "").apply();
    }

    /*-------------------------------------onStop------------*/
    @Override
    public void onStop() {
        super.onStop();
    }

    private void connectBilling() {
        // Skips when no client exists or setup has already succeeded.
        if (BibleApplication.billingClient != null && !connected) {
            if (retryCount <= 10) {
                retryCount++;
                // Non-OK setup results and service disconnects both call connectBilling again at
                // once, with no delay, until retryCount passes 10.
                BibleApplication.billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Enable the button on the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing() && !isDestroyed()) {
                                        subscribeButton.setEnabled(true);
                                    }
                                }
                            });
                            connected = true;
                            // connected is set before the query, so a disconnect callback during
                            // the query returns from connectBilling without starting another
                            // connection.
                            WheatPlainl.this.querySubscriptionDetails();
                        } else {
                            WheatPlainl.this.connectBilling();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        WheatPlainl.this.connectBilling();
                    }
                });
            }
        }
    }

    private void showThanksDialog() {
        // The dialog is built on baseContext and is not cancelable, so only its OK button closes
        // it.
        Dialog dialog = new Dialog(baseContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = (ScrollView) LayoutInflater.from(baseContext).inflate(LayoutIds.thanksDialog, null);

        Button btnOK = view.findViewById(IdIds.okButton);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK dismisses the dialog, then schedules reminders through ReminderScheduler with
                // the application context.
                if (dialog.isShowing()) {
                    dialog.dismiss();

                }
                ReminderScheduler.schedule(
                        BibleApplication.getAppContext().getApplicationContext());

            }
        });

        dialog.setContentView(view);

        dialog.setCancelable(false);
        // Shown only while the hosting activity is not finishing.
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Only purchased and not yet acknowledged purchases are acted on; a pending one waits until a
     * later update or query reports it purchased. The result goes to onAcknowledgeRetryResult,
     * which on OK calls acknowledgePurchase, whose result reaches onAcknowledgeResult where the
     * purchase is recorded.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            BibleApplication.billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    (billingResult) -> WheatPlainl.this.onAcknowledgeRetryResult(purchase, billingResult));
        }
    }

    private void launchBillingFlow(ProductDetails productDetails) {
        if (BibleApplication.billingClient != null) {
            // Get the root view of the activity
            ViewGroup rootView = findViewById(android.R.id.content);
            // Remove any existing loader
            removeLoadingOverlay();
            // Create a new loading overlay
            loadingOverlay = new RelativeLayout(baseContext);
            loadingOverlay.setBackgroundColor(ContextCompat.getColor(baseContext, ColorIds.overlayBackground));
            // Add a progress bar to the overlay
            ProgressBar progressBar = new ProgressBar(baseContext, null, android.R.attr.progressBarStyleLarge);
            ViewGroup.LayoutParams progressParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            progressBar.setLayoutParams(progressParams);
            progressBar.setIndeterminate(true); // Indeterminate mode for the spinner
            // Set up the overlay to center the spinner
            RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(120, 120); // Explicit
                                                                                                          // size in
            // pixels
            progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Both additions are skipped once the activity is finishing or destroyed.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                loadingOverlay.addView(progressBar, progressLayoutParams);
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                rootView.addView(loadingOverlay);
            }

            // Only the first subscription offer is used; its offer token selects the plan passed
            // to the billing flow.
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
            if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList
                        .of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                        .build());

                // Launch the billing flow
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The flow's outcome arrives through the listener set in onCreate, which calls
                // onPurchasesUpdated.
                BibleApplication.billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        }
    }

    /**
     * Runs after the acknowledgement chain returns; any result other than OK leaves nothing
     * recorded.
     */
    private void onAcknowledgeResult(final Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Retrieve all product IDs
            List<String> products = purchase.getProducts();

            // Handle products (usually there's only one product)
            String productIds = products.isEmpty() ? "" : products.get(0);

            // Retrieve order ID, purchase time, and other details
            String purchaseToken = purchase.getPurchaseToken();
            String purchaseTimeInMillis = String.valueOf(purchase.getPurchaseTime());
            String orderId = purchase.getOrderId();
            // Null when the purchase has no account identifiers; string concatenation then writes
            // the text null.
            String accountId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : null;
            // The profile field holds the purchase state as its integer, and auto renewal is
            // written as 1 or 0.
            String profileId = String.valueOf(purchase.getPurchaseState()); // purchaseState
            String isAutoRenewing = purchase.isAutoRenewing() ? "1" : "0";

            // Build the purchase details string
            String purchaseDetails = deviceId + "|" +
                    productIds + "|" +
                    purchaseToken + "|" +
                    purchaseTimeInMillis + "|" +
                    orderId + "|" +
                    accountId + "|" +
                    profileId + "|" +
                    isAutoRenewing;

            SharedPreferences.Editor edit = preferences.edit();

            // The record is stored under purchaseInfo after appUtils.encodeParam; setting
            // ishephiFails true makes the next onCreate skip billing and hide the button.
            edit.putString("purchaseInfo", appUtils.encodeParam(purchaseDetails));
            edit.putBoolean("ishephiFails", true);
            edit.apply();

            // Register the token
            MarvellCoasts.fetchAndRegisterToken(baseContext);

            // Log the successful subscription
            if (analytics != null) {
                analytics.logEvent("Subscription", "Result", "Success");
            }

            // The flag outlives this instance because it is static in BibleApplication. The screen
            // is relaunched with a fade and the current one finished, so a later onResume can show
            // the thanks dialog.
            BibleApplication.purchaseCompleted = true;
            if (!isFinishing() && !isDestroyed()) {
                Intent intent = new Intent(WheatPlainl.this, WheatPlainl.class);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                adConsentStore.startActivitySafely(WheatPlainl.this, intent);
                adConsentStore.finishActivity(WheatPlainl.this);
            }

        }
    }

    /**
     * Guards the removal for callbacks that arrive once the activity is finishing or destroyed.
     */
    private void removeLoadingOverlayIfActive() {
        if (!isFinishing() && !isDestroyed()) {
            removeLoadingOverlay();
        }
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a list sends each purchase to handlePurchase. Any other result, or OK with a
        // null list, is mapped to a name, logged, clears the overlay and is reported with a toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                WheatPlainl.this.handlePurchase(purchase);
            }
        } else {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.ERROR:
                    purchaseStatus = "ERROR";
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    purchaseStatus = "USER_CANCELED";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    purchaseStatus = "SERVICE_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    purchaseStatus = "BILLING_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    purchaseStatus = "ITEM_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    purchaseStatus = "DEVELOPER_ERROR";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    purchaseStatus = "ITEM_ALREADY_OWNED";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    purchaseStatus = "ITEM_NOT_OWNED";
                    break;
                // These codes are matched by value; a code not listed here keeps the previous
                // purchaseStatus.
                case -1:
                    purchaseStatus = "SERVICE_DISCONNECTED";
                    break;
                case -2:
                    purchaseStatus = "FEATURE_NOT_SUPPORTED";
                    break;
                case -3:
                    purchaseStatus = "SERVICE_TIMEOUT";
                    break;
                case 12:
                    purchaseStatus = "NETWORK_ERROR";
                    break;
            }

            if (analytics != null) {
                analytics.logEvent("Subscription", "Result", "Error: " + purchaseStatus);
            }

            // The overlay is taken down on error so the screen can be used again.
            runOnUiThread(() -> {
                // Remove the loading overlay
                removeLoadingOverlayIfActive();
            });
            // Show a Toast with the purchase error message
            int duration = Toast.LENGTH_LONG;
            int gravity = Gravity.CENTER; // Center the toast
            adConsentStore.showToast(getApplicationContext(),
                    WheatPlainl.this.getResources().getString(StringResIds.purchaseError),
                    duration, gravity);
        }
    }

    /**
     * On OK, each purchased but unacknowledged subscription goes straight to acknowledgePurchase,
     * without the extra step in handlePurchase; other results and empty lists do nothing.
     */
    private void onQueryPurchases(BillingResult billingResult, List<Purchase> purchasesList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchasesList) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    WheatPlainl.this.acknowledgePurchase(purchase);
                }
            }
        }
    }

    /**
     * OK here means the first acknowledgement succeeded; acknowledgePurchase is then called for
     * the same purchase, and only its callback records it. A failed result ends the chain.
     */
    private void onAcknowledgeRetryResult(final Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            WheatPlainl.this.acknowledgePurchase(purchase);
        }
    }

    /**
     * Does nothing when there is no overlay or it has no parent; the field is cleared only after a
     * removal.
     */
    private void removeLoadingOverlay() {
        if (loadingOverlay != null && loadingOverlay.getParent() != null) {
            ((ViewGroup) loadingOverlay.getParent()).removeView(loadingOverlay);
            loadingOverlay = null;
        }
    }

    /**
     * Marks removeAds as 2 before starting the flow; without a network the tap does nothing.
     */
    private void onSubscribeClicked(ProductDetails productDetails, View view) {
        if (appUtils.isNetworkAvailable(baseContext)) {
            prefsEditor.putInt("removeAds", 2).apply();
            launchBillingFlow(productDetails);
        }
    }

    /**
     * billingResult is not checked; the list is scanned for the product whose id equals
     * subscriptionSku.
     */
    private void onProductDetailsResponse(BillingResult billingResult,
                                          List<ProductDetails> subscriptionDetailsList) {
        for (final ProductDetails productDetails : subscriptionDetailsList) {
            if (!productDetails.getProductId().equals(subscriptionSku)) {
                continue;
            }

            // A matching product without offers ends the scan, leaving the button without a click
            // listener.
            if (productDetails.getSubscriptionOfferDetails() == null
                    || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                break;
            }

            if (productDetails.getSubscriptionOfferDetails().get(0) != null) {
                // Each non-empty formatted price among the first offer's phases posts a text
                // update, so with several phases the last non-empty one is what stays shown.
                for (ProductDetails.PricingPhase pricingPhase : productDetails.getSubscriptionOfferDetails().get(0)
                        .getPricingPhases().getPricingPhaseList()) {
                    final String price = pricingPhase.getFormattedPrice();
                    if (!price.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && !isDestroyed()) {
                                    priceText.setText(WheatPlainl.this.adConsentStore.getStringOrDefault(
                                            baseContext, StringResIds.subscriptionPrice, price));
                                }
                            }
                        });
                    }
                }
            }

            // The click listener is attached only here, so the button does nothing until a
            // matching product with offers has arrived.
            subscribeButton
                    .setOnClickListener(view -> WheatPlainl.this.onSubscribeClicked(productDetails, view));
        }
    }

    /**
     * Queries a single subscription product, subscriptionSku; the results go to
     * onProductDetailsResponse.
     */
    private void querySubscriptionDetails() {
        if (BibleApplication.billingClient != null) {
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(subscriptionSku).setProductType(BillingClient.ProductType.SUBS)
                            .build());

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            BibleApplication.billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        WheatPlainl.this.onProductDetailsResponse(billingResult,
                                productDetailsList);
                    });
        }
    }

    /**
     * A null purchase is ignored. The shared client is used without a null check, and its callback
     * hands the result to onAcknowledgeResult.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase != null) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            BibleApplication.billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    (billingResult) -> {
                        WheatPlainl.this.onAcknowledgeResult(purchase, billingResult);
                    });
        }
    }

}
