/*
 * Collects events, adds custom, fixed and per-call device properties and, if enabled, attributes
 * from registered providers, then hands each event to a MetricsRouter for delivery. Until
 * initPostConfig supplies a config manager in active mode, log queues every event in
 * savedMetricsModels. initPostConfig then reads the provider-attribute settings, builds the
 * router, fills the fixed properties and replays the queue in order. log merges customProperties
 * and baseProperties under the instance's monitor, the same monitor that the two add methods hold.
 * Subclasses supply deviceType, which is passed to the advertising ID factory, and may extend the
 * two populate methods.
 */
package tv.belsario.metrics.internal

import android.content.Context
import android.util.Pair
import androidx.annotation.VisibleForTesting
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.environment.Environment
import tv.belsario.metrics.IMetrics
import tv.belsario.metrics.MetricsProperties
import tv.belsario.metrics.BelsarioAttributesProvider
import tv.belsario.metrics.internal.ads.AdvertisingIdClientFactory
import tv.belsario.metrics.internal.ads.AdvertisingIdClientInterface
import tv.belsario.metrics.internal.commands.CollectAttributesCommand
import tv.belsario.metrics.internal.config.ProviderAttributesConfig
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * **BaseMetricsImpl** is the base for all the metric implement classes
 *
 */
abstract class BaseMetricsImpl(context: Context) : IMetrics {
    /**
     * Holds the fixed and per-event device properties merged into every logged event; the dynamic
     * keys are rewritten on each log, so they hold the values from the latest one.
     */
    val baseProperties = JSONObject()
    /**
     * Holds caller-supplied attributes, stored by addCustomAttributes under upper-case keys with
     * the CUSTOM_ prefix.
     */
    @VisibleForTesting
    val customProperties = JSONObject()

    /**
     * Passed to the advertising ID factory to choose the client.
     */
    abstract val deviceType: String
    protected val advertisingIdClient: AdvertisingIdClientInterface =
    AdvertisingIdClientFactory.getAdvertisingIdClient(context, deviceType)

    init {
        // Environment reads the network state through the context the app handed to init.
        Environment.setContext(context)
    }

    // Events logged before the config is active, replayed once it becomes active
    private val savedMetricsModels = mutableListOf<Pair<String, SavedEventData>>()

    /**
     * Set by initPostConfig; until it is set and reports active mode, shouldLog is false and
     * events are queued instead of sent.
     */
    protected var configManager: ConfigManager? = null
    /**
     * Maps each provider to the compiled event pattern it was registered with; the map is
     * concurrent so providers can be added or removed from any thread while log hands this same
     * map to CollectAttributesCommand.
     */
    private val attributeProviders: MutableMap<BelsarioAttributesProvider, Pattern> =
        ConcurrentHashMap()
    /**
     * Uses the defaults until initPostConfig replaces them from config; its enable flag and
     * timeout decide whether providers are queried and how long the command may take.
     */
    private var providerAttributesConfig: ProviderAttributesConfig = ProviderAttributesConfig.default()

    @VisibleForTesting
    var metricsRouter: MetricsRouter? = null

    /**
     * Does nothing; setup happens in the constructor and in initPostConfig.
     */
    override fun init(isRemote: Boolean, context: Context) {
    }

    override fun initPostConfig(configManager: ConfigManager) {
        Logger.v(LOG_TAG, "[INIT_POST_CONFIG]")
        this.configManager = configManager

        // An empty JSONObject is passed as the fallback value for this config path.
        val providerAttrsConfigJson = configManager.getFeatureJSONObjectConfig(CONFIG_METRICS_PROVIDER_ATTRS_REL_PATH, JSONObject())
        providerAttributesConfig = ProviderAttributesConfig.fromJson(providerAttrsConfigJson)
        metricsRouter = MetricsRouter(configManager)

        // The router and default properties are set before the replay below, so queued events have
        // a destination and carry the app and device IDs.
        populateDefaultProperties(configManager)
        checkAndLogSavedMetrics()
    }

    /**
     * Wraps the raw attributes in a new MetricsProperties before taking the shared path below.
     */
    override fun log(event: String, attributes: JSONObject, bypassAttributeProviders: Boolean) {
        val properties = MetricsProperties()
        properties.append(attributes)
        log(event, properties, bypassAttributeProviders)
    }

    private fun log(event: String, properties: MetricsProperties, bypassAttributeProviders: Boolean) {
        // Checked and saved under the list's lock, which the replay holds, so an event logged on
        // another thread meanwhile is neither lost nor added while the list is iterated.
        synchronized(savedMetricsModels) {
            if (!shouldLog()) {
                Logger.w(LOG_TAG, "Metrics is not setup with config, configManager = $configManager is config active? = ${configManager?.isActiveMode}, saving for later")
                addToSavedMetrics(event, properties, bypassAttributeProviders)
                return
            }
        }

        // Locked on this because addCustomAttributes and addDefaultAttributes are @Synchronized on
        // the same monitor and other logs write baseProperties concurrently.
        synchronized(this) {
            properties.combine(customProperties)
            populateDynamicProperties()
            properties.combine(baseProperties)
        }

        // Provider collection is skipped when the caller asks for it or when the config disables
        // it.
        if (bypassAttributeProviders || !providerAttributesConfig.enable) {
            sendMetrics(event, properties)
            return
        }

        // Sending happens in the command's callback; on failure the event is still sent, only
        // without provider attributes.
        val collectCommand = CollectAttributesCommand(event, attributeProviders, providerAttributesConfig)
        collectCommand.setTimeout(providerAttributesConfig.timeout)
        collectCommand.execute(object : ICommandCallback<JSONObject> {
            override fun onSuccess(attributes: JSONObject) {
                properties.append(attributes)
                sendMetrics(event, properties)
            }

            override fun onFailure(error: BelsarioError) {
                sendMetrics(event, properties)
            }
        })
    }

