package tv.belsario.config.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The app's config as its config service delivered it, handed to the library by the SDK that
 * calls initPostConfig: app id, device id, device type and the config document. Without a
 * document yet, the config is not active.
 */
public class ConfigManager {

    private final String appID;

    private final String deviceID;

    private final String deviceType;

    @Nullable
    private final JSONObject config;

    /**
     * The document is held, not copied, so later edits to it show through every getter.
     */
    public ConfigManager(String appID, String deviceID, String deviceType, @Nullable JSONObject config) {
        this.appID = appID;
        this.deviceID = deviceID;
        this.deviceType = deviceType;
        this.config = config;
    }

    /**
     * Any document, even an empty one, counts as active.
     */
    public boolean isActiveMode() {
        return null != config;
    }

    public String getAppID() {
        return appID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * From the document's "metrics" object; null when there is none.
     */
    @Nullable
    public MetricsConfig getMetricsConfig() {
        JSONObject metrics = null == config ? null : config.optJSONObject("metrics");
        // Builds a new MetricsConfig on each call, reading the same live "metrics" object.
        return null == metrics ? null : new MetricsConfig(metrics);
    }

    /**
     * The object at a dotted path of the document, such as "metricsParams.providerAttributes", or
     * defaultValue where any step of the path is not an object.
     */
    public JSONObject getFeatureJSONObjectConfig(@NonNull String dottedPath, JSONObject defaultValue) {
        JSONObject node = config;
        // Example: "metricsParams.providerAttributes" reads
        // config["metricsParams"]["providerAttributes"].
        for (String name : dottedPath.split("\\.")) {
            if (null == node) {
                break;
            }
            node = node.optJSONObject(name);
        }
        // A null config, or a step holding a string or an array, also yields defaultValue.
        return null == node ? defaultValue : node;
    }
}
