package tv.belsario.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * Wraps a JSONObject keyed by strings; Key constants are stored under their enum names, so
 * renaming one changes the key the server receives.
 */
public class MetricsProperties {

    // ------------------------------------------------------------------------
    // Public enums
    // ------------------------------------------------------------------------
    
    // Property keys
    public enum Key {
    	
        APP_ID,
        AD_ID,
        AD_DURATION,
        WIFI_CONNECTED,
        WIFI_BSSID,
        WIFI_SSID,
        WIFI_ON_COUNT,
        EXTERNAL_IP_ADDRESS,
        IPV6_ADDRESS,
        WIFIS,
        WANS,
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
        
        // smartplay metrics
        SDK_ENTRY_POINT,
        VIA_SMART_PLAY,
        IS_ANY_SCREEN_DEVICE_AVAILABLE,
        IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
        IS_SCREEN_DEVICE_SELECTED,
        AUTO_SELECTED,
        IS_VIDEO_LAUNCHED_FROM_PHONE,
        ALL_SCREEN_DEVICES_LIST,
        ALLOWED_SCREEN_DEVICES_LIST,
        IS_FROM_SMARTNOTIFICATION,
        SMART_PLAY_CARD_VISIBILITY,
        
        // screen device properties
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
        SCREEN_WIFI_SSID,
        SCREEN_WIFI_BSSID,
        SCREEN_WIFI_MAC_ADDRESS,
        SCREEN_ETH_MAC_ADDRESS,
        SCREEN_MAC_ADDRESS,
        SCREEN_INTERNAL_IP,
        SCREEN_IDFA,
        SCREEN_LIMIT_AD_TRACKING,
        SCREEN_LAUNCHED_WITH_BELSARIO,
    	SCREEN_SDK_VERSION,
        SCREEN_OS_VERSION,
        SCREEN_DEVICE_FILTERED,
        SYNC_CHANNEL_ID,
        VZB_SCREEN_APP_ID,
        SCREEN_REQUIRES_APP_INSTALL,
        SCREEN_APP_INSTALLED,
        
        // progress times
        CURRENT_STAGE,
        CURRENT_STAGE_TIME,
        PREVIOUS_STAGE_TIME,
        TOTAL_STAGE_TIME,

        // app install properties
        APP_INSTALL_STAGE,
        APP_INSTALL_STAGE_TIME,
        APP_INSTALL_ERROR_VALUE,
        CARD_NAME,
        USER_ACTION,
        
        // Cancellation properties
        CANCELLATION_VALUE,
        FAILURE_VALUE,
        FAILURE_REASON,
        EXCEEDED_TIMEOUT,
        COMMAND_FAILED,
        EXIT_WITH_OLLEH,
        
        RECONNECTION,  // If this is a reconnection for an application
        
        // Generic property values
        UNKNOWN,
        NONE,
        
        // MobileView / TVView properties
        REMOTE_FRIENDLY_NAME,
        REMOTE_SDK_VERSION,
        REMOTE_OS_VERSION,
        REMOTE_DEVICE_TYPE,
        REMOTE_DEVICE_MAKE,
        REMOTE_DEVICE_MODEL,
        REMOTE_DEVICE_ID,
        IDFA,
        IDFV,
        REMOTE_LIMIT_AD_TRACKING,
        REMOTE_DEVICE_SCREEN_TYPE,
        REMOTE_NETWORK_SESSION_ID,
        REMOTE_DEVICE_REGISTERED_CARRIERS,
        REMOTE_DEVICE_CURRENT_CARRIERS,
        REMOTE_REFERRER,
        REMOTE_SESSION_ID,
        SOURCE_APPLICATION,
        GEO_LAT,
        GEO_LONG,
        TIMEZONE,
        //Values of activeNetworkInfo at the time when property is set
        ACTIVE_NETWORK_INFO_BSSID,
        ACTIVE_NETWORK_INFO_SSID,
        ACTIVE_NETWORK_INFO_INTERNAL_IP,
        ACTIVE_NETWORK_INFO_EXTERNAL_IP,
        ACTIVE_NETWORK_INFO_CONNECTION_TYPE,
        ACTIVE_NETWORK_INFO_CONNECTION_STATE,

        //Values of callback network info at the time when property is set
        CALLBACK_NETWORK_INFO_BSSID,
        CALLBACK_NETWORK_INFO_SSID,
        CALLBACK_NETWORK_INFO_INTERNAL_IP,
        CALLBACK_NETWORK_INFO_EXTERNAL_IP,
        CALLBACK_NETWORK_INFO_CONNECTION_TYPE,
        CALLBACK_NETWORK_INFO_CONNECTION_STATE,

