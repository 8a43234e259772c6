/*
 * Broadcasts each metrics event inside the app. The event name is added to the attributes as
 * "EVENT", the attributes are turned into a JSON string extra, and the intent goes out through
 * LocalBroadcastManager before success is reported.
 */
package tv.belsario.metrics.workers.notification;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.workers.MetricsWorker;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class MetricsNotificationWorker extends MetricsWorker {

    protected final String LOG_TAG = MetricsNotificationWorker.class.getSimpleName();

    private final Context context;

    public MetricsNotificationWorker(Context context) {
        this.context = context;
    }

    @Override
    public void update(@NonNull String event, @NonNull JSONObject attributes, @Nullable JSONObject objects,
                       @Nullable ICommandCallback<Object> callback) throws JSONException {
        // The base class gets a null callback, so only this worker completes the caller's
        // callback.
        super.update(event, attributes, objects, null);

        if (null != callback) {
            try {
                if (null != context) {
                    // This writes into the caller's attributes object, so later users of it also
                    // see the EVENT key.
                    attributes.put("EVENT", event);
                    Intent intent = new Intent("tv.belsario.METRICS_EVENT_NOTIFICATION");
                    intent.putExtra("tv.belsario.EXTRA.METRICS_EVENT", attributes.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "ERROR sending metrics event notification", e);
            }
            // Reached even when context is null or the put failed, so neither case drops the
            // event.
            callback.onSuccess(null);
        }
    }
}
