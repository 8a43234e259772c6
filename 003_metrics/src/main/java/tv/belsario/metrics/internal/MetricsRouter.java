/*
 * Delivers a finished event to up to two HTTP endpoints read from MetricsConfig: the Belsario
 * analytics server first, then Mixpanel. Each destination has its own case-insensitive event
 * filter. Before each send, the shared MetricsProperties is pruned by the attribute filter and
 * handed to MetricsTransport. Config values are re-read on every send. When a lookup throws or
 * returns empty, the code falls back to an empty URL, which skips that destination, or to a
 * match-everything filter, rather than failing the log call.
 */
package tv.belsario.metrics.internal;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.MetricsConfig;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.utils.Logger;

public class MetricsRouter {

    private static final String LOG_TAG = "MetricsRouter";

    @NonNull
    private final ConfigManager configManager;

    @NonNull
    private final MetricsTransport metricsTransport;

    MetricsRouter(@NonNull ConfigManager configManager) {
        this(configManager, new MetricsTransport());
    }

    @VisibleForTesting
    MetricsRouter(@NonNull ConfigManager configManager, @NonNull MetricsTransport metricsTransport) {
        this.configManager = configManager;
        this.metricsTransport = metricsTransport;
    }

    /**
     * Both sends share one properties object, so every removal and the added token are visible to
     * the later send and to the caller afterwards.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void send(@NonNull MetricsEvent event, @NonNull MetricsProperties properties) {
        // Send to Belsario Analytics Server
        String belsarioEndpoint = getBelsarioURL();
        String belsarioEventFilter = getBelsarioFilter();
        // The Belsario send runs first; the attribute filter it applies has already stripped
        // properties before the Mixpanel send.
        send(event, properties, belsarioEndpoint, belsarioEventFilter);

        // Send to MixPanel
        String mixPanelEndpoint = getMixpanelURL();
        String mixPanelEventFilter = getMixpanelFilter();
        String mixPanelToken = getMixpanelToken();
        // The token is added after the Belsario send, so only the Mixpanel payload carries it, and
        // it must also match the attribute filter to survive sanitizing.
        properties.put(MetricsProperties.Key.token, mixPanelToken);
        send(event, properties, mixPanelEndpoint, mixPanelEventFilter);
    }

    @VisibleForTesting
    void send(@NonNull MetricsEvent event, @NonNull MetricsProperties properties, @NonNull String endPoint,
              @NonNull String eventFilter) {
        // An empty endpoint skips the destination entirely, including sanitizing, so that
        // destination leaves the properties untouched.
        boolean doesUrlExist = !TextUtils.isEmpty(endPoint);

        if(doesUrlExist && shouldLog(event, eventFilter)) {
            // Keys that do not match the attribute filter are removed in place before encoding.
            // For example, a filter of ^APP_ keeps APP_ID and drops distinct_id.
            properties.sanitizeProperties(getAttributeFilter());
            metricsTransport.encodeAndTransmitData(event, properties, endPoint, null);
        }
    }

    @VisibleForTesting
    boolean shouldLog(@NonNull final MetricsEvent event, @NonNull final String eventFilter) {
        // If there's some exception in the events filter then we allow all events to be logged
        try {
            // find() is used rather than matches(), so the filter only has to occur somewhere in
            // the event name. For example, "launch" accepts both APP_LAUNCH_SUCCESS and
            // VTV_LAUNCH_FAILURE.
            Pattern pattern = Pattern.compile(eventFilter, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(event.toString());
            return matcher.find();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when checking event filter", e);
        }
        // Reached only when the pattern throws, such as on an invalid regex, and then the event is
        // let through.
        return true;
    }

    @NonNull
    private String getBelsarioURL() {
        String belsarioURL = "";

        try {
            MetricsConfig metricsConfig = configManager.getMetricsConfig();
            // Any failure reading the config leaves the URL empty, which makes send skip Belsario.
            belsarioURL = metricsConfig.getBelsarioURL();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting belsario URL", e);
        }

        return belsarioURL;
    }

    @NonNull
    private String getBelsarioFilter() {
        String belsarioFilter = "";

        try {
            MetricsConfig metricsConfig = configManager.getMetricsConfig();
            belsarioFilter = metricsConfig.getBelsarioFilter();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting belsario filter", e);
        }

        // An empty or unreadable filter becomes .*, which find() matches for every event name.
        return TextUtils.isEmpty(belsarioFilter) ? ".*" : belsarioFilter;
    }

    @NonNull
    private String getMixpanelURL() {
        String mixpanelURL = "";

        try {
            MetricsConfig metricsConfig = configManager.getMetricsConfig();
            mixpanelURL = metricsConfig.getMixpanelURL();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel URL", e);
        }

        return mixpanelURL;
    }

    @NonNull
    private String getMixpanelToken() {
        String mixpanelToken = "";

        try {
            MetricsConfig metricsConfig = configManager.getMetricsConfig();
            // An unreadable token still yields an empty string, which is put under the token key.
            mixpanelToken = metricsConfig.getMixpanelToken();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel token", e);
        }

        return mixpanelToken;
    }

    @NonNull
    private String getMixpanelFilter() {
        String mixpanelFilter = "";

        try {
            MetricsConfig metricsConfig = configManager.getMetricsConfig();
            mixpanelFilter = metricsConfig.getMixpanelFilter();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel filter", e);
        }

        return TextUtils.isEmpty(mixpanelFilter) ? ".*" : mixpanelFilter;
    }

    @NonNull
    private String getAttributeFilter() {
        String attributeFilter = "";

        try {
            MetricsConfig metricsConfig = configManager.getMetricsConfig();
            attributeFilter = metricsConfig.getAttributeFilter();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting attribute filter", e);
        }

        // .* keeps every property key when no attribute filter is configured.
        return TextUtils.isEmpty(attributeFilter) ? ".*" : attributeFilter;
    }
}
