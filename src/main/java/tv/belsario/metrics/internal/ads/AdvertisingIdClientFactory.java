package tv.belsario.metrics.internal.ads;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Picks the ad id client for a device type: Fire TV keeps its ad settings in secure settings,
 * other devices ask Google Play services.
 */
public final class AdvertisingIdClientFactory {

    /**
     * Compared by exact, case-sensitive equality, so "FireTV" gets the mobile client.
     */
    private static final String FIRE_TV = "firetv";

    private AdvertisingIdClientFactory() {
    }

    @NonNull
    public static AdvertisingIdClientInterface getAdvertisingIdClient(@NonNull Context context, @NonNull String deviceType) {
        // Any other value gets MobileAdvertisingIdClient, including null.
        return FIRE_TV.equals(deviceType) ? new FireTvAdvertisingIdClient(context) : new MobileAdvertisingIdClient(context);
    }
}
