// Stand-in for Google User Messaging Platform (UMP consent, com.google.android.ump), which cannot be had here.
// Consent is never required here: the update succeeds, the status is NOT_REQUIRED and no form is shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final Info INFO = new Info();

    public static ConsentInformation getConsentInformation(Context context) {
        return INFO;
    }

    /** Consent is not required, so no form is shown: the listener hears a dismissal without error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    private static final class Info implements ConsentInformation {
        private volatile int status = 0;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            status = 1;
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public int getConsentStatus() { return status; }

        @Override
        public boolean canRequestAds() { return status == 1 || status == 3; }
    }
}
