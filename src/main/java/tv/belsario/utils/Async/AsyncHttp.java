/*
 * Sends GET requests on one daemon worker thread, so they leave and finish in the order get was
 * called, and reports each outcome to its handler from that thread. get only queues the work. The
 * worker opens the connection, reads the status, then the headers through readHeaders and the body
 * through readFully, and picks onSuccess or onFailure by the status. The single shared instance
 * owns the executor, so all callers' requests wait in one queue.
 */
package tv.belsario.utils.Async;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.belsario.utils.Logger;

/**
 * Plain HTTP GET requests made one after another on a background thread, so they go out in the
 * order they were asked for; the handler hears the answer on that thread.
 */
public final class AsyncHttp {

    private static final String LOG_TAG = "AsyncHttp";

    private static final int TIMEOUT_MS = 15000;

    private static final AsyncHttp INSTANCE = new AsyncHttp();

    /**
     * One worker keeps the requests strictly sequential, and the daemon flag lets the JVM exit
     * while requests are still queued or running.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "belsario-http");
        thread.setDaemon(true);
        return thread;
    });

    private AsyncHttp() {
    }

    @NonNull
    public static AsyncHttp getInstance() {
        return INSTANCE;
    }

    public void get(@NonNull final String url, @NonNull final AsyncHttpResponseHandler handler) {
        requests.execute(() -> {
            HttpURLConnection connection = null;
            // These start at no-answer values, so an I/O error before any answer reaches onFailure
            // with status 0, no headers and a null body. An error after the status was read passes
            // on the status and headers already read.
            int statusCode = 0;
            Header[] headers = new Header[0];
            byte[] body = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                statusCode = connection.getResponseCode();
                headers = readHeaders(connection);
                boolean ok = statusCode >= 200 && statusCode < 300;
                // A non-2xx answer's body comes from the error stream, which HttpURLConnection may
                // return as null; readFully turns that null into an empty array.
                body = readFully(ok ? connection.getInputStream() : connection.getErrorStream());
                if (ok) {
                    handler.onSuccess(statusCode, headers, body);
                } else {
                    handler.onFailure(statusCode, headers, body, new IOException("HTTP " + statusCode));
                }
            } catch (IOException e) {
                Logger.w(LOG_TAG, "GET failed: " + e);
                handler.onFailure(statusCode, headers, body, e);
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
            }
        });
    }

    private static Header[] readHeaders(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line is listed under a null name.
            if (null != field.getKey()) {
                for (String value : field.getValue()) {
                    headers.add(new Header(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[0]);
    }

    private static byte[] readFully(InputStream in) throws IOException {
        if (null == in) {
            return new byte[0];
        }
        // try-with-resources closes the stream even when a read fails, and the IOException still
        // reaches the catch in get.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
