package net.sylerio.zetr.rpc

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.DiagnosticsPorts
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Client for the diagnostics RPC service on [DiagnosticsPorts.DIAGNOSTICS_RPC]
 * toward a stable remote ID.
 */
class DiagnosticsClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-diagnostics")),
    config: RpcClientConfig = RpcClientConfig(),
) {
    /**
     * One RpcClient serves all calls, and its busy-server retry settings come from config.
     */
    private val rpc = RpcClient(
        clientSession, remoteId, remoteId, DiagnosticsPorts.DIAGNOSTICS_RPC,
        config.maxWait,
        config.serverBusyRetryCount,
        config.serverBusyRetryDelay,
        false,
    )

    /**
     * Upload a diagnostic log.
     */
    suspend fun upload(
        platform: String,
        appVersion: String,
        log: String,
        notes: String? = null,
        loginName: String? = null,
    ): DiagnosticsUploadResult = rpc.exec(
        DiagnosticsRpc.upload,
        DiagnosticsUploadRequest(platform, appVersion, log, notes, loginName),
    )

    /** Resolves an incident by id. */
    suspend fun resolve(incidentId: String): DiagnosticsResolveResult =
        rpc.exec(DiagnosticsRpc.resolve, DiagnosticsResolveRequest(incidentId))

    /**
     * Closes the RpcClient that upload and resolve share.
     */
    suspend fun close() {
        rpc.close()
    }

    /**
     * Runs [block], then closes this client, also when [block] fails or is cancelled. A failed
     * close is ignored and doesn't affect the result.
     */
    suspend inline fun <R> closeAfter(block: () -> R): R =
        try {
            block()
        } finally {
            withContext(NonCancellable) { runCatching { close() } }
        }
}
