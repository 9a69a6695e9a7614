// Stand-in for `sdk.SdkManager`, an unnamed third-party SDK that BibleApplication starts and switches on.
// It cannot be had here; this one only keeps its switch and does nothing else.
package sdk;

import android.content.Context;

public final class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    private volatile boolean enabled;

    public static void init(Context context) {
    }

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
