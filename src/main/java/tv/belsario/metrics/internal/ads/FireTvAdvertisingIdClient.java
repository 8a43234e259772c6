/*
 * Reads the device's ad tracking preference and advertising ID from Android secure settings. Each
 * is reported as a string, falling back to UNKNOWN whenever the value cannot be read.
 */
package tv.belsario.metrics.internal.ads;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;

import tv.belsario.utils.Logger;

public class FireTvAdvertisingIdClient implements AdvertisingIdClientInterface {

    private static final String LOG_TAG = "FireTvAdvertisingIdClient";

    private Context context;

    FireTvAdvertisingIdClient(Context context) {
        // Only the application context is kept, so the client does not hold the Context passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    @NonNull
    public String getLimitAdTracking() {

        String strAdTrackingLimited = "UNKNOWN";

        try {
            ContentResolver cr = context.getContentResolver();
            // Fire devices expose the ad tracking preference through secure settings
            boolean isAdTrackingLimited = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;
            strAdTrackingLimited = String.valueOf(isAdTrackingLimited);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
        }

        Logger.d(LOG_TAG, "Limit Ad tracking = " + strAdTrackingLimited);

        return strAdTrackingLimited;
    }

    @Override
    @NonNull
    public String getDeviceIDFA() {

        String advertisingID = "UNKNOWN";

        try {
            ContentResolver cr = context.getContentResolver();
            advertisingID = Settings.Secure.getString(cr, "advertising_id");
        } catch (Exception e) {
            Logger.d(LOG_TAG, e.getLocalizedMessage());
        }

        // getString returns null when the setting does not exist, and that null is mapped to
        // UNKNOWN so the result is never null.
        advertisingID = (null != advertisingID) ? advertisingID : "UNKNOWN";

        Logger.d(LOG_TAG, "Advertising ID = " + advertisingID);

        return advertisingID;
    }
}
