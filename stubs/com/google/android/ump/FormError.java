// Stand-in for Google User Messaging Platform (UMP consent, com.google.android.ump), which cannot be had here.
// Consent is never required here: the update succeeds, the status is NOT_REQUIRED and no form is shown.
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() { return message; }
}
