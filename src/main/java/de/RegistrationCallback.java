/*
 * Two callbacks, each handed a result string: one for failure, one for success.
 */
package de;

/**
 * Outcome of BackendRegistry.register.
 */
public interface RegistrationCallback {

    void onError(String result);

    void onSuccess(String result);
}
