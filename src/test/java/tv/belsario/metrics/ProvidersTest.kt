/*
 * Tests that providers added to the metrics client are asked for extra attributes on a thread
 * other than the caller's, and only for event names their regex fully matches. The tests also
 * cover what happens when a provider is removed, slow or failing, and what happens when the
 * feature is disabled or bypassed. Most tests build a fresh client through metrics(), which routes
 * an optional provider-attributes config into listener.config and reads the resulting events with
 * listener.next(). CollectAttributesCommand and Command are also driven directly, to check the
 * timeout and that a callback reports only once.
 */
package tv.belsario.metrics

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.metrics.internal.commands.CollectAttributesCommand
import tv.belsario.metrics.internal.config.ProviderAttributesConfig
import tv.belsario.utils.BelsarioError
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback

/** A provider as an app writes one; it records the threads it was asked on. */
class AppProvider(private val answer: (ICommandCallback<JSONObject>) -> Unit) : BelsarioAttributesProvider {
    /**
     * A thread-safe list, since worker threads add to it while the test thread reads it. Each ask
     * adds one entry, so its size counts the asks and an empty list means the provider was never
     * asked.
     */
    val askedOn = CopyOnWriteArrayList<Thread>()

    override fun getAttributes(callback: ICommandCallback<JSONObject>) {
        // The thread is recorded before the answer lambda runs, so a provider that never calls
        // back still counts as asked.
        askedOn.add(Thread.currentThread())
        answer(callback)
    }
}

/**
 * Replies at once, on the asking thread, with the same JSONObject each time.
 */
