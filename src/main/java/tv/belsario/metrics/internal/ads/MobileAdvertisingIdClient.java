/*
 * Obtains the limit-ad-tracking flag and the advertising ID from Google Play services. Either
 * value falls back to UNKNOWN when the lookup throws, for example when Play services is
 * unavailable.
 */
package tv.belsario.metrics.internal.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import tv.belsario.utils.Logger;

public class MobileAdvertisingIdClient implements AdvertisingIdClientInterface {

    private static final String LOG_TAG = "MobileAdvertisingIdClient";

    private final Context context;

    MobileAdvertisingIdClient(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    @NonNull
    public String getLimitAdTracking() {

        String strAdTrackingLimited = "UNKNOWN";

        try {
            // getAdvertisingIdInfo blocks and throws on the main thread, so a call from there
            // yields UNKNOWN. Each method repeats the lookup rather than sharing one result.
            boolean isAdTrackingLimited = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
            strAdTrackingLimited = String.valueOf(isAdTrackingLimited);

        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
        }

        Logger.v(LOG_TAG, "Limit Ad tracking = " + strAdTrackingLimited);
        return strAdTrackingLimited;
    }

    @Override
    @NonNull
    public String getDeviceIDFA() {

        String idfa = "UNKNOWN";

        try {
            // As with the flag above, any exception keeps the UNKNOWN default.
            idfa = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error getting IDFA " + e.getMessage());
        }

        Logger.v(LOG_TAG, "IDFA = " + idfa);

        return idfa;
    }


}
