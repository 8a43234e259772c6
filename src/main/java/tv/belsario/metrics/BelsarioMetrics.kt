/*
 * Chooses one of two metrics implementations on the first init call and then forwards every other
 * call to it. The two shared fields, isInitialized and metricsImpl, hold that choice. init must
 * run first: each forwarding method checks isInitialized and, if it is false, logs a warning and
 * returns without forwarding. initPostConfig also needs init to have run, and then passes the
 * ConfigManager on to the chosen implementation.
 */
package tv.belsario.metrics

import android.content.Context
import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.config.api.ConfigManager
import tv.belsario.metrics.internal.ReceiverMetricsImpl
import tv.belsario.metrics.internal.SenderMetricsImpl
import tv.belsario.utils.Logger

class BelsarioMetrics :
    IMetrics {

    companion object {
        private const val LOG_TAG = "BelsarioMetrics"
    }

    /**
     * Assigned only inside init. Reading it earlier would throw
     * UninitializedPropertyAccessException, which the isInitialized guard in every forwarding
     * method prevents.
     */
    @VisibleForTesting lateinit var metricsImpl: IMetrics

    /**
     * Set to true once and never reset, so the implementation picked by the first init call stays
     * for this object's lifetime.
     */
    @VisibleForTesting var isInitialized: Boolean = false

    override fun init(isRemote: Boolean, context: Context) {
        // A repeat call is ignored even if it passes a different isRemote or context, so it cannot
        // swap the implementation.
        if (!isInitialized) {
            isInitialized = true

            Logger.i(LOG_TAG, "[INIT]")

            // The flag is set before this assignment runs. If a constructor here throws,
            // isInitialized stays true while metricsImpl remains unassigned.
            metricsImpl = if (isRemote) SenderMetricsImpl(context) else ReceiverMetricsImpl(context)
        } else {
            Logger.v(LOG_TAG, "[DUPLICATE_INIT] Metrics is already initialized")
        }
    }

    override fun initPostConfig(configManager: ConfigManager) {
        Logger.i(LOG_TAG, "[INIT_POST_CONFIG] isInitialized = " + isInitialized)
        // Calls made before init are dropped, not queued. The warning is the only record, so
        // initPostConfig must be called again after init.
        if (!isInitialized) {
            Logger.w(LOG_TAG, "[NOT_INITIALIZED] Call init(isRemote: Boolean, context: Context) before calling initPostConfig(configManager: ConfigManager)")
            return
        }
        metricsImpl.initPostConfig(configManager)
    }

    override fun log(event: String, attributes: JSONObject, bypassAttributeProviders: Boolean) {
        if (!isInitialized) {
            Logger.w(LOG_TAG, "[NOT_INITIALIZED] Call init(isRemote: Boolean, context: Context) before calling log()")
            return
        }
        // The flag is passed through unchanged. A caller that omits it gets false from the
        // interface's default.
        metricsImpl.log(event, attributes, bypassAttributeProviders)
    }

    override fun logToUrlWithoutDependencies(
        event: String,
        attributes: JSONObject,
        url: String
    ) {
        if (!isInitialized) {
            Logger.w(LOG_TAG, "[NOT_INITIALIZED] Call init(isRemote: Boolean, context: Context) before calling logToUrlWithoutDependencies(event: String, attributes: JSONObject, url: String)")
            return
        }
        metricsImpl.logToUrlWithoutDependencies(event, attributes, url)
    }

    override fun addCustomAttributes(attributes: JSONObject) {
        if (!isInitialized) {
            Logger.w(LOG_TAG, "[NOT_INITIALIZED] Call init(isRemote: Boolean, context: Context) before calling addCustomAttributes(attributes: JSONObject)")
            return
        }
        metricsImpl.addCustomAttributes(attributes)
    }

    override fun addDefaultAttributes(attributes: JSONObject) {
        if (!isInitialized) {
            Logger.w(LOG_TAG, "[NOT_INITIALIZED] Call init(isRemote: Boolean, context: Context) before calling addDefaultAttributes(attributes: JSONObject)")
            return
        }
        metricsImpl.addDefaultAttributes(attributes)
    }

    override fun addProvider(provider: BelsarioAttributesProvider, eventRegex: String) {
        if (!isInitialized) {
            Logger.w(LOG_TAG, "[NOT_INITIALIZED] Call init(isRemote: Boolean, context: Context) before calling addProvider(provider: BelsarioAttributesProvider, eventRegex: String)")
            return
        }
        metricsImpl.addProvider(provider, eventRegex)
    }

    override fun removeProvider(provider: BelsarioAttributesProvider) {
        if (!isInitialized) {
            Logger.w(LOG_TAG, "[NOT_INITIALIZED] Call init(isRemote: Boolean, context: Context) before calling removeProvider(provider: BelsarioAttributesProvider)")
            return
        }
        metricsImpl.removeProvider(provider)
    }

}
