/*
 * Handles one incoming RPC invocation block. Under the shared lock it finds or creates a per-peer
 * session context keyed by sender principal and port, and drops repeats whose serial is not above
 * the last accepted one. It then runs the new-session hook, performs the invocation and publishes
 * the result to the sender's port. Every path except cancellation commits the block, and the
 * execution permit is released in the finally block whatever the outcome.
 */
package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientPortConnection
import net.sylerio.zetr.bus.protocol.PortIncomingBlock

internal suspend fun <C> RpcServer<C>.serveIncomingBlock(
    clientScope: CoroutineScope,
    block: PortIncomingBlock,
    invocation: Command.Invocation,
    replyConnection: ClientPortConnection,
    decoded: DecodedRpcMessage<Command.Invocation>,
    executionPermit: RpcServer.ExecutionPermit,
) {
    // Read once so that both the existing-session and new-session branches stamp lastSeenAtMs with
    // the same value.
    val now = Clock.System.now().toEpochMilliseconds()
    try {
        val remoteContext = run {
            // Look up or register the remote session context under the lock
            val key = PrincipalWithPort(block.fromId, block.fromPort)
            var isNewSession = false
            var duplicateInvocation = false
            val sessionContext = access.withLock {
                val existing = contexts[key]
                if (existing != null) {
                    existing.lastSeenAtMs = now
                    val lastSerial = existing.lastReceivedSerial
                    // A null lastSerial means nothing was accepted yet, so the invocation passes;
                    // with lastSerial 7, serials 7 or 5 count as duplicates while 8 is accepted.
                    duplicateInvocation =
                        lastSerial != null && invocation.serial <= lastSerial
                    // The stored serial only moves forward, so an older repeat cannot lower it.
                    if (!duplicateInvocation) {
                        existing.lastReceivedSerial = invocation.serial
                    }
                    existing.context
                } else {
                    isNewSession = true
                    val created = RpcServer.RemoteSessionContext(
                        remotePrincipalId = block.fromId,
                        remotePort = block.fromPort,
                        ourPrincipalId = clientSession.clientId.toPrincipalId(),
                        remote = RpcClient(
                            clientSession,
                            block.fromId,
                            remotePort = block.fromPort,
                            maxWait = callbackMaxWait,
                            useAuthentication = useAuthentication
                        )
                    )
                    // The first invocation's serial is recorded at creation, so a resend of that
                    // same invocation is treated as a duplicate.
                    contexts[key] = RpcServer.RemoteContextState(
                        context = created,
                        lastSeenAtMs = now,
                        lastReceivedSerial = invocation.serial
                    )
                    created
                }
            }
            // Duplicates are committed without any reply; the return leaves the whole function,
            // and the finally block still releases the permit.
            if (duplicateInvocation) {
                block.commit()
                return
            }
            if (isNewSession) {
                try {
                    localInterface.callOnNewSession(sessionContext)
                } catch (setupError: Throwable) {
                    // Dropping the context makes the peer's next invocation count as a new
                    // session, so the hook runs again.
                    removeContext(sessionContext.remotePrincipalId, sessionContext.remotePort)
                    val errorResult = Command.Result.Error(
                        toSerial = invocation.serial,
                        code = "session-init-failed",
                        text = setupError.message ?: "session initialization failed",
                    )
                    // The error reply goes only to the sender and uses no response signers.
                    replyConnection.publish(
                        ClientBlock(
                            recipients = listOf(block.fromId),
                            port = block.fromPort,
                            payload = encodeResult(
                                result = errorResult,
                                requestWasSigned = decoded.wireType == RpcWireType.SIGNED,
                                responseSigners = emptyList(),
                            ),
                        )
                    )
                    block.commit()
                    return
                }
            }
            RpcServer.InvocationRemoteCallContext(sessionContext, decoded.signedById)
        }
        val result: Command.Result = localInterface.perform(remoteContext, invocation)
        val requestWasSigned = decoded.wireType == RpcWireType.SIGNED
        replyConnection.publish(
            ClientBlock(
                recipients = listOf(block.fromId),
                port = block.fromPort,
                payload = encodeResult(result, requestWasSigned, remoteContext.responseSigningKeys()),
            )
        )
        block.commit()
    } catch (ce: CancellationException) {
        // Cancellation cancels the whole client scope and leaves the block uncommitted.
        clientScope.cancel(ce)
    } catch (t: Throwable) {
        println("Unexpected error in remote interface: ${t.message}")
        t.printStackTrace()
        // The block is still committed after a failure in perform or publish; runCatching keeps a
        // failing commit from leaving the handler.
        runCatching { block.commit() }
    } finally {
        releaseExecutionPermit(executionPermit)
    }
}
