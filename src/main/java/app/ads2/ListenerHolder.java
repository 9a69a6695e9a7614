package app.ads2;

import java.lang.ref.WeakReference;

import androidx.browser.customtabs.CustomTabsSession;

/**
 * Gerenciador centralizado de listener singleton
 */
public enum ListenerHolder {

    INSTANCE;

    // Referência fraca para evitar memory leaks
    private static WeakReference listener;

    /**
     * Define o listener de forma segura usando WeakReference
     * Evita memory leaks mantendo referência fraca
     */
    public void setListener(CustomTabsSession listener) {
        // The field is static, so all uses share one listener. It is held only weakly and can be
        // collected.
        this.listener = new WeakReference<>(listener);
    }

}
