/*
 * Rejects every event that reaches this action-rules worker. When a callback is given, it logs the
 * event name with a drop message and reports a GENERIC_ERROR failure; with no callback it does
 * nothing at all.
 */
package tv.belsario.metrics.workers.actionrules.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.workers.actionrules.MetricsBaseActionRulesWorker;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class MetricsFilterWorker extends MetricsBaseActionRulesWorker {
    public MetricsFilterWorker() {
        super("metricsParams.filter.actionRules");
    }

    @Override
    public void doAction(@Nullable JSONObject actionParams, @NonNull JSONObject keyValues,
                            @Nullable ICommandCallback<Object> callback) throws JSONException {
        //silently drop the event
        if (null != callback) {
            //the value of eventToFilter is the same as what is there in the incoming event
            String eventToFilter = keyValues.getString("event");
            logEvent(eventToFilter, keyValues, "DROPPING the filtered event");
            BelsarioError error = BelsarioError.newError("GENERIC_ERROR", "Matched filter rules");
            callback.onFailure(error);
        }
    }
}
