/*
 * Shared logging pipeline for the concrete metrics implementations. It keeps a JSON object of base
 * properties, filled at construction. On each log call it merges session custom attributes, a
 * fresh timestamp and those base properties into the caller's MetricsProperties. The merged
 * properties then pass through MetricsPostProcessingDirector, and only a successful
 * post-processing callback forwards the event to MetricsRouter for delivery. The merge runs under
 * the instance lock because baseProperties is mutated for each event, while post-processing and
 * routing run outside that lock.
 */
package tv.belsario.metrics.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.workers.postprocessing.MetricsPostProcessingDirector;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.model.session.app.AppSessionModel;

abstract class BaseMetricsImpl implements IMetrics {

    protected final String LOG_TAG = "BaseMetricsImpl";

    @NonNull
    protected final Context context;

    @NonNull
    protected final ConfigManager configManager;

    @NonNull
    private final MetricsRouter metricsRouter;

    /**
     * Holds APP_ID, distinct_id and the latest VZB_TIMESTAMP. It is combined into every event with
     * the lowest precedence, so a value the caller already set for one of these keys is kept.
     */
    @NonNull
    protected final JSONObject baseProperties;

    BaseMetricsImpl(@NonNull Context context, @NonNull ConfigManager configManager) {
        this.context = context;
        this.configManager = configManager;
        this.metricsRouter = new MetricsRouter(configManager);
        this.baseProperties = new JSONObject();

        populateDefaultProperties();
    }

    /**
     * Same setup as the public constructor, but with an injected router so tests can observe what
     * send receives.
     */
    @VisibleForTesting
    BaseMetricsImpl(@NonNull Context context, @NonNull ConfigManager configManager,
                    @NonNull MetricsRouter metricsRouter) {
        this.context = context;
        this.configManager = configManager;
        this.metricsRouter = metricsRouter;
        this.baseProperties = new JSONObject();

        populateDefaultProperties();

    }

    protected void populateDefaultProperties() {
        try {
            // APP ID
            this.baseProperties.put(MetricsProperties.Key.APP_ID.toString(), configManager.getAppID());
            //mixpanel id
            this.baseProperties.put(MetricsProperties.Key.distinct_id.toString(), configManager.getDeviceID());
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error populating default metrics properties:", e);
        }
    }

    protected void populateDynamicProperties() {
        try {
            // Timestamp
            Calendar calendar = Calendar.getInstance();
            // baseProperties is shared across events; log calls this inside its synchronized
            // block, so concurrent log calls keep their own timestamps.
            this.baseProperties.put(MetricsProperties.Key.VZB_TIMESTAMP.toString(),
                    calendar.getTimeInMillis());
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error populating dynamic metrics properties", e);
        }
    }

    @NonNull
    abstract String getDeviceType();

    @NonNull
    @VisibleForTesting
    final JSONObject prefixCustomAttributeKeys(@Nullable JSONObject temp) {
        JSONObject customProperties = new JSONObject();
        // A null input yields an empty object, so the later combine adds nothing.
        if (null != temp) {
            Iterator<String> keys = temp.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Each key gets a CUSTOM_ prefix and the whole result is upper-cased, so
                    // "source" becomes CUSTOM_SOURCE. Two keys that differ only in case map to one
                    // entry, and the one iterated last wins.
                    customProperties.put(String.format("CUSTOM_%s", key).toUpperCase(), temp.opt(key));
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Error prefixing custom attribute keys", e);
                }
            }
        }
        return customProperties;
    }

    @Override
    public void log(final MetricsEvent event, final MetricsProperties properties) {
        // A null event or null properties is logged and ignored, and nothing is merged or sent.
        if(null == event || null == properties) {
            Logger.e(LOG_TAG, "Sanity error while logging metrics with event = " + event
                    + ", properties = " + properties);
            return;
        }

        // Combine custom properties with the given properties
        // Multiple threads may try to access the custom and base properties at the
        // same time while updating, we lock so that only one thread
        // accesses them at a time
        synchronized (this) {
            JSONObject customProperties = AppSessionModel.getInstance().getCustomProperties();
            JSONObject prefixedCustomProperties = prefixCustomAttributeKeys(customProperties);
            // combine keeps existing keys, so the precedence is caller values first, then CUSTOM_
            // attributes, then base properties. For example, a caller-set APP_ID survives, while a
            // missing one is filled from baseProperties.
            properties.combine(prefixedCustomProperties);

            // Add dynamic properties for this event
            populateDynamicProperties();

            // Combine base properties with the given properties
            properties.combine(baseProperties);
        }

        // Run the event through the post processing workers before routing it
        MetricsPostProcessingDirector metricsPostProcessingDirector = new MetricsPostProcessingDirector(context);
        try {
            // Routing happens only in onSuccess, and onFailure drops the event with a warning. A
            // JSONException thrown by update is only logged here.
            metricsPostProcessingDirector.update(event.name(), properties.getProperties(), new JSONObject(), new ICommandCallback<Object>() {
                @Override
                public void onSuccess(Object obj) {
                    // Route the event
                    metricsRouter.send(event, properties);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "DROPPING event " + event);
                }
            });
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Exception while post processing through workers", e);
        }
    }
}
