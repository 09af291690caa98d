/*
 * Listens for boot and package-replaced broadcasts and re-applies the reminder schedule from the
 * current settings on a background coroutine.
 */
package dev.pritenix.app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.pritenix.app.TrkrApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reschedules the daily reminder after a reboot or app update. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // goAsync keeps the broadcast open after onReceive returns so the suspend call below can
        // complete, and calling finish in the finally block closes it even when scheduling throws.
        val pending = goAsync()
        val app = context.applicationContext as TrkrApp
        CoroutineScope(Dispatchers.Default).launch {
            try {
                ReminderScheduler.apply(context.applicationContext, app.settings)
            } finally {
                pending.finish()
            }
        }
    }
}
