/*
 * Reads the provider attributes settings from JSON. Each missing key falls back to its default:
 * enabled, with a timeout of 60000, the value applied to each provider fetch. If parsing throws a
 * JSONException, the error is logged and the whole default() config is returned.
 */
package tv.belsario.metrics.internal.config

import org.json.JSONException
import org.json.JSONObject
import tv.belsario.utils.Logger

data class ProviderAttributesConfig(
    val enable: Boolean,
    val timeout: Long
) {
    companion object {
        private const val DEFAULT_ENABLE = true
        private const val DEFAULT_TIMEOUT = 60000L

        fun fromJson(jsonObject: JSONObject): ProviderAttributesConfig {
            return try {
                ProviderAttributesConfig(
                    enable = jsonObject.optBoolean("enable", DEFAULT_ENABLE),
                    timeout = jsonObject.optLong("timeout", DEFAULT_TIMEOUT)
                )
            } catch (e: JSONException) {
                Logger.e(
                    "BaseMetricsImpl",
                    "Error parsing provider attributes config, falling back to defaults ",
                    e
                )
                default()
            }
        }

        fun default(): ProviderAttributesConfig {
            return ProviderAttributesConfig(enable = DEFAULT_ENABLE, timeout = DEFAULT_TIMEOUT)
        }
    }
}
