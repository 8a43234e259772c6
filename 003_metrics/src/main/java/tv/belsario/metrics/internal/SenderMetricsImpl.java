/*
 * Supplies the metrics properties reported from the sending Android device, mirroring the receiver
 * variant but under REMOTE_ keys. Default population adds a fixed "Android" device type, the
 * config device ID, the maker and the model. Each dynamic refresh adds the ad-tracking limit and
 * the advertising ID for the "android" device type. Superclass population runs first in both
 * methods.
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

public class SenderMetricsImpl extends BaseMetricsImpl {

    public SenderMetricsImpl(
            @NonNull Context context,
            @NonNull ConfigManager configManager
    ) {
        super(context, configManager);
    }

    @VisibleForTesting
    public SenderMetricsImpl(
            @NonNull Context context,
            @NonNull ConfigManager configManager,
            @NonNull MetricsRouter router
    ) {
        super(context, configManager, router);
    }

    @Override
    protected void populateDefaultProperties() {
        super.populateDefaultProperties();

        try {
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString(), "Android");
            // The same config device ID is stored twice, under IDFV and under REMOTE_DEVICE_ID.
            baseProperties.put(MetricsProperties.Key.IDFV.toString(), configManager.getDeviceID());
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_ID.toString(), configManager.getDeviceID());
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_MAKE.toString(), Build.MANUFACTURER);
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_MODEL.toString(), Build.MODEL);

        } catch (JSONException e) {
            Logger.e("BaseMetricsImpl", "Error populating default metrics properties", e);
        }
    }

    @Override
    protected void populateDynamicProperties() {
        super.populateDynamicProperties();

        String limitAdTracking = AppSessionModel.getInstance().getLimitAdTracking(getDeviceType());
        String idfa = "UNKNOWN";
        // The IDFA is upper-cased here on the returned value. This line sits outside the try, so
        // exceptions from it are not caught below.
        idfa = AppSessionModel.getInstance().getDeviceIDFA(getDeviceType()).toUpperCase();
        try {
            baseProperties.put(MetricsProperties.Key.REMOTE_LIMIT_AD_TRACKING.toString(), limitAdTracking);
            baseProperties.put(MetricsProperties.Key.IDFA.toString(), idfa);
        } catch (Exception e) {
            Logger.e("BaseMetricsImpl", "Error adding idfa", e);
        }

    }

    @NonNull
    @Override
    protected String getDeviceType() {
        // Lowercase lookup key for AppSessionModel, distinct from the "Android" value stored as
        // REMOTE_DEVICE_TYPE.
        return "android";
    }
}
