package tv.belsario.metrics.internal.ads;

import androidx.annotation.NonNull;

/**
 * The device's advertising id and ad tracking flag, as strings; "UNKNOWN" where they can't be read.
 */
public interface AdvertisingIdClientInterface {

    /**
     * The tests see "true", "false" or "UNKNOWN".
     */
    @NonNull
    String getLimitAdTracking();

    /**
     * Callers uppercase this value with Locale.ROOT.
     */
    @NonNull
    String getDeviceIDFA();
}
