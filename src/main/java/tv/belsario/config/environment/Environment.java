package tv.belsario.config.environment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The device's current network, read from the Android host through the context that the library
 * was given in init.
 */
public final class Environment {

    /**
     * Volatile, so a context set on one thread is seen by readers on others; the last setContext
     * wins.
     */
    private static volatile Context context;

    private Environment() {
    }

    public static void setContext(@NonNull Context context) {
        // Keeps the application context, so an Activity passed in is not held here.
        Environment.context = context.getApplicationContext();
    }

    /**
     * The Wi-Fi the device is connected to now; SSID and BSSID are null when it is on no Wi-Fi.
     * setContext must have been called first.
     */
    @NonNull
    public static NetworkInfo getNetworkInfo() {
        Context appContext = context;
        ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no active network.
        android.net.NetworkInfo active = connectivity.getActiveNetworkInfo();
        // Connected Ethernet or mobile data also counts as not on Wi-Fi, so
        // connectedToLocalNetwork is true only on connected Wi-Fi.
        if (null == active || !active.isConnected() || active.getType() != ConnectivityManager.TYPE_WIFI) {
            return new NetworkInfo(null, null, false);
        }
        WifiInfo wifiInfo = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        return new NetworkInfo(unquote(wifiInfo.getSSID()), wifiInfo.getBSSID(), true);
    }

    /**
     * Android quotes an SSID that is text and names an unknown one "<unknown ssid>".
     */
    @Nullable
    private static String unquote(@Nullable String ssid) {
        if (null == ssid || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // Example: "\"Home\"" becomes "Home"; a lone quote or an unquoted value is returned as it
        // is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static class NetworkInfo {

        @Nullable
        private final String ssid;

        @Nullable
        private final String bssid;

        private final boolean connectedToLocalNetwork;

        NetworkInfo(@Nullable String ssid, @Nullable String bssid, boolean connectedToLocalNetwork) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.connectedToLocalNetwork = connectedToLocalNetwork;
        }

        @Nullable
        public String getSsid() {
            return ssid;
        }

        @Nullable
        public String getBssid() {
            return bssid;
        }

        /**
         * The device cannot know the address the internet sees it by, so this is always null.
         */
        @Nullable
        public String getExternalIpAddress() {
            return null;
        }

        public boolean isConnectedToLocalNetwork() {
            return connectedToLocalNetwork;
        }
    }
}
