/*
 * Reports device power-save mode and thermal status to callbacks. Each init method first gives or
 * sets up an initial state, then registers a platform receiver or listener that reports changes.
 * Both rely on a PowerManager fetched once from context, and errors are sent to the logger,
 * analytics and Crashlytics.
 */
package pellevan.saykit.consent

import android.content.Context
import android.content.IntentFilter
import android.os.PowerManager

class PowerHandler(
    delegate: ServiceLocator
) : PowerHandlerDependencies by delegate, PowerMonitor {
    /**
     * Looked up once at construction, so context must be usable when the handler is created.
     */
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    fun initPowerSaveMode(callback: (Boolean) -> Unit) {
        // Reports the current state at once; after that, each ACTION_POWER_SAVE_MODE_CHANGED
        // broadcast reaches PowerSaveModeReceiver with the same callback.
        callback(powerManager.isPowerSaveMode)

        context.registerReceiver(
            PowerSaveModeReceiver(callback, this),
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        )
    }

    fun initThermalState(callback: (ThermalState) -> Unit) {
        // Thermal status listeners exist only from API 29 (Q); older devices get a single
        // "unsupported" state.
        val thermalState = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val listener = PowerManager.OnThermalStatusChangedListener { status ->
                val thermalState =
                    when (status) {
                        PowerManager.THERMAL_STATUS_NONE -> ThermalState(
                            status = "none",
                            platform = status,
                            message = "Not under throttling"
                        )
                        PowerManager.THERMAL_STATUS_LIGHT -> ThermalState(
                            status = "light",
                            platform = status,
                            message = "Light throttling where UX is not impacted"
                        )
                        PowerManager.THERMAL_STATUS_MODERATE -> ThermalState(
                            status = "moderate",
                            platform = status,
                            message = "Moderate throttling where UX is not largely impacted"
                        )
                        PowerManager.THERMAL_STATUS_SEVERE -> ThermalState(
                            status = "severe",
                            platform = status,
                            message = "Severe throttling where UX is largely impacted"
                        )
                        PowerManager.THERMAL_STATUS_CRITICAL -> ThermalState(
                            status = "critical",
                            platform = status,
                            message = "Platform has done everything to reduce power"
                        )
                        PowerManager.THERMAL_STATUS_EMERGENCY -> ThermalState(
                            status = "emergency",
                            platform = status,
                            message = "Key components in platform are shutting down due to thermal condition. Device functionalities will be limited."
                        )
                        PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalState(
                            status = "shutdown",
                            platform = status,
                            message = "Need shutdown immediately"
                        )
                        else -> ThermalState(
                            status = "unknown",
                            platform = status,
                            message = "Unknown"
                        )
                    }
                callback(thermalState)
            }

            try {
                powerManager.addThermalStatusListener(listener)
                // A successful registration returns here and skips the callback at the end; states
                // then reach the caller only through the listener.
                return
            } catch (e: Throwable) {
                // A failed registration is logged, tracked as sk_exception and recorded to
                // Crashlytics, then reported to the callback as an "error" state.
                logger.error("[PowerHandler][initThermalState]", e)
                analytics.track(
                    "sk_exception",
                    text1 = "[PowerHandler][initThermalState]", text2 = e.message
                )
                (crashReporter as CrashlyticsReporter).crashlytics.recordException(e)
                ThermalState(
                    status = "error",
                    platform = 0,
                    message = "",
                )
            }
        } else {
            ThermalState(
                status = "unsupported",
                platform = 0,
                message = "",
            )
        }

        // Reached only for the "error" or "unsupported" state, which is reported once with
        // platform 0 and an empty message.
        callback(thermalState)
    }
}
