/*
 * Drops every event while the shared disableAllEvents flag is set and lets it pass otherwise. The
 * base update runs first without the callback, then this worker alone answers the caller with
 * failure or success.
 */
package tv.belsario.metrics.workers.disable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.workers.MetricsWorker;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class MetricsDisableWorker extends MetricsWorker {

    /**
     * Static, so one flag governs all instances; it starts false, so events pass until something
     * sets it.
     */
    public static boolean disableAllEvents = false;

    @Override
    public void update(@NonNull String event, @NonNull JSONObject attributes, @Nullable JSONObject objects,
                       @Nullable ICommandCallback<Object> callback) throws JSONException {
        super.update(event, attributes, objects, null);

        if (null != callback) {
            if (disableAllEvents) {
                //silently drop the event
                logEvent(event, attributes, "DROPPING the event due to privacy setting");
                BelsarioError error = BelsarioError.newError("GENERIC_ERROR", "As per Disable-Events setting, drop the event");
                callback.onFailure(error);
            } else {
                callback.onSuccess(null);
            }
        }
    }
}
