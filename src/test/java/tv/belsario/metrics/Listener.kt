package tv.belsario.metrics

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import tv.belsario.config.api.ConfigManager

/** One request as the listener decoded it: the path it came to and the JSON in its data. */
data class Received(val path: String, val json: JSONObject) {
    val event: String get() = json.getString("event")
    val properties: JSONObject get() = json.getJSONObject("properties")
}

/** An endpoint on 127.0.0.1 that decodes each GET's data=Base64(JSON) as the servers do. */
class Listener : AutoCloseable {
    /**
     * A blocking queue, so the test thread waits for requests that arrive on the server's thread.
     */
    private val received = LinkedBlockingQueue<Received>()
    /**
     * Port 0 lets the system pick a free port. url() reads back the port it actually got.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery
            // A failed assert here only stops the request from being queued, so the test then
            // fails in next().
            assertEquals("GET", exchange.requestMethod)
            received.add(Received(exchange.requestURI.path,
                JSONObject(String(Base64.getDecoder().decode(query.removePrefix("data="))))))
            // -1 sends a response with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Waits up to 5 s for each request.
     */
    fun next(): Received = received.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no request arrived")

    /**
     * Absence is proved only by waiting waitMs without anything arriving.
     */
    fun assertNothingMore(waitMs: Long = 300) = assertNull(received.poll(waitMs, TimeUnit.MILLISECONDS))

    override fun close() = server.stop(0)

    /** A config in active mode whose metrics go to this listener's /belsario. */
    fun config(
        metrics: JSONObject = JSONObject().put("belsarioURL", url("/belsario")),
        providerAttributes: JSONObject? = null,
        deviceType: String = "firetv"
    ): ConfigManager {
        val document = JSONObject().put("metrics", metrics)
        providerAttributes?.let { document.put("metricsParams", JSONObject().put("providerAttributes", it)) }
        // Tests assert these as APP_ID, distinct_id and the device id keys.
        return ConfigManager("app-1", "device-1", deviceType, document)
    }
}

/** A facade as an app holds one, after init and initPostConfig with the listener's config. */
fun startedMetrics(isRemote: Boolean, config: ConfigManager): BelsarioMetrics =
    BelsarioMetrics().apply {
        // init must come before initPostConfig; calls made in the other order are dropped.
        init(isRemote, RuntimeEnvironment.getApplication())
        initPostConfig(config)
    }
