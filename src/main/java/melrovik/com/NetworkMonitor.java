/*
 * Tracks the device's default network and broadcasts its state as NetworkState records on the
 * default EventBus. start registers a callback whose availability and capability events re-read
 * the active network's capabilities, while a lost network clears both flags directly. Each of
 * these events posts the flags as they stand. stop unregisters that callback, and the two getters
 * return whatever the last event left.
 */
package melrovik.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;

public class NetworkMonitor {
    private final ConnectivityManager connectivityManager;
    private boolean isConnected = false;
    private boolean isWifi = false;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(@NonNull Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void start() {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                updateNetworkStatus();
            }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                updateNetworkStatus();
            }

            @Override
            public void onLost(Network network) {
                isConnected = false;
                isWifi = false;
                notifyListener();
            }
        };

        // Until this registration runs, both flags stay false and nothing is posted, and stop has
        // nothing to unregister.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    public void stop() {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            // Clearing the field makes a second stop call do nothing.
            networkCallback = null;
        }
    }


    private void updateNetworkStatus() {
        Network net = connectivityManager.getActiveNetwork();
        // The active network is read here rather than the one handed to the callback, so both
        // events reflect the current default network; when no capabilities come back, both flags
        // drop to false.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(net);
        if (capabilities != null) {
            isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            isConnected = false;
            isWifi = false;
        }
        notifyListener();
    }

    public void notifyListener() {
        EventBus.getDefault().post(new NetworkState(isConnected, isWifi));
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isWifi() {
        return isWifi;
    }

    public record NetworkState(boolean isConnected, boolean isWifi) {

    }
}
