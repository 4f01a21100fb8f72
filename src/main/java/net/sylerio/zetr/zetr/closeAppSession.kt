package net.sylerio.zetr.zetr

import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

import net.sylerio.zetr.bus.protocol.AutoReconnectC2nClientSession
import net.sylerio.zetr.bus.protocol.ClientSessionFanout
import net.sylerio.zetr.rpc.E2eClient
import net.sylerio.zetr.rpc.VaultClient

internal suspend fun closeAppSession(
    activity: FragmentActivity,
    sharedScope: CoroutineScope,
    e2eClient: E2eClient,
    vaultClient: VaultClient,
    rpcSession: AutoReconnectC2nClientSession,
    messengerFanout: ClientSessionFanout,
) {
    // Stop background delivery first, then close every client. A failure
    // while closing one is ignored so the rest still get closed; the shared
    // scope is cancelled last.
    NotificationService.stop(activity)
    // Unlike the closes below, these two calls are not wrapped. If either throws, no client is
    // closed and the scope stays active.
    MessagePollReceiver.cancel(activity)
    // runCatching catches any Throwable, so a cancellation here is swallowed too.
    runCatching { e2eClient.close() }
    runCatching { vaultClient.close() }
    runCatching { rpcSession.close() }
    runCatching { messengerFanout.close() }
    sharedScope.cancel()
}
