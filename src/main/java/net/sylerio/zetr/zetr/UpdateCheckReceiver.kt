package net.sylerio.zetr.zetr

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Interval between successive checks. */
private const val UPDATE_CHECK_INTERVAL_MS = 60_000L

/**
 * schedule and cancel must build the PendingIntent with this same code and Intent, or cancel
 * cannot find the alarm.
 */
private const val REQUEST_CODE = 24256

/**
 * Periodic update-check BroadcastReceiver.
 *
 * Scheduled via [AlarmManager.setInexactRepeating] so it fires roughly every
 * minute. Each firing calls [AndroidAppUpdateChecker.checkNow].
 *
 * The [AndroidAppUpdateChecker] instance used inside [onReceive] is short-lived
 * and not tied to any Activity.
 */
class UpdateCheckReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Schedules a repeating inexact alarm that fires every
         * [UPDATE_CHECK_INTERVAL_MS].
         *
         * Inexact alarms do not require the SCHEDULE_EXACT_ALARM permission.
         */
        fun schedule(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = buildPendingIntent(
                context,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ) ?: return
            // ELAPSED_REALTIME does not wake a sleeping device; the first firing is one interval
            // (60 s) after this call.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + UPDATE_CHECK_INTERVAL_MS,
                UPDATE_CHECK_INTERVAL_MS,
                pendingIntent,
            )
        }

        /** Cancels the scheduled alarm, if any. */
        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // FLAG_NO_CREATE yields null when nothing was scheduled, so cancel then does nothing.
            val pendingIntent = buildPendingIntent(
                context,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            ) ?: return
            alarmManager.cancel(pendingIntent)
        }

        /**
         * Matching Intent and request code resolve to the same PendingIntent; FLAG_UPDATE_CURRENT
         * reuses it rather than adding a second alarm.
         */
        private fun buildPendingIntent(context: Context, flag: Int): PendingIntent? {
            val intent = Intent(context, UpdateCheckReceiver::class.java)
            return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                flag,
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The check runs on Dispatchers.Default; goAsync() keeps the broadcast
        // alive until the check completes.
        val appVersionCode = AndroidAppUpdateChecker.currentVersionCode(context.applicationContext)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val checker = AndroidAppUpdateChecker(
            context.applicationContext,
            appVersionCode,
            scope,
        )
        // goAsync must be called before onReceive returns; finish releases the broadcast once
        // checkNow returns.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            checker.checkNow()
            // The checker's own 60 s loop runs in scope; each alarm would otherwise leave one more behind.
            scope.cancel()
            pendingResult.finish()
        }
        // No re-schedule needed: we used setInexactRepeating which handles it.
    }
}
