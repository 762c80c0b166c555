/*
 * Reports the handler's power-save mode to the callback on each broadcast it is registered for.
 */
package pellevan.saykit.consent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PowerSaveModeReceiver(
    private val callback: (Boolean) -> Unit,
    private val handler: PowerHandler
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        callback(handler.powerManager.isPowerSaveMode)
    }
}

data class ThermalState(val status: String, val platform: Int, val message: String)