        //Values of intent network info at the time when property is set
        INTENT_NETWORK_INFO_BSSID,
        INTENT_NETWORK_INFO_SSID,
        INTENT_NETWORK_INFO_INTERNAL_IP,
        INTENT_NETWORK_INFO_EXTERNAL_IP,
        INTENT_NETWORK_INFO_CONNECTION_TYPE,
        INTENT_NETWORK_INFO_CONNECTION_STATE,

        APP_STATE,
        REMOTE_APP_IN_BACKGROUND,

        // Other internal properties
        VZB_TIMESTAMP,     // Timestamp of local event
        VZB_SESSION_ID,

        // Properties required by Mixpanel
        distinct_id,
        token,
        mobile,
        tablet,
        REMOTE_HOMESSO_SDK_VERSION,
        IS_REMOTE_SIGNED_IN,
        HOMESSO_SIGN_IN_TYPE,
        SCREEN_SIGN_IN_STATUS,
        IS_SCREEN_SIGNED_IN
    }

    // ------------------------------------------------------------------------
    // Private data
    // ------------------------------------------------------------------------
    
    @NonNull
    private JSONObject properties;

    private static final String LOG_TAG = "MetricsProperties";


    // ------------------------------------------------------------------------
    // Constructors and initialization
    // ------------------------------------------------------------------------
    
    public MetricsProperties()
    {
        properties  = new JSONObject();
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    public void put(Key key, Object newValue)
    {
        try
        {
            // The JSONObject is keyed by the enum name, so a later put with the same key replaces
            // the earlier value.
            properties.put(key.toString(), newValue);
        }
        catch (JSONException e)
        {
            Logger.e(LOG_TAG, "Error appending metrics property", e);
        }
    }

    /**
     * Appends all properties in the given <code>JSONObject</code> to the
     * existing properties with existing properties being overwritten if the
     * same keys are provided.
     *
     * @param jsonObject
     * 		The JSONObject to append to existing properties.
     */
    public void append(@NonNull JSONObject jsonObject)
    {
        // The local iterator shadows the field; writes go through this.properties on purpose.
        Iterator<String> properties = jsonObject.keys();
        while (properties.hasNext())
        {
            String key = properties.next();
            try
            {
                // Later values win: a key already present is overwritten by the value from
                // jsonObject.
                this.properties.put(key, jsonObject.get(key));
            } catch (JSONException e)
            {
                Logger.e(LOG_TAG, "Error appending property: key = " + key, e);
            }
        }
    }

    /**
     * Combines all properties in the given <code>JSONObject</code> with the
     * existing properties, giving preference to the existing properties. If
     * the same key is present in both, the existing value is kept.
     * <p>
     * NOTE: This is different from "append" which prefers any new
     * value being set on top of older values.
     * </p>
     *
     * @param baseProperties
     *          The base JSONObject to combine with existing properties.
     */
    public void combine(@Nullable JSONObject baseProperties)
    {
        // A fresh object is built instead of inserting into the existing one, so base keys are
        // written first and existing keys then overwrite them. Example: base {A:1,B:2} and
        // existing {B:5} give {A:1,B:5}.
        JSONObject combinedProperties = new JSONObject();

        // First, add base properties to the combined
        if (null != baseProperties) {
            Iterator<String> keys = baseProperties.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                try
                {
                    combinedProperties.put(key, baseProperties.get(key));
                } catch (JSONException e)
                {
                    Logger.e(LOG_TAG, "Error appending property: key = " + key, e);
                }
            }
        }

        // Now, override base properties with existing properties
        Iterator<String> keys = this.properties.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            try
            {
                combinedProperties.put(key, this.properties.get(key));
            } catch (JSONException e)
            {
                Logger.e(LOG_TAG, "Error appending property: key = " + key, e);
            }
        }

        // The field now points to a new object, so any JSONObject obtained earlier from
        // getProperties no longer reflects later changes.
        this.properties = combinedProperties;
    }

    public boolean has(Key metricsKey)
    {
        return properties.has(metricsKey.toString());
    }

    @NonNull
    public JSONObject getProperties()
    {
        // Returns the live object, not a copy; callers that change it change these properties.
        return properties;
    }

    /**
     * Removes every property whose key does not match the given regex.
     */
    public void sanitizeProperties(String regexMatcher) {
        try {
            // find() matches anywhere in the key, case-insensitively, so filter "video" keeps
            // VIDEO_ID and SCREEN_VIDEO_X; anchor the regex to match whole keys.
            Pattern pattern = Pattern.compile(regexMatcher, Pattern.CASE_INSENSITIVE);
            Iterator<String> iterator = properties.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Matcher matcher = pattern.matcher(key);
                if(!matcher.find()) {
                    // Removal goes through the keys iterator so the object is not changed outside
                    // the iteration in progress.
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown" + " when checking event filter", e);
        }
    }

}
