/*
 * Extends the base metrics implementation with receiver-device fields. Default properties add the
 * device type and ID from the config manager, plus manufacturer, model, SDK version and OS version
 * from the build. Dynamic properties add the ad-tracking limit flag and an upper-cased advertising
 * ID from the advertising ID client. Each override calls the superclass first, then writes into
 * the shared baseProperties object, and any errors are logged rather than rethrown.
 */
package tv.belsario.metrics.internal;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.utils.Logger;

/**
 * Metrics implemented for Receiver.
 */
public class ReceiverMetricsImpl extends BaseMetricsImpl {

    public ReceiverMetricsImpl(@NonNull Context context, @NonNull ConfigManager configManager,
                               @Nullable JSONObject customAttributes) {
        super(context, configManager, customAttributes);
    }

    /**
     * Package-private so tests can supply their own MetricsRouter; the public constructor leaves
     * the router to the base class.
     */
    @VisibleForTesting
    ReceiverMetricsImpl(@NonNull Context context, @NonNull ConfigManager configManager,
                        @Nullable JSONObject customAttributes, @NonNull MetricsRouter router) {
        super(context, configManager, customAttributes, router);
    }

    @Override
    protected void populateDefaultProperties() {
        // The base properties are populated first, so these screen keys are added on top and
        // replace any same-named entries.
        super.populateDefaultProperties();
        // A JSONException stops the remaining puts, so keys after the failing one stay unset.
        try {
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE.toString(), configManager.getDeviceType());
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID.toString(), configManager.getDeviceID());
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_MAKE.toString(), Build.MANUFACTURER);
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_MODEL.toString(), Build.MODEL);
            baseProperties.put(MetricsProperties.Key.SCREEN_SDK_VERSION.toString(), "5.0.0-beta2");
            baseProperties.put(MetricsProperties.Key.SCREEN_OS_VERSION.toString(), Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Logger.e("BaseMetricsImpl", "Error populating default metrics properties: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void populateDynamicProperties() {
        // Reads the ad-tracking flag and advertising ID from the client each time this runs, on
        // top of the base dynamic properties.
        super.populateDynamicProperties();
        String limitAdTracking = advertisingIdClient.getLimitAdTracking();
        String idfa = "UNKNOWN";
        idfa = advertisingIdClient.getDeviceIDFA().toUpperCase();

        try {
            baseProperties.put(MetricsProperties.Key.SCREEN_LIMIT_AD_TRACKING.toString(),
                    limitAdTracking);
            baseProperties.put(MetricsProperties.Key.SCREEN_IDFA.toString(), idfa);
        } catch (Exception e) {
            Logger.e("BaseMetricsImpl", "Error adding idfa");
        }
    }

    /**
     * Replaces the base class's device type with a fixed value for this receiver.
     */
    @NonNull
    @Override
    protected String getDeviceType() {
        return "firetv";
    }
}
