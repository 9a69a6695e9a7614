package app.ads2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics manager for Firebase
 */
public enum Analytics {
    
    INSTANCE;
    
    private FirebaseAnalytics firebaseAnalytics;
    
    /**
     * Cuts the string when it exceeds the maximum length
     */
    private String truncate(String value, int maxLength) {
        // Null becomes an empty string. Values within the limit are returned unchanged.
        if (value == null) return "";
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
    
    /**
     * Logs a screen view to Firebase Analytics
     */
    private void logScreenView(Activity activity, String screenName) {
        // Checked again because this runs later on the UI thread, after trackScreen's own checks.
        if (!activity.isFinishing()) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", screenName);
            bundle.putString("screen_class", activity.getClass().getSimpleName());
            firebaseAnalytics.logEvent("screen_view", bundle);
        }
    }
    
    /**
     * Sanitizes custom event names:
     * at most 40 characters, only lowercase letters, digits and underscores
     */
    private String sanitizeEventName(String eventName) {
        // Null gives "unnamed_event". "My Event!!" becomes "my_event__", then "my_event_", then
        // "my_event".
        if (eventName == null) return "unnamed_event";
        
        // Converts to lowercase and replaces invalid characters with underscores
        String sanitized = eventName.toLowerCase()
            .replaceAll("[^a-z0-9_]", "_") // Replaces everything not alphanumeric with an underscore
            .replaceAll("_{2,}", "_")        // Removes repeated underscores
            .replaceAll("^_|_$", "");        // Removes underscores at the start/end
        
        // Prefixes names that start with a digit
        if (sanitized.matches("^[0-9].*")) {
            // "123 go" becomes "event_123_go". The prefix counts toward the 40-character cut that
            // follows.
            sanitized = "event_" + sanitized;
        }
        
        // Cuts to 40 characters
        if (sanitized.length() > 40) {
            sanitized = sanitized.substring(0, 40);
        }
        
        // Input made only of invalid characters sanitizes to nothing and is logged as
        // "custom_event".
        return sanitized.isEmpty() ? "custom_event" : sanitized;
    }
    
    /**
     * Logs a custom event to Firebase Analytics
     */
    private void logCustomEvent(String eventName, String eventId, String contentType) {
        // Sanitizes the event name
        String sanitizedEventName = sanitizeEventName(eventName);
        
        // A null or empty id or content type is left out rather than sent blank. Both are cut to
        // 100 characters.
        Bundle bundle = new Bundle();
        
        if (eventId != null && !eventId.isEmpty()) {
            String truncatedId = truncate(eventId, 100);
            bundle.putString("action", truncatedId);
        }
        
        if (contentType != null && !contentType.isEmpty()) {
            bundle.putString("label", truncate(contentType, 100));
        }
        
        firebaseAnalytics.logEvent(sanitizedEventName, bundle);
    }
    
    /**
     * Initializes Firebase Analytics
     */
    public void init(Context context) {
        // Until this runs, logEvent, logAdEvent and trackScreen do nothing.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }
    
    /**
     * Logs a generic custom event
     */
    public void logEvent(String eventName, String eventId, String contentType) {
        if (firebaseAnalytics != null) {
            logCustomEvent(eventName, eventId, contentType);
        }
    }
    
    /**
     * Logs ad events to Firebase
     */
    public void logAdEvent(String adFormat, String adUnitId, String adSource, int errorCode, String errorMessage, Bundle extras) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            
            // Standard ad parameters
            bundle.putString("ad_format", adFormat);
            // Both values are put even when null.
            bundle.putString("ad_platform", adSource);
            
            if (errorCode != 0) {
                bundle.putInt("error_code", errorCode);
            }
            
            if (errorMessage != null && !errorMessage.isEmpty()) {
                String truncatedError = truncate(errorMessage, 100);
                bundle.putString("error_message", truncatedError);
            }
            
            // Maps adUnitId to action
            bundle.putString("action", adUnitId);
            
            // Adds the extra parameters
            if (extras != null) {
                // Added last, so an extra with the same key replaces any standard parameter set
                // above.
                bundle.putAll(extras);
            }
            
            // Uses adUnitId as the event name, in lowercase
            String eventName = "ad_" + (adUnitId != null ? adUnitId.toLowerCase() : "unknown");
            // An ad unit id such as "ca-app-pub-1234/5678" holds characters an event name can't.
            eventName = sanitizeEventName(eventName);
            // A null unit id gives "ad_unknown". errorCode 0 means no error_code parameter is
            // sent.
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }
    
    /**
     * Logs a screen view after safety checks
     */
    public void trackScreen(Activity activity, String screenName) {
        if (firebaseAnalytics != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Posted to the UI thread, where logScreenView checks isFinishing again when it runs.
            activity.runOnUiThread(() -> logScreenView(activity, screenName));
        }
    }
}