    /**
     * Nothing is sent while metricsRouter is null, that is, before initPostConfig has run.
     */
    private fun sendMetrics(event: String, properties: MetricsProperties) {
        metricsRouter?.send(event, properties)
    }

    override fun addProvider(provider: BelsarioAttributesProvider, eventRegex: String) {
        // Throws PatternSyntaxException on an invalid regex before the map is touched, so a bad
        // pattern registers nothing; re-adding the same provider replaces its previous pattern.
        attributeProviders[provider] = Pattern.compile(eventRegex)
    }

    override fun removeProvider(provider: BelsarioAttributesProvider) {
        attributeProviders.remove(provider)
    }

    /**
     * Skips the saved-event queue, stored properties, attribute providers and router filters, and
     * sends the attributes as given through a new transport.
     */
    override fun logToUrlWithoutDependencies(event: String, attributes: JSONObject, url: String) {
        val metricsTransport = MetricsTransport()
        metricsTransport.encodeAndTransmitData(event, attributes, url, null)
    }

    @Synchronized
    override fun addCustomAttributes(attributes: JSONObject) {
        val iterator = attributes.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            try {
                // The key "show" becomes "CUSTOM_SHOW"; Locale.ROOT keeps the upper-casing
                // independent of the device language, and a repeated key overwrites the earlier
                // value.
                customProperties.put(String.format("CUSTOM_%s", key).uppercase(Locale.ROOT), attributes.opt(key))
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Error prefixing custom attribute keys", e)
            }
        }
    }

    @Synchronized
    override fun addDefaultAttributes(attributes: JSONObject) {
        val iterator = attributes.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            try {
                // Keys are stored unchanged, so a key that the populate methods also write
                // replaces that value until they write it again.
                baseProperties.put(key, attributes.opt(key))
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "Error prefixing default attribute keys", e)
            }
        }
    }


    protected open fun populateDefaultProperties(configManager: ConfigManager) {
        try {
            baseProperties.put(MetricsProperties.Key.APP_ID.name, configManager.appID)
            baseProperties.put(MetricsProperties.Key.distinct_id.name, configManager.deviceID)
        } catch (e: JSONException) {
            Logger.e(LOG_TAG, "Error populating default metrics properties: ", e)
        }
    }

    protected open fun populateDynamicProperties() {
        try {
            // Epoch milliseconds at the moment of logging.
            baseProperties.put(MetricsProperties.Key.VZB_TIMESTAMP.name, Calendar.getInstance().timeInMillis)

            val networkInfo = Environment.getNetworkInfo()
            // A null value and an empty value are both reported as "UNKNOWN".
            val ssid = networkInfo.ssid ?: ""
            val bssid = networkInfo.bssid ?: ""
            val externalIpAddress = networkInfo.externalIpAddress ?: ""
            baseProperties.put(MetricsProperties.Key.WIFI_CONNECTED.name, networkInfo.isConnectedToLocalNetwork)
            baseProperties.put(MetricsProperties.Key.WIFI_SSID.name, if (ssid.isEmpty()) "UNKNOWN" else ssid)
            baseProperties.put(MetricsProperties.Key.WIFI_BSSID.name, if (bssid.isEmpty()) "UNKNOWN" else bssid)
            baseProperties.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS.name, if (externalIpAddress.isEmpty()) "UNKNOWN" else externalIpAddress)

        } catch (e: JSONException) {
            Logger.e(LOG_TAG, "Error populating dynamic metrics properties: ", e)
        }
    }

    /**
     * Called only from log while it holds the savedMetricsModels lock.
     */
    private fun addToSavedMetrics(event: String, properties: MetricsProperties, bypassAttributeProviders: Boolean) {
        savedMetricsModels.add(Pair(event, SavedEventData(properties, bypassAttributeProviders)))
    }

    private fun checkAndLogSavedMetrics() {
        synchronized(savedMetricsModels) {
            // If the config is still inactive, the queue is kept for a later call.
            if (!shouldLog()) {
                Logger.w(LOG_TAG, "Metrics is not setup with config, configManager = $configManager is config active? = ${configManager?.isActiveMode} ")
                return
            }

            Logger.v(LOG_TAG, "have saved metrics models? = ${savedMetricsModels.isNotEmpty()}")

            if (savedMetricsModels.isNotEmpty()) {
                // Replay goes through log, which re-checks shouldLog and reaches none of the add
                // paths, and other threads wait for the list's lock, so the list is not changed while
                // it is iterated.
                for (model in savedMetricsModels) {
                    Logger.v(LOG_TAG, "logging saved event = ${model.first}")
                    log(model.first, model.second.properties, model.second.bypassAttributeProviders)
                }
                // The list is cleared after the loop rather than item by item, which would change
                // the list while it is iterated.
                savedMetricsModels.clear()
            }
        }
    }

    /**
     * A null manager counts as inactive.
     */
    private fun shouldLog(): Boolean {
        return configManager?.isActiveMode == true
    }

    /**
     * Keeps the bypass flag with the properties, so a replayed event takes the same provider path
     * it would have taken at call time.
     */
    private data class SavedEventData(
        val properties: MetricsProperties,
        val bypassAttributeProviders: Boolean
    )

    companion object {
        const val LOG_TAG = "BaseMetricsImpl"
        /**
         * Relative config path that initPostConfig reads for the provider-attribute settings.
         */
        const val CONFIG_METRICS_PROVIDER_ATTRS_REL_PATH = "metricsParams.providerAttributes"
    }

}
