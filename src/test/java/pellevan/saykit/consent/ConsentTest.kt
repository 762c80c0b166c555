/*
 * Robolectric tests of the consent flow, each run after awaitStart has joined what
 * ServiceRegistry.start launched. Results come back through ShadowLog: Logger lines under SayKit
 * and Analytics events under their own tag. FakeSdk scripts each SDK answer and records the Store
 * count at every call. controller wires it into a GoogleConsentController that uses
 * ServiceRegistry's other services.
 */
package pellevan.saykit.consent

import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/**
 * Joins only the children the scope has at the time of the call, such as the two coroutines that
 * start launched.
 */
fun awaitStart() = runBlocking {
    ServiceRegistry.scope.coroutineContext[Job]!!.children.forEach { it.join() }
}

fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

/**
 * Analytics logs "name [text1, text2]", so track("sk_warning", "a", null) gives "sk_warning [a,
 * null]", and the prefix with its space matches one name only.
 */
fun events(name: String) = logs("Analytics").filter { it.startsWith("$name ") }

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    /**
     * The lists are consumed from the front, so a call beyond the scripted entries throws from
     * removeAt.
     */
    private class FakeSdk(
        private val status: ConsentStatus = RequiredStatus,
        val updateError: String? = null,
        val loads: MutableList<FormLoadResult> = mutableListOf(),
        val showErrors: MutableList<String?> = mutableListOf(),
        val onUpdate: () -> Unit = {}
    ) : ConsentSdk {
        val storeCounts = mutableListOf<Int>()

        override fun getStatus() = status
        override suspend fun requestUpdate() = updateError.also { onUpdate(); storeCounts += ServiceRegistry.store.count }
        override suspend fun loadForm() = loads.removeAt(0).also { storeCounts += ServiceRegistry.store.count }
        override suspend fun showForm(form: ConsentForm) = showErrors.removeAt(0).also { storeCounts += ServiceRegistry.store.count }
    }

    /**
     * Resets ShadowLog so that later counts cover this controller only; Store counts are still
     * read on ServiceRegistry.store.
     */
    private fun controller(sdk: ConsentSdk): GoogleConsentController {
        ShadowLog.reset()
        return GoogleConsentController(object : ServiceLocator by ServiceRegistry {
            override val consentSdk = sdk
        })
    }

    @Before
    fun setUp() = awaitStart()

    @Test
    fun consentAtStartIsShownOnceAndKept() = runBlocking {
        // Logs are not reset here, so the counts include the show that start ran; the later
        // show(false) must not add a second gdpr_show_consent event.
        assertTrue(logs("SayKit").contains("[ServiceRegistry][start] consent=true"))
        assertEquals(1, events("gdpr_show_consent").size)
        assertTrue(ServiceRegistry.consentController.show(false))
        assertEquals(ObtainedStatus, ServiceRegistry.consentController.getStatus())
        assertEquals(1, events("gdpr_show_consent").size)
    }

    @Test
    fun consentFromSettingsGivesBackTheStore() = runBlocking {
        assertTrue(ServiceRegistry.consentController.show(true))
        assertEquals(0, ServiceRegistry.store.count)
    }

    @Test
    fun initStepsRunAfterConsentAtStart() {
        val messages = logs("SayKit")
        val consent = messages.indexOf("[ServiceRegistry][start] consent=true")
        val power = messages.indexOfFirst { it.startsWith("[ServiceRegistry][start] powerSaveMode=") }
        // indexOf gives -1 for a missing line, and 0 until -1 is empty, so a missing line fails
        // the check as well.
        assertTrue(consent in 0 until power)
    }

    @Test
    fun initStepsWaitWhileConsentRuns() = runBlocking {
        val consent = Job()
        ConsentWaiter.consentFlow = consent
        var ran = 0
        val steps = launch {
            IteratingProcessor(this, listOf(ConsentWaitLambda(), { _ -> ran += 1 }, ConsentWaitLambda(), { _ -> ran += 1 })).run()
        }
        // The single-threaded runBlocking starts the steps only at yield, and both wait steps must
        // keep ran at 0 until the Job completes.
        yield()
        assertEquals(0, ran)
        consent.complete()
        steps.join()
        assertEquals(2, ran)
    }

    @Test
    fun failuresBeforeTheFormEndInConsentError() = runBlocking {
        assertFalse(controller(FakeSdk(updateError = "offline")).show(false))
        assertTrue(logs("SayKit").contains("[GoogleConsentController][update] error=offline"))
        assertEquals(1, events("sk_warning").size)
        assertEquals(1, events("sk_consent_error").size)

        // With UnknownStatus, loads is empty, so any loadForm call would throw.
        assertFalse(controller(FakeSdk(status = UnknownStatus)).show(false))
        assertEquals(1, events("sk_consent_error").size)

        assertFalse(controller(FakeSdk(loads = mutableListOf(FormLoadFailure("no fill")))).show(true))
        assertTrue(events("sk_warning").single().contains("[GoogleConsentController][load]"))
        assertTrue(events("sk_consent_error").single().endsWith("settings, null]"))
        assertEquals(0, ServiceRegistry.store.count)
    }

    @Test
    fun updateThatUsesTheWholeTimeoutTimesOut() = runBlocking {
        // Moves the SystemClock that CurrentDuration reads forward by 10 seconds inside
        // requestUpdate, which matches the default consent_request_timeout of 10.
        val sdk = FakeSdk(onUpdate = { ShadowSystemClock.advanceBy(Duration.ofSeconds(10)) })
        assertFalse(controller(sdk).show(true))
        assertTrue(events("sk_consent_error").single().endsWith("settings, timeout]"))
        assertEquals(0, ServiceRegistry.store.count)
    }

    @Test
    fun failedShowLoadsANewFormWithStoreHeldOnlyWhileLoading() = runBlocking {
        val form = FormLoadSuccess(ConsentForm())
        val sdk = FakeSdk(loads = mutableListOf(form, form), showErrors = mutableListOf("dismissed", null))
        assertTrue(controller(sdk).show(true))
        // The calls run update, load, show "dismissed", load, show null, so [1, 1, 0, 1, 0] means
        // the Store is held during the update and both loads but not during either show.
        assertEquals(listOf(1, 1, 0, 1, 0), sdk.storeCounts)
        assertEquals(1, events("gdpr_show_consent").size)
        assertEquals(0, ServiceRegistry.store.count)
    }
}
