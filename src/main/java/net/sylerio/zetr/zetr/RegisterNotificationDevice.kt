package net.sylerio.zetr.zetr

import androidx.fragment.app.FragmentActivity
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.NotificationClient

/**
 * Loads (or generates) a notification signing key, then registers this
 * device's verifying key with the node.
 *
 * Also schedules the periodic [MessagePollReceiver] and starts the
 * [net.sylerio.zetr.zetr.NotificationService] after a successful registration.
 */
internal suspend fun CoroutineScope.registerNotificationDevice(
    activity: FragmentActivity,
    httpClient: HttpClient,
    tcpDriver: C2nTcpConnectionDriver,
    connectionProfile: ClientConnectionProfile,
    deviceId: String,
) {
    // Any exception from key loading, connecting or registering is swallowed. The receiver and
    // service are then not started.
    runCatching {
        // A null key from either branch returns from the whole function, so nothing after this
        // runs.
        val key = if (NotificationKeyStore.hasKey(activity)) {
            NotificationKeyStore.loadSigningKey(activity)
        } else {
            NotificationKeyStore.generateAndStore(activity)
        } ?: return   // no signing key available — skip registration this time

        // This separate supervisor scope owns the session's coroutines, so cancelling it leaves
        // the caller's scope running.
        val notifScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val connection = openAndroidC2nSession(
            httpClient = httpClient,
            tcpDriver = tcpDriver,
            profile = connectionProfile,
            signingKey = key,
            scope = notifScope,
        )
        try {
            val client = NotificationClient(connection)
            client.register(
                pubKey = BinaryData.of(key.verifyingKey.keyBytes),
                deviceId = deviceId,
            )
        } finally {
            // Runs in finally, so the session's coroutines stop whether or not register throws.
            notifScope.cancel()
        }

        // Registration succeeded — hand off to the background service.
        MessagePollReceiver.schedule(activity)
        NotificationService.start(activity)
    }
    // Failures are ignored
}
