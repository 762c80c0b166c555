/*
 * Robolectric tests of what ServiceRegistry.start's init steps report for power-save mode and
 * thermal state, read from the SayKit log after awaitStart. The tests drive the PowerManager
 * shadow and the thermal listeners it holds. ThrowingPowerManager, enabled by @Config on one test,
 * makes listener registration throw so the error report can be checked.
 */
package pellevan.saykit.consent

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@Implements(PowerManager::class)
class ThrowingPowerManager : ShadowPowerManager() {
    @Implementation
    override fun addThermalStatusListener(listener: Any?) {
        // Throws on every registration, so no thermal listener is added under this shadow.
        throw IllegalStateException("no thermal service")
    }
}

@RunWith(RobolectricTestRunner::class)
class PowerHandlerTest {
    private val powerManager get() = ServiceRegistry.context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * Start's reports for one state, in log order.
     */
    private fun reported(state: String) = logs("SayKit").filter { it.startsWith("[ServiceRegistry][start] $state") }

    @Before
    fun setUp() = awaitStart()

    @Test
    fun powerSaveModeIsReportedAtOnceAndOnEachChange() {
        assertEquals(listOf("[ServiceRegistry][start] powerSaveMode=false"), reported("powerSaveMode"))
        shadowOf(powerManager).setIsPowerSaveMode(true)
        ServiceRegistry.context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        // The broadcast reaches the registered receiver only once the main looper is idled, and
        // only the last report is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("[ServiceRegistry][start] powerSaveMode=true", reported("powerSaveMode").last())
    }

    @Test
    fun thermalStatusesAreMappedByTheListener() {
        assertEquals(listOf<String>(), reported("thermalState"))
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // single() requires exactly one registered listener.
        val listener = shadowOf(powerManager).thermalStatusListeners.single() as PowerManager.OnThermalStatusChangedListener
        listener.onThermalStatusChanged(99)
        // SEVERE is platform value 3, and it is expected before the report for 99, which has no
        // mapping and is expected as status unknown with the raw value kept.
        assertEquals(
            listOf(
                "[ServiceRegistry][start] thermalState=ThermalState(status=severe, platform=3, message=Severe throttling where UX is largely impacted)",
                "[ServiceRegistry][start] thermalState=ThermalState(status=unknown, platform=99, message=Unknown)"
            ),
            reported("thermalState")
        )
    }

    @Test
    @Config(shadows = [ThrowingPowerManager::class])
    fun failedThermalListenerIsRecordedAndReportedAsError() {
        // Expects one error report with platform 0 and an empty message, the exception logged and
        // tracked as sk_exception, and the exception recorded through the Crashlytics stub.
        assertEquals(listOf("[ServiceRegistry][start] thermalState=ThermalState(status=error, platform=0, message=)"), reported("thermalState"))
        assertTrue(ShadowLog.getLogsForTag("SayKit").any { it.msg == "[PowerHandler][initThermalState]" && it.throwable is IllegalStateException })
        assertTrue(events("sk_exception").single().endsWith("[PowerHandler][initThermalState], no thermal service]"))
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").single().throwable is IllegalStateException)
    }
}
