/*
 * Robolectric tests of the metrics facade's logging path, each checking what the local Listener
 * decoded. They cover the order of init and initPostConfig, holding and replaying events logged
 * before an active config, precedence among attributes, routing by filters, the raw send and the
 * merge rules of MetricsProperties.
 */
package tv.belsario.metrics

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.config.api.ConfigManager

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val listener = Listener()
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun close() = listener.close()

    @Test
    fun initPicksTheSideOnceAndDropsEarlierCalls() {
        val metrics = BelsarioMetricsProvider.belsarioMetrics
        // Calls made before init are expected to be dropped, not held: EARLY never arrives and
        // CUSTOM_EARLY is absent. The first init picks the remote side and the second is ignored,
        // so LATE carries REMOTE_DEVICE_TYPE.
        metrics.log("EARLY", JSONObject())
        metrics.addCustomAttributes(JSONObject().put("early", 1))
        metrics.initPostConfig(listener.config())
        metrics.init(true, context)
        metrics.init(false, context)
        metrics.initPostConfig(listener.config())
        metrics.log("LATE", JSONObject())

        val late = listener.next()
        assertEquals("LATE", late.event)
        assertEquals("Android", late.properties.getString("REMOTE_DEVICE_TYPE"))
        assertFalse(late.properties.has("SCREEN_DEVICE_TYPE"))
        assertFalse(late.properties.has("CUSTOM_EARLY"))
        listener.assertNothingMore()
    }

    @Test
    fun initPostConfigFillsTheBaseKeysAndBuildsTheRouter() {
        startedMetrics(false, listener.config()).log("OPENED", JSONObject())

        val props = listener.next().properties
        assertEquals("app-1", props.getString("APP_ID"))
        assertEquals("device-1", props.getString("distinct_id"))
        assertEquals("firetv", props.getString("SCREEN_DEVICE_TYPE"))
        assertEquals("device-1", props.getString("SCREEN_DEVICE_ID"))
        assertTrue(props.has("SCREEN_DEVICE_MAKE") && props.has("SCREEN_DEVICE_MODEL"))
        assertFalse(props.has("REMOTE_DEVICE_TYPE"))
    }

    @Test
    fun eventsLoggedBeforeAnActiveConfigAreSentInOrderOnce() {
        val metrics = BelsarioMetrics()
        metrics.init(false, context)
        metrics.log("FIRST", JSONObject().put("n", 1))
        // A null document means the config is not in active mode, so FIRST and SECOND are held.
        // assertNothingMore waits 300 ms to show that nothing went out.
        metrics.initPostConfig(ConfigManager("app-1", "device-1", "firetv", null))
        metrics.log("SECOND", JSONObject().put("n", 2))
        listener.assertNothingMore()

        metrics.initPostConfig(listener.config())
        metrics.log("THIRD", JSONObject().put("n", 3))

        // The held events must arrive once each, in logging order and ahead of THIRD, carrying the
        // APP_ID of the config that started sending.
        for ((name, n) in listOf("FIRST" to 1, "SECOND" to 2, "THIRD" to 3)) {
            val received = listener.next()
            assertEquals(name, received.event)
            assertEquals(n, received.properties.getInt("n"))
            assertEquals("app-1", received.properties.getString("APP_ID"))
        }
        listener.assertNothingMore()
    }

    @Test
    fun eventsLoggedOnOtherThreadsWhileTheConfigArrivesAreAllSent() {
        // A race: each round loses events or crashes the replay more often than not without a lock.
        repeat(5) {
            val metrics = BelsarioMetrics()
            metrics.init(false, context)
            // Four threads log 250 events each, 1000 in all. The 20 ms sleep lets events land
            // before, during and after the config arrives, and exactly 1000 must come through.
            val loggers = (1..4).map { Thread { repeat(250) { metrics.log("EVENT", JSONObject()) } } }
            loggers.forEach { it.start() }
            Thread.sleep(20)
            metrics.initPostConfig(listener.config())
            loggers.forEach { it.join() }

            repeat(1000) { listener.next() }
            listener.assertNothingMore()
        }
    }

    @Test
    fun eventAttributesBeatCustomOnesWhichBeatBaseOnes() {
        val metrics = startedMetrics(false, listener.config())
        // Custom keys go out upper-cased with a CUSTOM_ prefix, so plan and tier collide with the
        // event's CUSTOM_PLAN and the base CUSTOM_TIER.
        metrics.addCustomAttributes(JSONObject().put("plan", "custom").put("tier", "custom"))
        metrics.addDefaultAttributes(JSONObject().put("CUSTOM_TIER", "base").put("region", "base"))
        metrics.log("PLAY", JSONObject().put("CUSTOM_PLAN", "event").put("title", "event"))

        val props = listener.next().properties
        // For CUSTOM_PLAN the event value beats the custom one; for CUSTOM_TIER the custom value
        // beats the base one; region comes from the base only.
        assertEquals("event", props.getString("CUSTOM_PLAN"))
        assertEquals("custom", props.getString("CUSTOM_TIER"))
        assertEquals("base", props.getString("region"))
        assertEquals("event", props.getString("title"))
        for (key in listOf("VZB_TIMESTAMP", "WIFI_CONNECTED", "WIFI_SSID", "WIFI_BSSID",
                "EXTERNAL_IP_ADDRESS", "SCREEN_IDFA", "SCREEN_LIMIT_AD_TRACKING")) {
            assertTrue(key, props.has(key))
        }
    }

    @Test
    fun routerSendsByFilterWithTokenAndAttributeFilter() {
        val metrics = startedMetrics(false, listener.config(JSONObject()
            .put("belsarioURL", listener.url("/belsario")).put("belsarioFilter", "launch")
            .put("mixpanelURL", listener.url("/mixpanel")).put("mixpanelFilter", "SUCCESS")
            .put("mixpanelToken", "tok-1").put("attributeFilter", "^(APP_ID|token|title)$")))
        // The key dropped is outside attributeFilter, so both routes must remove it, while title
        // and APP_ID pass.
        val long = JSONObject().put("title", "x".repeat(200)).put("dropped", 1)

        // This event matches the lowercase filter launch as well as SUCCESS, so the filters are
        // expected to match regardless of case. The /belsario request is expected first, and only
        // the /mixpanel request carries token.
        metrics.log("APP_LAUNCH_SUCCESS", long)
        val belsario = listener.next()
        val mixpanel = listener.next()
        assertEquals("/belsario", belsario.path)
        assertEquals(setOf("APP_ID", "title"), belsario.properties.keys().asSequence().toSet())
        assertEquals("/mixpanel", mixpanel.path)
        assertEquals(setOf("APP_ID", "title", "token"), mixpanel.properties.keys().asSequence().toSet())
        assertEquals("tok-1", mixpanel.properties.getString("token"))

        // This event matches only launch, and VIDEO_SUCCESS matches only SUCCESS, so each goes to
        // one route.
        metrics.log("app_launch_failure", JSONObject())
        assertEquals("/belsario" to "app_launch_failure", listener.next().let { it.path to it.event })
        metrics.log("VIDEO_SUCCESS", JSONObject())
        assertEquals("/mixpanel" to "VIDEO_SUCCESS", listener.next().let { it.path to it.event })
        listener.assertNothingMore()
    }

    @Test
    fun emptyFilterLetsAllThroughInvalidOneSendsEmptyUrlSendsNothing() {
        val metrics = startedMetrics(false, listener.config(JSONObject()
            .put("belsarioURL", listener.url("/belsario")).put("belsarioFilter", "")
            .put("mixpanelURL", listener.url("/mixpanel")).put("mixpanelFilter", "[unclosed")))
        // An empty filter and a pattern that is not a valid regex both let the event through.
        metrics.log("ANY_EVENT", JSONObject())
        assertEquals(setOf("/belsario", "/mixpanel"), setOf(listener.next().path, listener.next().path))

        // Both URLs are empty here: mixpanelURL is set to empty and belsarioURL is absent, so
        // nothing is sent.
        startedMetrics(false, listener.config(JSONObject().put("mixpanelURL", "")))
            .log("ANY_EVENT", JSONObject())
        listener.assertNothingMore()
    }

    @Test
    fun logToUrlWithoutDependenciesSendsTheAttributesAsTheyAre() {
        val metrics = BelsarioMetrics()
        metrics.init(true, context)
        metrics.addDefaultAttributes(JSONObject().put("base", 1))
        metrics.logToUrlWithoutDependencies("RAW", JSONObject().put("a", 1), listener.url("/raw"))

        val raw = listener.next()
        assertEquals("/raw", raw.path)
        // The exact JSON shows that neither the default attribute nor any base key is added, even
        // though no config was set.
        assertEquals("""{"event":"RAW","properties":{"a":1}}""", raw.json.toString())
    }

    @Test
    fun metricsPropertiesCombineAppendAndSanitize() {
        val properties = MetricsProperties()
        properties.put(MetricsProperties.Key.APP_ID, "own")
        // combine adds only keys that are not yet present, so APP_ID stays own, and it ignores
        // null.
        properties.combine(JSONObject().put("APP_ID", "other").put("extra", 1))
        properties.combine(null)
        assertEquals("own", properties.properties.getString("APP_ID"))
        assertEquals(1, properties.properties.getInt("extra"))

        // append, unlike combine, overwrites an existing key.
        properties.append(JSONObject().put("APP_ID", "appended"))
        assertEquals("appended", properties.properties.getString("APP_ID"))

        properties.append(JSONObject().put("video_title", "t"))
        // An invalid pattern keeps all three keys. A valid one keeps only the keys it matches
        // regardless of case, as VIDEO matches video_title.
        properties.sanitizeProperties("[")
        assertEquals(3, properties.properties.length())
        properties.sanitizeProperties("VIDEO")
        assertEquals(setOf("video_title"), properties.properties.keys().asSequence().toSet())
    }
}
