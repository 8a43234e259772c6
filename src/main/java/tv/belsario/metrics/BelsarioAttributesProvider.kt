package tv.belsario.metrics

import org.json.JSONObject
import tv.belsario.utils.ICommandCallback

/**
 * Implemented by the app: gives extra attributes for the events it was registered for with
 * addProvider, answering through the callback once.
 */
interface BelsarioAttributesProvider {

    /**
     * Not asked when a log bypasses providers or provider collection is disabled in config.
     */
    fun getAttributes(callback: ICommandCallback<JSONObject>)

}
