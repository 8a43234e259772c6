package tv.belsario.metrics.workers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

/**
 * MetricsWorker is a generic 'worker' that can be asynchronously invoked to perform some work in response
 *    to an update event.
 *
 * For most metrics related tasks, this should not be called directly. Instead, implementations should
 *   focus on overriding update(String, JSONObject, JSONObject). Client code should call MetricsDirector#update()
 *   for all metrics related updates
 *
 */
public abstract class MetricsWorker {

    /**
     * Tag shared by all subclasses; logEvent puts the concrete class name inside the message.
     */
    private static final String LOG_TAG = MetricsWorker.class.getSimpleName();

    /**
     * Entry point for all metrics related updates. Client code should call this method with the
     *   updated values. Use the asynchronous callback to be notified of the completion of the
     *   update task.
     *
     *   This method logs the event and then calls #update(String, JSONObject, JSONObject).
     *
     * @param event event name
     * @param attributes event attributes
     * @param objects event objects
     * @param callback callback to be invoked upon completion of the update task, pass null if not
     *                 interested in any notifications
     */
    public void update(@NonNull final String event,
                       @NonNull final JSONObject attributes,
                       @Nullable final JSONObject objects,
                       @Nullable final ICommandCallback<Object> callback
    ) throws JSONException {

        // Logging happens before the update work, so an event is logged even when the update then
        // fails.
        logEvent(event, attributes, null);

        update(event, attributes, objects);

        // Success is reported right after the synchronous hook returns, so subclasses that work
        // asynchronously must override this method.
        if (null != callback) {
            callback.onSuccess(null);
        }

    }

    // ----------------------------------------------------------------------------------------
    // Methods to be overridden
    // ----------------------------------------------------------------------------------------

    /**
     * This method will be called from #update(String, JSONObject, JSONObject, ICommandCallback)
     * Implementing classes should override this method to do their specific update tasks
     */
    public void update(@NonNull final String event,
                       @NonNull final JSONObject attributes,
                       @Nullable final JSONObject objects) {

    }

    // ----------------------------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------------------------

    public void logEvent(@NonNull String event, @NonNull JSONObject attributes, @Nullable String message) {

        // A null message becomes empty so it does not print as "null" in the debug line.
        if (null == message) {
            message = "";
        }

        // Print nice debug log lines
        String debugLogLine = String.format("%-32s event=%s %s", StringUtils.subString(this.getClass().getSimpleName(), 32), event, message);
        Logger.d(LOG_TAG, debugLogLine);

        // Print nicer verbose log lines
        String logLine = String.format("%-32s event=%s attrs=%s", StringUtils.subString(this.getClass().getSimpleName(), 32), event, attributes);
        Logger.v(LOG_TAG, logLine);

    }

}
