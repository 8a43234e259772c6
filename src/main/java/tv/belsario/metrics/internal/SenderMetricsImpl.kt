/*
 * Adds remote-side device fields to the metrics property set shared with BaseMetricsImpl, always
 * after the base override has run. Default properties hold a fixed "Android" type, the device ID
 * from ConfigManager and the hardware make and model. Dynamic properties hold the ad tracking
 * state and the uppercased advertising ID.
 */
package tv.belsario.metrics.internal

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONException
import tv.belsario.config.api.ConfigManager
import tv.belsario.metrics.MetricsProperties
import tv.belsario.utils.Logger

class SenderMetricsImpl(context: Context) : BaseMetricsImpl(context) {
    override val deviceType: String
        get() = "android"

    override fun populateDefaultProperties(configManager: ConfigManager) {
        super.populateDefaultProperties(configManager)

        // The four puts share one try, so a JSONException stops the later ones while keys written
        // earlier remain.
        try {
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString(), "Android")
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_ID.toString(), configManager.getDeviceID())
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_MAKE.toString(), Build.MANUFACTURER)
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_MODEL.toString(), Build.MODEL)
        } catch (e: JSONException) {
            Logger.e(LOG_TAG, "Error populating default metrics properties: ", e)
        }
    }

    override fun populateDynamicProperties() {
        super.populateDynamicProperties()

        // These values are read outside the try, so failures from the client are not caught by the
        // handler below.
        val limitAdTracking: String = advertisingIdClient.limitAdTracking
        val idfa = advertisingIdClient.deviceIDFA.uppercase(Locale.ROOT)

        try {
            baseProperties.put(MetricsProperties.Key.REMOTE_LIMIT_AD_TRACKING.toString(), limitAdTracking)
            baseProperties.put(MetricsProperties.Key.IDFA.toString(), idfa)
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Error adding idfa")
        }
    }
}