fun answering(attributes: JSONObject) = AppProvider { it.onSuccess(attributes) }

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val listener = Listener()

    @After
    fun close() = listener.close()

    private fun metrics(providerAttributes: JSONObject? = null) =
        startedMetrics(false, listener.config(providerAttributes = providerAttributes))

    @Test
    fun providerAttributesAreAskedOffTheCallersThreadAndBeatTheEvents() {
        val metrics = metrics()
        val provider = answering(JSONObject().put("title", "provider").put("source", "app"))
        metrics.addProvider(provider, "PLAY_.*")
        metrics.log("PLAY_START", JSONObject().put("title", "event"))

        // Both sides set "title", so reading "provider" here shows that the provider's value wins
        // over the event's own property.
        val props = listener.next().properties
        assertEquals("provider", props.getString("title"))
        assertEquals("app", props.getString("source"))
        assertEquals(1, provider.askedOn.size)
        assertNotSame(Thread.currentThread(), provider.askedOn[0])
    }

    @Test
    fun regexMustMatchTheWholeNameReAddingReplacesItAndAnInvalidOneRegistersNothing() {
        val metrics = metrics()
        val provider = answering(JSONObject().put("p", 1))
        // "PLAY" is a prefix of PLAY_START but not a full match, so "p" must stay absent.
        metrics.addProvider(provider, "PLAY")
        metrics.log("PLAY_START", JSONObject())
        assertFalse(listener.next().properties.has("p"))

        // Adding the same provider again with a new regex must replace the old one; the next event
        // then carries "p".
        metrics.addProvider(provider, "PLAY_.*")
        metrics.log("PLAY_START", JSONObject())
        assertTrue(listener.next().properties.has("p"))

        val invalid = answering(JSONObject().put("q", 1))
        // "[" does not compile as a regex, so the call throws. Logging an event literally named
        // "[" then shows that nothing was registered.
        assertThrows(PatternSyntaxException::class.java) { metrics.addProvider(invalid, "[") }
        metrics.log("[", JSONObject())
        assertFalse(listener.next().properties.has("q"))
        assertTrue(invalid.askedOn.isEmpty())
    }

    @Test
    fun removedProviderIsNotAskedAgain() {
        val metrics = metrics()
        val provider = answering(JSONObject().put("p", 1))
        metrics.addProvider(provider, ".*")
        metrics.removeProvider(provider)
        metrics.log("PLAY_START", JSONObject())

        assertFalse(listener.next().properties.has("p"))
        assertTrue(provider.askedOn.isEmpty())
    }

    @Test
    fun slowOrFailingProviderDoesNotHoldTheEventBack() {
        val metrics = metrics(JSONObject().put("timeout", 200))
        // This provider never calls back. The next one fails, another answers at once, and the
        // last answers after 400 ms, past the configured timeout of 200.
        metrics.addProvider(AppProvider { }, ".*")
        metrics.addProvider(AppProvider { it.onFailure(BelsarioError.newError("down")) }, ".*")
        metrics.addProvider(answering(JSONObject().put("fast", 1)), ".*")
        val late = AppProvider { callback ->
            Thread { Thread.sleep(400); callback.onSuccess(JSONObject().put("late", 1)) }.start()
        }
        metrics.addProvider(late, ".*")
        metrics.log("PLAY_START", JSONObject())

        val props = listener.next().properties
        assertEquals(1, props.getInt("fast"))
        assertFalse(props.has("late"))
        // The 600 ms wait covers the late provider's 400 ms answer.
        listener.assertNothingMore(600)
    }

    @Test
    fun timedOutCollectionHandsOnWhatItHadWhichLateProvidersLeaveAlone() {
        val late = AppProvider { callback ->
            Thread { Thread.sleep(300); callback.onSuccess(JSONObject().put("late", 1)) }.start()
        }
        val providers = mapOf<BelsarioAttributesProvider, Pattern>(answering(JSONObject().put("fast", 1)) to Pattern.compile(".*"), late to Pattern.compile(".*"))
        // The command's own timeout is set to 100 ms below, which is shorter than the late
        // provider's 300 ms sleep.
        val command = CollectAttributesCommand("PLAY_START", providers, ProviderAttributesConfig(true, 2000))
        command.setTimeout(100)
        val results = LinkedBlockingQueue<JSONObject>()
        command.execute(object : ICommandCallback<JSONObject> {
            override fun onSuccess(result: JSONObject?) { results.add(result) }
            override fun onFailure(error: BelsarioError?) { throw AssertionError(error?.error) }
        })

        // The !! fails the test if no result came within 5 seconds.
        val attributes = results.poll(5, TimeUnit.SECONDS)!!
        // This gives the late provider time to answer after the result was handed on. The keys are
        // read afterwards to show that its reply did not add to the delivered object.
        Thread.sleep(500)
        assertEquals(setOf("fast"), attributes.keys().asSequence().toSet())
    }

    @Test
    fun disabledConfigOrBypassSendsAtOnceWithoutAsking() {
        val provider = answering(JSONObject().put("p", 1))
        val disabled = metrics(JSONObject().put("enable", false))
        disabled.addProvider(provider, ".*")
        disabled.log("PLAY_START", JSONObject())
        assertFalse(listener.next().properties.has("p"))

        val enabled = metrics()
        enabled.addProvider(provider, ".*")
        // The same provider serves both clients, so the empty askedOn below covers both the
        // disabled and the bypassed case.
        enabled.log("PLAY_START", JSONObject(), bypassAttributeProviders = true)
        assertFalse(listener.next().properties.has("p"))
        assertTrue(provider.askedOn.isEmpty())
    }

    @Test
    fun savedEventsKeepTheirBypassWhenReplayed() {
        val metrics = BelsarioMetrics()
        // This client has no config until initPostConfig, so both events below are logged before
        // it.
        metrics.init(false, RuntimeEnvironment.getApplication())
        val provider = answering(JSONObject().put("p", 1))
        metrics.addProvider(provider, ".*")
        metrics.log("BYPASSED", JSONObject(), bypassAttributeProviders = true)
        metrics.log("ASKED", JSONObject())
        metrics.initPostConfig(listener.config())

        // Events must come out in logging order, and the saved BYPASSED event must still skip the
        // providers.
        assertFalse(listener.next().let { assertEquals("BYPASSED", it.event); it.properties.has("p") })
        assertTrue(listener.next().let { assertEquals("ASKED", it.event); it.properties.has("p") })
        // A single ask shows that only ASKED reached the provider.
        assertEquals(1, provider.askedOn.size)
    }

    @Test
    fun commandReportsOnceTimeoutFirstOrActionFirst() {
        val reports = CopyOnWriteArrayList<String>()
        val recorder = object : ICommandCallback<String> {
            override fun onSuccess(result: String?) { reports.add("success $result") }
            override fun onFailure(error: BelsarioError?) { reports.add("failure ${error?.error}") }
        }
        var answer: ICommandCallback<String>? = null
        val slow = object : Command<String>() {
            // The callback is kept and never answered, so the 50 ms timeout reports first and the
            // onSuccess("late") 300 ms later must be ignored.
            override fun action(callback: ICommandCallback<String>) { answer = callback }
        }
        slow.setTimeout(50)
        slow.execute(recorder)
        Thread.sleep(300)
        answer!!.onSuccess("late")
        assertEquals(listOf("failure EXCEEDED_TIMEOUT"), reports)

        reports.clear()
        val twice = object : Command<String>() {
            override fun action(callback: ICommandCallback<String>) {
                // A success followed by a failure on one callback; only the first may be reported.
                callback.onSuccess("first")
                callback.onFailure(BelsarioError.newError("second"))
            }
        }
        twice.setTimeout(50)
        twice.execute(recorder)
        Thread.sleep(300)
        assertEquals(listOf("success first"), reports)
    }
}
