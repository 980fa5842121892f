/*
 * Keeps a cached power save flag that a broadcast receiver refreshes whenever the system announces
 * a change.
 */
package power

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope

/**
 * Follows the device's power save mode.
 */
interface PowerSaveModeListener {
    fun isPowerSaveModeEnabled(): Boolean
    fun unregister()
}

object PowerSaveModeListenerFactory {
    fun create(context: Context, powerManager: PowerManager, scope: CoroutineScope): PowerSaveModeListener =
        ReceiverPowerSaveModeListener(context, powerManager)
}

private class ReceiverPowerSaveModeListener(
    private val context: Context,
    private val powerManager: PowerManager
) : BroadcastReceiver(), PowerSaveModeListener {
    /**
     * Seeded from PowerManager at construction and rewritten on the receiver's thread; volatile so
     * readers on other threads see the latest value.
     */
    @Volatile
    private var enabled = powerManager.isPowerSaveMode

    init {
        context.registerReceiver(this, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    }

    override fun onReceive(context: Context, intent: Intent) {
        enabled = powerManager.isPowerSaveMode
    }

    override fun isPowerSaveModeEnabled(): Boolean = enabled

    /**
     * The receiver stays registered with context until this runs; a second call throws because the
     * receiver is no longer registered.
     */
    override fun unregister() {
        context.unregisterReceiver(this)
    }
}
