/*
 * Packs an event name and its properties into a JSON envelope, Base64-encodes it into a data query
 * parameter on the endpoint, and fires an asynchronous HTTP GET to that URL. The optional callback
 * learns only whether the request succeeded or failed, and with a null callback the result is
 * ignored.
 */
package tv.belsario.metrics.internal;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class MetricsTransport {

    private static final String LOG_TAG = "MetricsTransport";

    public void encodeAndTransmitData(@NonNull final String event, @NonNull final JSONObject properties,
                                      @NonNull final String endPoint, @Nullable final ICommandCallback<Boolean> cb) {
        // Encode the data into the URL
        String encodedUrl = encodeData(event, properties, endPoint);

        // encodeData returns null when the envelope cannot be built, so nothing is sent in that
        // case.
        if (!TextUtils.isEmpty(encodedUrl)) {
            transmit(encodedUrl, cb);
        }
    }

    @Nullable
    private String encodeData(@NonNull final String event, @NonNull final JSONObject properties,
                              @NonNull final String endPoint) {

        // Form the JSON object to send to the server
        JSONObject jsonData = new JSONObject();
        try {
            // The event name goes as it is given, the properties as the object they are.
            jsonData.put("event", event);
            jsonData.put("properties", properties);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error creating metrics json data", e);
            return null;
        }

        // Convert to a string
        String request = jsonData.toString();

        Logger.d(LOG_TAG, "Before encoding = " + request + ",\t Sending to the url: = " + endPoint);

        // Encode to a URL format
        // NOTE: NO_WRAP keeps newline characters out of the encoded string

        request = Base64.encodeToString(request.getBytes(), Base64.NO_WRAP);

        // For endpoint E the result is E?data= followed by the Base64 text. The encoded string is
        // appended as is, with no further URL escaping.
        String encodedURL = String.format("%s?data=%s", endPoint, request);
        Logger.v(LOG_TAG, "EncodedURL = " + encodedURL);

        return encodedURL;
    }

    private void transmit(@NonNull final String encodedUrl, @Nullable final ICommandCallback<Boolean> cb) {
        Logger.d(LOG_TAG, "HTTP GET " + encodedUrl);
        AsyncHttp.getInstance().get(encodedUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The status code, headers and response body are not inspected, and reaching
                // onSuccess is reported as true.
                if (null != cb) {
                    cb.onSuccess(true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (null != cb) {
                    // Failure details from the HTTP layer are not passed on, and the callback gets
                    // a generic error.
                    cb.onFailure(BelsarioError.newError("Error transmitting metrics event"));
                }
            }
        });
    }
}
