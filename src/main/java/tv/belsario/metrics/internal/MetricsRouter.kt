/*
 * Delivers one event to two destinations, a Belsario URL and a Mixpanel URL, each with its own
 * case-insensitive event filter. The URLs, filters and token are re-read from the config manager's
 * metricsConfig on every send, so config changes apply to the next event, and a thrown exception
 * or a null value reads as empty. An empty URL skips that destination, while an empty filter
 * becomes ".*" and lets every event through. Before each transmit, the properties are sanitized
 * with the attribute filter.
 */
package tv.belsario.metrics.internal

import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import java.util.regex.Pattern
import tv.belsario.config.api.ConfigManager
import tv.belsario.metrics.MetricsProperties
import tv.belsario.utils.Logger

/**
 * Lets tests inject a transport; the secondary constructor below creates its own MetricsTransport.
 */
class MetricsRouter @VisibleForTesting constructor(
    private val configManager: ConfigManager,
    private val metricsTransport: MetricsTransport
) {

    constructor(configManager: ConfigManager) : this(configManager, MetricsTransport())

    private val belsarioURL: String
        get() {
            return try {
                configManager.metricsConfig?.belsarioURL ?: ""
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Exception thrown when getting belsario URL", e)
                ""
            }
        }

    private val belsarioFilter: String
        get() {
            val filter = try {
                configManager.metricsConfig?.belsarioFilter ?: ""
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Exception thrown when getting belsario filter", e)
                ""
            }

            // With no filter configured, ".*" is returned, and find succeeds on any event name,
            // including an empty one.
            return if (TextUtils.isEmpty(filter)) ".*" else filter
        }

    private val mixpanelURL: String
        get() {
            return try {
                configManager.metricsConfig?.mixpanelURL ?: ""
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel URL", e)
                ""
            }
        }

    private val mixpanelToken: String
        get() {
            return try {
                configManager.metricsConfig?.mixpanelToken ?: ""
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel token", e)
                ""
            }
        }

    private val mixpanelFilter: String
        get() {
            val filter = try {
                configManager.metricsConfig?.mixpanelFilter ?: ""
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel filter", e)
                ""
            }

            return if (TextUtils.isEmpty(filter)) ".*" else filter
        }

    /**
     * Passed to sanitizeProperties for the attribute keys, not matched against event names.
     */
    private val attributeFilter: String
        get() {
            val filter = try {
                configManager.metricsConfig?.attributeFilter ?: ""
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Exception thrown when getting attribute filter", e)
                ""
            }

            return if (TextUtils.isEmpty(filter)) ".*" else filter
        }

    /**
     * The same properties object goes to both destinations; the token is added only after the
     * Belsario send, so the Belsario payload never carries it.
     */
    fun send(event: String, properties: MetricsProperties) {
        send(event, properties, belsarioURL, belsarioFilter)
        // put runs even when the token is empty, and since the object is shared the caller's
        // properties keep the token afterwards.
        properties.put(MetricsProperties.Key.token, mixpanelToken)
        send(event, properties, mixpanelURL, mixpanelFilter)
    }

    @VisibleForTesting
    fun send(event: String, properties: MetricsProperties, url: String, filter: String) {

        // Needs both a non-empty URL and an event that passes the filter; sanitizeProperties runs
        // on the shared object, so the Mixpanel send gets properties already sanitized by the
        // Belsario send when that send went out.
        if (!TextUtils.isEmpty(url) && shouldLog(event, filter)) {

            properties.sanitizeProperties(attributeFilter)
            metricsTransport.encodeAndTransmitData(event, properties.properties, url, null)
        }
    }

    @VisibleForTesting
    fun shouldLog(event: String, filter: String): Boolean {
        try {
            val eventPattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE)
            val eventMatcher = eventPattern.matcher(event)
            // find matches anywhere in the name, so the filter "play" accepts "VIDEO_PLAYBACK"
            // regardless of case.
            return eventMatcher.find()
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Exception thrown when checking event filter: ", e)
        }
        // An invalid filter pattern is logged and treated as a match, so the event is still sent.
        return true
    }

    companion object {
        private const val LOG_TAG = "MetricsRouter"
    }
}
