package tv.belsario.metrics;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * This may not be the class that you want to look to if you just want an overview of the metrics
 * collection. Look to the BelsarioMetrics class instead.
 */
public interface IMetrics {
    /**
     * Replaces the custom attributes used for every later event; implementations may rewrite the
     * keys.
     */
    void setCustomAttributes(@NonNull JSONObject customAttributes);
    /**
     * Sends one event together with its properties; implementations may add their own properties
     * to the object passed in.
     */
    void log(MetricsEvent event, MetricsProperties properties);
}
