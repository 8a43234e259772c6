package tv.belsario.config.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The "metrics" object of the config document: where events go and which ones, each getter
 * reading the key named after it ("" when the key is absent).
 */
public class MetricsConfig {

    @NonNull
    private final JSONObject metrics;

    /**
     * Package-private, so only code in this package, such as ConfigManager, builds one.
     */
    MetricsConfig(@NonNull JSONObject metrics) {
        this.metrics = metrics;
    }

    public String getBelsarioURL() {
        // optString never returns null; a value that is not a string comes back as its string
        // form.
        return metrics.optString("belsarioURL");
    }

    public String getBelsarioFilter() {
        return metrics.optString("belsarioFilter");
    }

    public String getMixpanelURL() {
        return metrics.optString("mixpanelURL");
    }

    public String getMixpanelToken() {
        return metrics.optString("mixpanelToken");
    }

    public String getMixpanelFilter() {
        return metrics.optString("mixpanelFilter");
    }

    public String getAttributeFilter() {
        return metrics.optString("attributeFilter");
    }
}
