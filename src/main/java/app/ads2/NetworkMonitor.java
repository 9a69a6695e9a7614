package app.ads2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import contemporary.english.bible.BibleApplication;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Network connectivity monitor that tells the app when the network becomes available.
 * 
 * Use:
 * <pre>
 * NetworkMonitor monitor = new NetworkMonitor(context, () -> {
 *     // Runs when the network becomes available
 *     loadData();
 * });
 * 
 * monitor.register();
 * 
 * monitor.unregister();
 * </pre>
 */
public final class NetworkMonitor {
    
    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private final Runnable callback;
    /**
     * Reentrant because register holds it while calling setConnected.
     */
    private final ReentrantLock stateLock = new ReentrantLock();
    
    /**
     * Volatile, so other threads never see a stale network state.
     * volatile gives visibility across threads without a costly lock.
     */
    private volatile boolean connected = false;
    
    /**
     * Whether the callback is registered
     * Guarded by stateLock for consistency
     */
    private boolean registered = false;
    
    /**
     * Creates the NetworkMonitor
     * 
     * @param context Context of the app (the application context is taken from it)
     * @param callback Callback to run when the network becomes available
     */
    public NetworkMonitor(Context context, Runnable callback) {
        this.callback = callback;
        // The application context keeps the monitor from holding an activity.
        final Context appContext = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        this.networkCallback = new ConnectivityManager.NetworkCallback() {
            
            @Override
            public void onAvailable(Network network) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                // The network counts as connected only when validated. Null capabilities count as
                // offline.
                boolean hasInternet = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                setConnected(hasInternet, "available");
            }
            
            @Override
            public void onLost(Network network) {
                // Below Android 7 every matching network reports here, so another validated
                // network that is still up keeps the monitor connected.
                Network active = connectivityManager.getActiveNetwork();
                NetworkCapabilities activeCaps = active != null && !active.equals(network)
                        ? connectivityManager.getNetworkCapabilities(active) : null;
                if (activeCaps != null && activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    setConnected(true, "lost");
                    return;
                }
                setConnected(false, "lost");
            }
            
            @Override
            public void onUnavailable() {
                setConnected(false, "unavailable");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                setConnected(hasInternet, "capabilities");
            }
        };
    }
    
    /**
     * Updates the connectivity state thread-safely and runs the callback on connecting.
     */
    private void setConnected(boolean status, String source) {
        // The callback runs while the lock is held, on the thread that reported the change. It
        // fires only on a change to connected, never twice in a row, and its exceptions are
        // dropped.
        stateLock.lock();
        try {
            // Nothing to do when nothing changed
            if (connected == status) {
                return;
            }
            
            connected = status;
            // Mirrors the state into the app-wide flag.
            BibleApplication.networkAvailable = status;

            if (status && callback != null) {
                try {
                    callback.run();
                } catch (Exception ignored) {}
            }
            
        } finally {
            stateLock.unlock();
        }
    }
    
    /**
     * Registers the network monitor.
     * 
     * Safe to call more than once.
     */
    public void register() {
        stateLock.lock();
        try {
            if (registered) {
                return;
            }
            
            // Picks the strategy by Android version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Before Android 7: a specific NetworkRequest
                NetworkRequest.Builder builder = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                
                // Below Android 7, only networks with validated internet are tracked. From Android
                // 7, the default network is followed.
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            } else {
                // Android 7+: the simpler default-network callback
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
            
            // Checks the initial connection state
            Network activeNetwork = connectivityManager.getActiveNetwork();
            // The check runs after registering the callback, so a change in between is still
            // reported. If the network is already validated, the callback runs synchronously
            // inside register.
            NetworkCapabilities caps = activeNetwork != null 
                    ? connectivityManager.getNetworkCapabilities(activeNetwork) 
                    : null;
            boolean hasConnection = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            setConnected(hasConnection, "inicial");
            // Set last, so a registration that throws leaves the monitor unregistered and a later
            // call tries again.
            registered = true;
            
        } finally {
            stateLock.unlock();
        }
    }
    
    /**
     * Unregisters the network monitor.
     * 
     * Thread-safe and idempotent.
     */
    public void unregister() {
        stateLock.lock();
        try {
            if (!registered) {
                return;
            }
            
            // connected is left as it was, so registering again while still online does not run
            // the callback again.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            registered = false;
            
        } finally {
            stateLock.unlock();
        }
    }
    
}
