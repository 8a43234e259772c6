package tv.belsario.metrics.workers.actionrules.dedup;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.workers.actionrules.MetricsBaseActionRulesWorker;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * MetricsDedupWorker will strip volatile values and compute a key that will be
 * cached and compared (within a time window of acceptable duplicate event frequency).
 *
 *  Flow:
 *      a. Clears temporary and device specific keys like VZB_TIMESTAMP
 *      b. Removes all keys that start with 'custom' or 'CUSTOM'.
 *      c. Stringifies the resulting JS Object as a combination of sorted keys and values
 *      d. Checks the hash map for the stringified key
 *
 */
public class MetricsDedupWorker extends MetricsBaseActionRulesWorker {

    private static final String LOG_TAG = MetricsDedupWorker.class.getSimpleName();

    // KEYS that need to be masked (for dedup purposes)
    private static final String KEY_TIMESTAMP = "VZB_TIMESTAMP";

    private static final String KEY_NETWORK_WIFI_SSID = "WIFI_SSID";
    private static final String KEY_NETWORK_WIFI_BSSID = "WIFI_BSSID";
    private static final String KEY_NETWORK_WIFI_ON_COUNT = "WIFI_ON_COUNT";

    private static final String KEY_NETWORK_SESSION_ID = "REMOTE_NETWORK_SESSION_ID";

    private static final String KEY_DISTINCT_ID = "distinct_id";

    private static final String KEY_SDK_ENTRY_POINT = "SDK_ENTRY_POINT";
    private static final String KEY_PRV_SDK_ENTRY_POINT = "PRV_SDK_ENTRY_POINT";

    private static final String KEY_PREFIX_CUSTOM_CAPS = "CUSTOM";
    private static final String KEY_PREFIX_CUSTOM_SMALLS = "custom";

    private static MetricsDedupWorker sInstance;

    /**
     * Keys are masked event strings and values are the last time each was accepted; entries are
     * never evicted, so the map grows with every distinct event.
     */
    private HashMap<String, Date> dedupCache;

    /**
     * The instance is created lazily with no synchronization, so the cache is shared only when all
     * calls come from one thread.
     */
    public static MetricsDedupWorker getInstance() {
        if (null == sInstance) {
            sInstance = new MetricsDedupWorker();
        }
        return sInstance;
    }

    private MetricsDedupWorker() {
        super("metricsParams.dedup.actionRules");
        dedupCache = new HashMap<String, Date>();
    }

    @Override
    public void doAction(@Nullable JSONObject actionParams,
                         @NonNull JSONObject keyValues,
                         @Nullable ICommandCallback<Object> callback) throws JSONException {

        // Without action params the event passes through and is not recorded.
        if (null == actionParams) {
            completeWithSuccess(callback);
            return;
        }

        // Pick Out timeGapInSecs from actionParams
        long timeGapInSecs = actionParams.optLong("timeGapInSecs");

        // if no time gap is specified, ignore
        if (timeGapInSecs <= 0) {
            completeWithSuccess(callback);
            return;
        }

        // Masking removes keys from keyValues itself, so doAction changes the object it was given.
        maskAttributes(keyValues);

        // KeyValue string will be on format - key1=value1|key2=value2|key3=value3...
        String maskedString = convertToString(keyValues);
        String event = keyValues.optString("event");

        Logger.v(LOG_TAG, String.format("Masked string for event %s = %s", event, maskedString));

        // "event" is still in keyValues, so events with different names never share a cache key.
        Date date = dedupCache.get(maskedString);

        // If we don't find a match in the cache, then just simply return success
        if (null == date) {

            // Insert this new masked string into te dedup cache
            dedupCache.put(maskedString, new Date());

            completeWithSuccess(callback);
            return;

        }

        // If we find a match with a timestamp newer than timeGapInSecs
        //   then this call has exceeded the threshold and we stop processing
        //   this event
        long measuredTimeGapInSecs = (date.getTime() - (new Date()).getTime()) / 1000;
        // Example: with a 10 s gap, a hit 3 s ago gives 10 + (-3) = 7 >= 0, so the event is
        // dropped. A hit exactly 10 s ago gives 0 and is still dropped.
        if (timeGapInSecs + measuredTimeGapInSecs >= 0) {
            // This is a duplicate event encountered within the specified time window
            // Drop this event

            if (null != callback) {
                String message = String.format(
                        Locale.US,
                        "DROPPING duplicate event received within time = %d seconds",
                        -measuredTimeGapInSecs);

                logEvent(keyValues.getString("event"), keyValues, message);
                callback.onFailure(
                        BelsarioError.newError(
                                "GENERIC_ERROR", "Already in dedup cache")
                );
            }

            // A dropped event does not refresh its timestamp, so the window is measured from the
            // last event that was accepted.
            return;
        }

        // If we reached here, there was a cache hit with a timestamp older than timeGapInSec
        // This event can be processed.
        // Insert this new masked string into te dedup cache
        dedupCache.put(maskedString, new Date());
        completeWithSuccess(callback);

    }

    // ------------------------------------------------------------------------
    // Helper methods
    // ------------------------------------------------------------------------

    @VisibleForTesting
    String convertToString(@NonNull final JSONObject keyValues) {
        // An empty object gives "", so every empty event shares a single cache key.
        if (keyValues.length() == 0) {
            return "";
        }

        ArrayList<String> keyValueList = new ArrayList<>();
        Iterator<String> keys = keyValues.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the stored value, so nested objects and arrays are printed through their
            // own toString.
            String keyValueString = String.format("%s=%s", key, keyValues.opt(key));
            keyValueList.add(keyValueString);
        }

        // Sorting makes the key independent of JSON key order. It is case-insensitive, so keys
        // that differ only in case may come out in either order.
        Collections.sort(keyValueList, String.CASE_INSENSITIVE_ORDER);

        return TextUtils.join("|", keyValueList);
    }

    @VisibleForTesting
    void maskAttributes(@NonNull final JSONObject keyValues) {
        keyValues.remove(KEY_TIMESTAMP);
        keyValues.remove(KEY_NETWORK_SESSION_ID);

        keyValues.remove(KEY_NETWORK_WIFI_BSSID);
        keyValues.remove(KEY_NETWORK_WIFI_SSID);
        keyValues.remove(KEY_NETWORK_WIFI_ON_COUNT);

        keyValues.remove(KEY_DISTINCT_ID);
        keyValues.remove(KEY_SDK_ENTRY_POINT);
        keyValues.remove(KEY_PRV_SDK_ENTRY_POINT);

        // Only these two prefixes are removed; other mixed-case forms such as "Custom" are kept.
        for (Iterator<String> iterator = keyValues.keys(); iterator.hasNext();) {
            String key = iterator.next();
            if (key.startsWith(KEY_PREFIX_CUSTOM_CAPS) || key.startsWith(KEY_PREFIX_CUSTOM_SMALLS)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the keys.
                iterator.remove();
            }
        }
    }

    @VisibleForTesting
    public void testResetCache() {
        dedupCache = new HashMap<String, Date>();
    }

}
