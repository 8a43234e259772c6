/*
 * Adds screen-side device fields to the metrics property set shared with BaseMetricsImpl. Each
 * override calls its base version first and then writes its own keys. Default properties hold the
 * device type and ID from ConfigManager plus the hardware make and model. Dynamic properties hold
 * the ad tracking state, the uppercased advertising ID and, if a config manager is set, the device
 * ID as IDFV.
 */
package tv.belsario.metrics.internal

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONException
import tv.belsario.config.api.ConfigManager
import tv.belsario.metrics.MetricsProperties
import tv.belsario.utils.Logger

class ReceiverMetricsImpl(context: Context) : BaseMetricsImpl(context) {
    override val deviceType: String
        get() = "firetv"

    override fun populateDefaultProperties(configManager: ConfigManager) {
        super.populateDefaultProperties(configManager)

        try {
            baseProperties.apply {
                // A JSONException from any put skips the puts after it, but keys already written
                // stay in place.
                put(MetricsProperties.Key.SCREEN_DEVICE_TYPE.name, configManager.deviceType)
                put(MetricsProperties.Key.SCREEN_DEVICE_ID.name, configManager.deviceID)
                put(MetricsProperties.Key.SCREEN_DEVICE_MAKE.name, Build.MANUFACTURER)
                put(MetricsProperties.Key.SCREEN_DEVICE_MODEL.name, Build.MODEL)
            }
        } catch (e: JSONException) {
            Logger.e(LOG_TAG, "Error populating default metrics properties: ", e)
        }
    }

    override fun populateDynamicProperties() {
        super.populateDynamicProperties()

        // Both advertising values are read outside the try, so an exception from the client here
        // reaches the caller instead of the log below.
        val limitAdTracking: String =
            advertisingIdClient.limitAdTracking
        // Uppercasing uses Locale.ROOT so the value does not change with the device locale.
        val idfa = advertisingIdClient.deviceIDFA.uppercase(
            Locale.ROOT
        )

        try {
            baseProperties.apply {
                put(
                    MetricsProperties.Key.SCREEN_LIMIT_AD_TRACKING.name,
                    limitAdTracking
                )

                put(MetricsProperties.Key.SCREEN_IDFA.name, idfa)

                // When the nullable configManager is null, no IDFV entry is written.
                configManager?.let {
                    baseProperties.put(
                        MetricsProperties.Key.SCREEN_IDFV.name,
                        it.deviceID
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Error adding idfa", e)
        }
    }
}
