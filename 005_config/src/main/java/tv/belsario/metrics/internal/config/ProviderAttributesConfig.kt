package tv.belsario.metrics.internal.config

import org.json.JSONException
import org.json.JSONObject
import tv.belsario.utils.Logger

/**
 * Configuration for provider metrics attributes collection.
 * - enable: Toggle provider attributes collection
 * - timeout: Timeout for provider attributes (milliseconds)
 */
data class ProviderAttributesConfig(
        // Toggle provider specific attributes collection
        val enable: Boolean,
        // Timeout in ms
        val timeout: Long,
) {
    companion object {
        private const val DEFAULT_ENABLE = true

        // Default timeout: 60 seconds
        private const val DEFAULT_TIMEOUT = 60_000L

        fun default(): ProviderAttributesConfig = ProviderAttributesConfig(DEFAULT_ENABLE, DEFAULT_TIMEOUT)

        /**
         * Each field falls back to its own default when absent, so a partial object such as
         * {"enable": false} keeps the 60 s timeout. optLong also coerces numeric strings; an
         * unparsable value yields the default rather than throwing.
         */
        fun fromJson(jsonObject: JSONObject): ProviderAttributesConfig =
                try {
                    ProviderAttributesConfig(
                            enable = jsonObject.optBoolean("enable", DEFAULT_ENABLE),
                            timeout = jsonObject.optLong("timeout", DEFAULT_TIMEOUT),
                    )
                } catch (e: JSONException) {
                    // The log tag is fixed, so these errors show up under BaseMetricsImpl, not
                    // this class.
                    Logger.e(
                            "BaseMetricsImpl",
                            "Error parsing provider attributes config, falling back to defaults ",
                            e
                    )
                    // Any parse failure resets both fields, not only the bad one.
                    default()
                }
    }
}
