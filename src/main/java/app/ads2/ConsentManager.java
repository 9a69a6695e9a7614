/*
 * Wraps the UMP consent flow in a single shared instance. requestConsent fetches consent
 * information for an activity and shows the consent form when UMP requires one. It then saves the
 * resulting status in preferences under "consentStatus" and reports success or failure to the
 * listener. canRequestAds and getConsentStatus read the ConsentInformation cached by the last
 * requestConsent call, so before that call they return false and 0.
 */
package app.ads2;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * UMP SDK wrapper for consent management.
 */
public class ConsentManager {

    /**
     * For a non-null activity, failure comes from either the info update or the form and success
     * from a form result without error; a null activity gets no callback at all.
     */
    public interface ConsentListener {
        void onConsentObtained();
        void onConsentFailed(String errorMessage);
    }

    private ConsentInformation consentInformation;

    private ConsentManager() {
        // Private constructor
    }

    public static ConsentManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Requests a consent information update, then shows the consent form.
     *
     * @param activity Activity for showing consent form
     * @param listener Callback for the consent result
     */
    public void requestConsent(Activity activity, ConsentListener listener) {
        if (activity == null) return;

        // Request consent information
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        // Stored before the update starts, so canRequestAds and getConsentStatus answer from it
        // even if the update later fails.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            () -> {
                // Consent information updated successfully

                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        // A non-null error means the form could not load or show; no status is
                        // saved in that case.
                        if (formError != null) {
                            listener.onConsentFailed(formError.getMessage());
                        } else {
                            // Consent form result

                            SharedPreferences pref = AdConsentStore.INSTANCE.getPreferences(activity.getApplicationContext());
                            if (pref != null) {
                                SharedPreferences.Editor editor = pref.edit();
                                if (editor != null) {
                                    // Read after the form closes, so the saved value is the status
                                    // after the user's choice.
                                    int status = consentInformation.getConsentStatus();
                                    editor.putInt("consentStatus", status);
                                    editor.apply();
                                }
                            }

                            listener.onConsentObtained();
                        }
                    }
                });
            },
            formError -> {
                // Error updating consent information
                listener.onConsentFailed(formError.getMessage());
            }
        );
    }

    public boolean canRequestAds() {
        return consentInformation != null && consentInformation.canRequestAds();
    }

    /**
     * Get consent status.
     * @return the consent status, or 0 if consent information was not requested yet
     */
    public int getConsentStatus() {
        // 0 is the value of ConsentStatus.UNKNOWN.
        return consentInformation != null ? consentInformation.getConsentStatus() : 0;
    }

    private abstract static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used, on the first getInstance call; class
         * initialization runs once, so every caller gets the same object.
         */
        private static final ConsentManager instance = new ConsentManager();
        static ConsentManager getInstance() { return instance; }
    }
}
