package tv.belsario.metrics.example

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.config.api.ConfigManager
import tv.belsario.metrics.BelsarioMetricsProvider
import tv.belsario.metrics.MetricsEvent

/**
 * The README's example. It plays the host app's part under Robolectric: it starts a listener on
 * 127.0.0.1, inits the library, hands in a config whose metrics URL points at that listener, logs
 * two events and prints the JSON that the listener decoded from each request.
 */
@RunWith(RobolectricTestRunner::class)
class MetricsExample {

    @Test
    fun run() {
        // The handler runs on the server's thread, so this queue hands each decoded payload over
        // to the test thread.
        val received = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which is read back below to build the URL;
        // backlog 0 takes the system default.
        val listener = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        listener.createContext("/events") { exchange ->
            val data = exchange.requestURI.rawQuery.removePrefix("data=")
            // rawQuery is not URL-decoded, so '+' and '/' from the Base64 reach the decoder
            // unchanged.
            received.add(JSONObject(String(Base64.getDecoder().decode(data))).toString(2))
            // Length -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        listener.start()

        val metrics = BelsarioMetricsProvider.belsarioMetrics
        // False selects ReceiverMetricsImpl, so the events also carry SCREEN_* keys.
        metrics.init(false, RuntimeEnvironment.getApplication())
        val document = JSONObject().put("metrics",
            JSONObject().put("belsarioURL", "http://127.0.0.1:${listener.address.port}/events"))
        // A non-null document makes the config active, so the events below are sent rather than
        // queued.
        metrics.initPostConfig(ConfigManager("example-app", "example-device", "firetv", document))
        metrics.addCustomAttributes(JSONObject().put("plan", "trial"))
        metrics.log(MetricsEvent.NEW_SESSION.name, JSONObject().put("screen", "home"))
        metrics.log(MetricsEvent.APP_LAUNCH_SUCCESS.name, JSONObject().put("app", "player"))

        repeat(2) {
            println("The listener received:")
            // Waits up to 10 seconds per request; a null from poll fails the test.
            println(received.poll(10, TimeUnit.SECONDS) ?: error("no request arrived"))
        }
        listener.stop(0)
    }
}
