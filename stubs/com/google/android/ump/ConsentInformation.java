// Stand-in for Google User Messaging Platform (UMP consent, com.google.android.ump), which cannot be had here.
// Consent is never required here: the update succeeds, the status is NOT_REQUIRED and no form is shown.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);

    /** 0 UNKNOWN, 1 NOT_REQUIRED, 2 REQUIRED, 3 OBTAINED. */
    int getConsentStatus();

    boolean canRequestAds();

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
