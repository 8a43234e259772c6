/*
 * Runs one provider's getAttributes through AsyncManager.runInBackground and forwards a successful
 * result to the command callback unchanged. A provider failure is replaced by a COMMAND_FAILED
 * error whose message names the provider class and includes the original message.
 */
package tv.belsario.metrics.internal.commands

import org.json.JSONObject
import tv.belsario.metrics.BelsarioAttributesProvider
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.BelsarioError

class FetchProviderAttributesCommand(
    private val provider: BelsarioAttributesProvider
) : Command<JSONObject>() {
    override fun action(callback: ICommandCallback<JSONObject>) {
        AsyncManager.runInBackground {
            provider.getAttributes(object : ICommandCallback<JSONObject> {
                override fun onSuccess(result: JSONObject?) {
                    callback.onSuccess(result)
                }

                override fun onFailure(error: BelsarioError?) {
                    callback.onFailure(
                        BelsarioError.newError(
                            "COMMAND_FAILED",
                            "Failed to fetch attributes from provider ${provider::class.java.simpleName}: ${error?.message}"))
                }
            })
        }
    }
}
