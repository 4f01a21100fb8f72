/*
 * Runs an endless loop that wakes every 90 seconds and, only while the shared session reports
 * CONNECTED, probes the node over a freshly opened connection. The local failure counter resets
 * after a success, whenever the session is not CONNECTED, and right after a forced reconnect.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.sylerio.zetr.bus.protocol.AutoReconnectC2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Periodically probes the connection while the shared session reports
 * CONNECTED and forces a reconnect after two consecutive failed probes.
 */
internal suspend fun CoroutineScope.runAndroidHealthWatchdog(
    sharedSession: AutoReconnectC2nClientSession,
    connectionProfile: ClientConnectionProfile,
    httpClient: HttpClient,
    tcpDriver: C2nTcpConnectionDriver,
) {
    var failures = 0
    while (isActive) {
        delay(90_000L)
        // Resetting here means failures separated by a non-CONNECTED phase never combine into a
        // forced reconnect.
        if (sharedSession.connectionState.value != ConnectionState.CONNECTED) {
            failures = 0
            continue
        }

        // Any exception from the probe or from opening the connection counts as a failed probe.
        val ok = runCatching {
            probeC2nConnectivity(
                connectionProfile,
                8_000L,
                1,
            ) {
                openAndroidC2nConnection(
                    httpClient = httpClient,
                    tcpDriver = tcpDriver,
                    profile = connectionProfile,
                )
            }
        }.isSuccess

        if (ok) {
            failures = 0
        } else {
            failures += 1
            ZetrTrace.log(
                "android-health-watchdog",
                "probe failed consecutiveFailures=$failures node=${connectionProfile.endpointAddress}",
            )
            // Example: failures at 90 s and 180 s bring the count to 2, which triggers
            // forceReconnect; the reset means two more failures are needed before the next one.
            if (failures >= 2) {
                sharedSession.forceReconnect()
                failures = 0
            }
        }
    }
}
