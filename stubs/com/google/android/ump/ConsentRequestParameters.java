// Stand-in for Google User Messaging Platform (UMP consent, com.google.android.ump), which cannot be had here.
// Consent is never required here: the update succeeds, the status is NOT_REQUIRED and no form is shown.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
