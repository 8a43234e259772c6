/*
 * Contract that the facade and the implementations it delegates to both fulfil: setup in two
 * stages (init, then initPostConfig), event logging, and managing attributes and providers.
 */
package tv.belsario.metrics

import android.content.Context
import org.json.JSONObject
import tv.belsario.config.api.ConfigManager

interface IMetrics {

    fun init(isRemote : Boolean, context : Context)

    fun initPostConfig(configManager: ConfigManager)

    /**
     * Overrides inherit this default of false, so a caller that omits the flag passes false.
     */
    fun log(event : String, attributes : JSONObject, bypassAttributeProviders: Boolean = false)

    fun logToUrlWithoutDependencies(event: String, attributes: JSONObject, url: String)

    fun addCustomAttributes(attributes: JSONObject)

    fun addDefaultAttributes(attributes: JSONObject)

    fun addProvider(provider: BelsarioAttributesProvider, eventRegex: String)

    fun removeProvider(provider: BelsarioAttributesProvider)

}
