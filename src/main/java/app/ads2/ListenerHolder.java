package app.ads2;

import java.lang.ref.WeakReference;

import androidx.browser.customtabs.CustomTabsSession;

/**
 * Holds the app's one Custom Tabs session.
 */
public enum ListenerHolder {

    INSTANCE;

    // A weak reference, so holding the session leaks no memory
    private static WeakReference session;

    /**
     * Stores the session through a WeakReference
     * Avoids memory leaks by holding it weakly
     */
    public void setSession(CustomTabsSession session) {
        // The field is static, so all uses share one session. It is held only weakly and can be
        // collected.
        this.session = new WeakReference<>(session);
    }

}
