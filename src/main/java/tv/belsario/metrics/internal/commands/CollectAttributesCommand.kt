/*
 * Gathers the attributes for one event from each registered provider whose pattern fully matches
 * the event name, and merges their JSON results into one object. execute wraps the caller's
 * callback: an error with code EXCEEDED_TIMEOUT is turned into a success that carries a copy of
 * what was merged so far, and other failures pass through unchanged. action starts one
 * FetchProviderAttributesCommand per matching provider, using the configured timeout. Each success
 * or failure counts toward completion under the collectedAttributes lock, and the merged object is
 * reported once that count reaches the number of matching providers.
 */
package tv.belsario.metrics.internal.commands

import org.json.JSONObject
import java.util.regex.Pattern
import tv.belsario.metrics.BelsarioAttributesProvider
import tv.belsario.metrics.internal.config.ProviderAttributesConfig
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class CollectAttributesCommand(
    private val eventName: String,
    private val providers: Map<BelsarioAttributesProvider, Pattern>,
    private val config: ProviderAttributesConfig
) : Command<JSONObject>() {
    /**
     * Merged result shared by all provider callbacks; it is also the lock that guards
     * completedProviders.
     */
    private val collectedAttributes = JSONObject()

    companion object {
        const val LOG_TAG_CLASS = "VZBMetrics_CollectAttributesCommand"
    }

    private var originalCallback: ICommandCallback<JSONObject>? = null


    /**
     * Keeps the caller's callback and passes the base command a wrapper, so timeout handling
     * covers whatever action reports.
     */
    override fun execute(callback: ICommandCallback<JSONObject>) {
        originalCallback = callback
        val modifiedCallback = createTimeoutHandlingCallback(callback)
        super.execute(modifiedCallback)
    }

    private fun createTimeoutHandlingCallback(originalCallback: ICommandCallback<JSONObject>): ICommandCallback<JSONObject> {
        return object : ICommandCallback<JSONObject> {
            override fun onSuccess(result: JSONObject?) {
                originalCallback.onSuccess(result)
            }

            override fun onFailure(error: BelsarioError?) {
                Logger.v(
                    LOG_TAG_CLASS,
                    "Failure occurred while collecting attributes, error: ${error?.error}, message: ${error?.message}"
                )
                // On timeout, report a copy of the attributes collected so far, taken under the
                // lock, since late providers may still write to them
                if (error?.error == "EXCEEDED_TIMEOUT") {
                    originalCallback.onSuccess(synchronized(collectedAttributes) { JSONObject(collectedAttributes.toString()) })
                } else {
                    originalCallback.onFailure(error)
                }
            }
        }
    }

    override fun action(callback: ICommandCallback<JSONObject>) {
        val matchingProviders = findMatchingProviders()
        // With no matches no provider would ever call checkCompletion, so success with an empty
        // object is reported here instead.
        if (matchingProviders.isEmpty()) {
            Logger.d(LOG_TAG_CLASS, "No matching providers found. Returning empty attributes.")
            callback.onSuccess(JSONObject())
            return
        }

        // Provider results may come back in any order; each one is counted on arrival.
        matchingProviders.forEach { fetchAttributesFromProvider(it, callback) }
    }

    /**
     * Counts providers that finished, whether they succeeded or failed; it is read and written
     * only inside synchronized(collectedAttributes).
     */
    private var completedProviders = 0
    /**
     * Set by findMatchingProviders before any fetch starts, so checkCompletion always has a size
     * to compare against.
     */
    private lateinit var totalProviders: List<BelsarioAttributesProvider>

    private fun findMatchingProviders(): List<BelsarioAttributesProvider> {
        // matches() needs the whole name to match: the pattern "play.*" accepts "playStart" but
        // not "onPlay".
        val matchingProviders = providers.filter { (_, eventPattern) ->
            eventPattern.matcher(eventName).matches()
        }.keys.toList()
        totalProviders = matchingProviders
        return totalProviders
    }

    private fun fetchAttributesFromProvider(
        provider: BelsarioAttributesProvider,
        callback: ICommandCallback<JSONObject>
    ) {
        val fetchCommand = createFetchCommand(provider)
        fetchCommand.execute(object : ICommandCallback<JSONObject> {
            override fun onSuccess(result: JSONObject?) {
                handleProviderSuccess(result, provider, callback)
            }

            override fun onFailure(error: BelsarioError?) {
                Logger.e(
                    LOG_TAG_CLASS,
                    "Failed to fetch attributes from provider $provider: error: ${error?.error}, message: ${error?.message}"
                )
                handleProviderFailure(error, provider, callback)
            }
        })
    }

    private fun createFetchCommand(provider: BelsarioAttributesProvider): Command<JSONObject> {
        return FetchProviderAttributesCommand(provider).apply {
            // Each provider fetch gets config.timeout as its own limit.
            setTimeout(config.timeout)
        }
    }

    private fun handleProviderSuccess(
        result: JSONObject?,
        provider: BelsarioAttributesProvider,
        callback: ICommandCallback<JSONObject>
    ) {
        synchronized(collectedAttributes) {
            try {
                mergeAttributes(result)
                checkCompletion(callback)
            } catch (e: Exception) {
                Logger.e(
                    LOG_TAG_CLASS,
                    "Error merging attributes from provider ${provider::class.java.simpleName}",
                    e
                )
                checkCompletion(callback)
            }
        }
    }

    private fun handleProviderFailure(
        error: BelsarioError?,
        provider: BelsarioAttributesProvider,
        callback: ICommandCallback<JSONObject>
    ) {
        // A failed provider adds nothing but must still be counted, or the collection would never
        // complete.
        synchronized(collectedAttributes) {
            checkCompletion(callback)
        }
    }

    private fun mergeAttributes(result: JSONObject?) {
        // A key already present is overwritten, so when providers share a key the last one to
        // finish wins.
        result?.keys()?.forEach { key ->
            collectedAttributes.put(key, result.get(key))
        }
    }


    private fun checkCompletion(callback: ICommandCallback<JSONObject>) {
        // With three matching providers, the third finish (success or failure) brings the count to
        // 3 and reports the merged object.
        completedProviders++
        if (completedProviders == totalProviders.size) {
            callback.onSuccess(collectedAttributes)
        }
    }
}
