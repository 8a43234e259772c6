/*
 * Collects metrics properties into one JSONObject, keyed by Key names or by strings copied from
 * other JSON objects. Values arrive singly through put, or in bulk through append, where incoming
 * values win, or through combine, where existing values win. sanitizeProperties later drops every
 * key the filter pattern does not find. A JSON error on a single entry is logged and skipped
 * rather than thrown.
 */
package tv.belsario.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class MetricsProperties {

    private static final String LOG_TAG = "MetricsProperties";

    /**
     * Keys are stored under each constant's name, since toString is not overridden here.
     * Lower-case constants such as distinct_id and token therefore become lower-case JSON keys,
     * and renaming a constant changes the key written.
     */
    public enum Key {

        APP_ID,
        AD_ID,
        AD_DURATION,

        WIFI_CONNECTED,
        WIFI_BSSID,
        WIFI_SSID,

        EXTERNAL_IP_ADDRESS,
        IPV6_ADDRESS,
        INTERNAL_IP_ADDRESS,

        VIDEO_ID,
        VIDEO_TITLE,
        VIDEO_IS_LIVE,
        IS_LIVE,
        VIDEO_LENGTH,
        VIDEO_POSITION_MS,
        VIDEO_DURATION_MS,
        VIDEO_POSITION_MIN,
        VIDEO_ELAPSED_TIME_MS,
        VIDEO_ELAPSED_TIME_MIN,
        VIDEO_POSITION_4XMIN,

        SDK_ENTRY_POINT,
        VIA_SMART_PLAY,
        IS_ANY_SCREEN_DEVICE_AVAILABLE,
        IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
        IS_SCREEN_DEVICE_SELECTED,
        IS_VIDEO_LAUNCHED_FROM_PHONE,
        ALL_SCREEN_DEVICES_LIST,
        ALLOWED_SCREEN_DEVICES_LIST,

        SCREEN_DEVICE_ID,
        SCREEN_DEVICE_TYPE,
        SCREEN_DEVICE_MAKE,
        SCREEN_DEVICE_MODEL,
        SCREEN_FRIENDLY_NAME,
        SCREEN_SERIAL_NUMBER,
        SCREEN_DEVICE_VERSION,
        SCREEN_MODEL_NAME,
        SCREEN_MODEL_NUMBER,
        SCREEN_MANUFACTURER,
        SCREEN_ALLOWED_STATUS,
        SCREEN_MAC_ADDRESS,
        SCREEN_INTERNAL_IP,
        SCREEN_SDK_ID,
        SCREEN_APP_SESSION_ID,
        SCREEN_IDFA,
        SCREEN_IDFV,
        SCREEN_LIMIT_AD_TRACKING,
        SCREEN_LAUNCHED_WITH_BELSARIO,
        SCREEN_VZB_LAUNCH_PARAM,
        SCREEN_SDK_VERSION,
        SCREEN_OS_VERSION,


        SCREEN_INIT_TRIGGER_APP_STATE,
        SCREEN_INIT_TRIGGER_TIMESTAMP,
        SCREEN_INIT_EXECUTION_APP_STATE,
        SCREEN_INIT_EXECUTION_TIMESTAMP,
        SCREEN_INIT_DUPLICATE_INIT_COUNT,

        CONNECTED_REMOTE,
        VZB_SCREEN_APP_ID,
        SCREEN_REQUIRES_APP_INSTALL,
        SCREEN_APP_INSTALLED,

        CURRENT_STAGE,
        CURRENT_STAGE_TIME,
        PREVIOUS_STAGE_TIME,
        TOTAL_STAGE_TIME,
        APP_INSTALL_STAGE,
        APP_INSTALL_STAGE_TIME,
        APP_INSTALL_ERROR_VALUE,
        CANCELLATION_VALUE,
        FAILURE_VALUE,
        EXCEEDED_TIMEOUT,
        COMMAND_FAILED,
        EXIT_WITH_OLLEH,
        RECONNECTION,
        UNKNOWN,
        NONE,

        REMOTE_FRIENDLY_NAME,
        REMOTE_SDK_VERSION,
        REMOTE_OS_VERSION,
        REMOTE_DEVICE_TYPE,
        REMOTE_DEVICE_MAKE,
        REMOTE_DEVICE_MODEL,
        REMOTE_DEVICE_ID,
        IDFA,
        REMOTE_IDFV,
        REMOTE_LIMIT_AD_TRACKING,
        REMOTE_DEVICE_SCREEN_TYPE,
        REMOTE_NETWORK_SESSION_ID,
        REMOTE_REFERRER,
        REMOTE_SESSION_ID,
        SOURCE_APPLICATION,
        USER_ID,
        USER_LOGIN,
        USER_FULLNAME,
        GEO_LAT,
        GEO_LONG,
        TIMEZONE,
        VZB_TIMESTAMP,
        VZB_SESSION_ID,
        distinct_id,
        token,
        mobile,
        tablet

    }

    @NonNull
    private JSONObject properties = new JSONObject();

    /**
     * Add a property (key, value)
     */
    public void put(Key key, Object value) {

        try {
            // A value that JSONObject rejects, such as a NaN or infinite number, is logged, and
            // the properties are left unchanged.
            properties.put(key.toString(), value);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error appending metrics property: " + e.getLocalizedMessage());
        }
    }

    /**
     * Append a set of properties given by jsonObject
     */
    public void append(@NonNull JSONObject jsonObject) {

        Iterator<String> keys = jsonObject.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            try {
                // An existing key with the same name is overwritten, so values from jsonObject
                // win. A failed entry is logged and the loop continues with the next key.
                properties.put(key, jsonObject.get(key));
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error appending property: key = " + key);
            }
        }
    }


    /**
     * Combine a set of properties given by jsonObject
     * Priority for this.properties instead of jsonObject.
     */
    public void combine(@Nullable JSONObject jsonObject) {

        // The copy order sets precedence: entries from jsonObject are copied first and the current
        // properties are written over them. With jsonObject {a:1, b:2} and properties {b:3}, the
        // result is {a:1, b:3}. A null jsonObject just copies the current properties.
        JSONObject combinedProperties = new JSONObject();

        if (null != jsonObject) {
            Iterator<String> keys = jsonObject.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                try {
                    combinedProperties.put(key, jsonObject.get(key));
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Error appending property: key = " + key);
                }
            }
        }

        Iterator<String> keys = properties.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            try {
                combinedProperties.put(key, properties.get(key));
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error appending property: key = " + key);
            }
        }

        // Replacing the field means a JSONObject obtained earlier from getProperties no longer
        // sees later changes.
        properties = combinedProperties;
    }


    public boolean has(Key metricsKey) {
        return properties.has(metricsKey.toString());
    }

    @NonNull
    public JSONObject getProperties() {
        // Returns the held object, not a copy, so changes the caller makes are changes to these
        // properties.
        return properties;
    }

    /**
     * Sanitize this.properties, stripping any metrics that do not match
     * the specified regexMatcher
     */
    public void sanitizeProperties(String regexMatcher) {

        try {

            // The match is case-insensitive and uses find, so the pattern only has to occur
            // somewhere in the key. A filter of video keeps VIDEO_ID and
            // IS_VIDEO_LAUNCHED_FROM_PHONE but removes APP_ID.
            Pattern pattern = Pattern.compile(regexMatcher, Pattern.CASE_INSENSITIVE);

            for (Iterator<String> iterator = properties.keys(); iterator.hasNext(); ) {

                String metricsEntry = iterator.next();

                // Check filter
                Matcher matcher = pattern.matcher(metricsEntry);
                if (!matcher.find()) {
                    // Not found in filter, remove it
                    iterator.remove();
                }

            }

        } catch (Exception e) {
            // An invalid or null pattern fails before any key is removed. A failure during the
            // loop leaves earlier removals in place.
            Logger.e(LOG_TAG, "Exception thrown when checking event filter: " + e.getLocalizedMessage());
        }

    }

}
