/*
 * Supplies the metrics properties reported from the receiving screen device. Default population
 * adds the device type, device ID, maker, model, a fixed SDK version string and the OS release
 * under SCREEN_ keys. Each dynamic refresh adds the ad-tracking limit and the upper-cased
 * advertising ID, looked up for the "firetv" device type. Both populate methods call the
 * superclass first, so its entries are already in the shared baseProperties object before these
 * are written.
 */
package tv.belsario.metrics.internal;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONException;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.utils.Logger;
import tv.belsario.utils.model.session.app.AppSessionModel;

public class ReceiverMetricsImpl extends BaseMetricsImpl {

    public ReceiverMetricsImpl(
            @NonNull Context context,
            @NonNull ConfigManager configManager
    ) {
        super(context, configManager);
    }

    @VisibleForTesting
    ReceiverMetricsImpl(
            @NonNull Context context,
            @NonNull ConfigManager configManager,
            @NonNull MetricsRouter router
    ) {
        super(context, configManager, router);
    }

    @Override
    protected void populateDefaultProperties() {
        // Runs first so the base entries exist before the screen-specific keys are added.
        super.populateDefaultProperties();

        // If any put throws, the failure is logged and the remaining puts in this block are
        // skipped, while earlier ones stay in place.
        try {
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE.toString(), configManager.getDeviceType());
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID.toString(), configManager.getDeviceID());
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_MAKE.toString(), Build.MANUFACTURER);
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_MODEL.toString(), Build.MODEL);
            baseProperties.put(MetricsProperties.Key.SCREEN_SDK_VERSION.toString(), "6.6.8-cast-bar-rc2");
            baseProperties.put(MetricsProperties.Key.SCREEN_OS_VERSION.toString(), Build.VERSION.RELEASE);

        } catch (JSONException e) {
            Logger.e("BaseMetricsImpl", "Error populating default metrics properties", e);
        }

    }

    @Override
    protected void populateDynamicProperties() {
        super.populateDynamicProperties();

        // Both session lookups are keyed by getDeviceType(), so the values come from the "firetv"
        // session entry.
        String limitAdTracking = AppSessionModel.getInstance().getLimitAdTracking(getDeviceType());
        String idfa = "UNKNOWN";
        idfa = AppSessionModel.getInstance().getDeviceIDFAWithUpperCase(getDeviceType());
        // The broad catch means any failure while storing these two values is logged and the
        // refresh carries on without them.
        try {
            baseProperties.put(MetricsProperties.Key.SCREEN_LIMIT_AD_TRACKING.toString(), limitAdTracking);
            baseProperties.put(MetricsProperties.Key.SCREEN_IDFA.toString(), idfa);
        } catch (Exception e) {
            Logger.e("BaseMetricsImpl", "Error adding idfa", e);
        }

    }

    @NonNull
    @Override
    protected String getDeviceType() {
        // Used as the lookup key for AppSessionModel in populateDynamicProperties.
        return "firetv";
    }
}
