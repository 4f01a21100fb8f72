package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.sylerio.zetr.bus.protocol.ClientPortConnection
import net.sylerio.zetr.bus.protocol.PortIncomingBlock

/**
 * Matches incoming result blocks to waiting calls by serial; every return path commits the block.
 */
private class IncomingBlockCollector(
    private val client: RpcClient,
    private val scope: CoroutineScope,
    private val connection: ClientPortConnection,
) : FlowCollector<PortIncomingBlock> {
    override suspend fun emit(block: PortIncomingBlock) {
        try {
            if (block.fromId != client.remoteId &&
                block.fromId != client.expectedSignerId ||
                block.fromPort != client.remotePort
            ) {
                block.runCatching { commit() }
                return
            }
            // Each yield gives other coroutines a turn and is a point where cancellation can be
            // observed.
            yield()
            val message = RpcWireCodec.decodeResult(block.payload)
            yield()
            val pending = client.access.withLock {
                val serial = when (val body = message.body as Command.Result) {
                    is Command.Result.Error -> body.toSerial
                    is Command.Result.Ok -> body.toSerial
                }
                client.waitHandles[serial]?.let { RpcClient.PendingResult(serial, it, message) }
            }
            // A result with no waiting handle is traced and dropped.
            if (pending == null) {
                client.trace("incoming unexpected localPort=${connection.port} fromPort=${block.fromPort}")
                block.runCatching { commit() }
                return
            }
            // A call that requires a signed reply fails rather than accepting an unsigned one.
            if (pending.handle.requireSignedResponse && message.wireType != RpcWireType.SIGNED) {
                block.runCatching { commit() }
                client.access.withLock {
                    client.waitHandles.remove(pending.serial)
                    pending.handle.result.completeExceptionally(
                        RpcSecurityException("signed rpc response required")
                    )
                }
                return
            }
            // A signed reply must list the expected signer among its signers, or the waiting call
            // fails with a security error.
            if (message.wireType == RpcWireType.SIGNED &&
                client.expectedSignerId !in message.signedById
            ) {
                block.runCatching { commit() }
                client.access.withLock {
                    client.waitHandles.remove(pending.serial)
                    pending.handle.result.completeExceptionally(
                        RpcSecurityException(
                            "rpc response is not signed by expected principal: " +
                                client.expectedSignerId + "; actual=" + message.signedById
                        )
                    )
                }
                return
            }
            block.runCatching { commit() }
            client.access.withLock {
                client.waitHandles.remove(pending.serial)
                pending.handle.result.complete(pending.result)
            }
            client.trace("incoming result localPort=${connection.port} serial=${pending.serial} cmd=${pending.handle.commandLabel}")
        } catch (e: CancellationException) {
            // Cancellation fails every outstanding call, not only the one this block answers,
            // clears the table, and is rethrown so the collection stops.
            client.access.withLock {
                client.waitHandles.values.forEach { it.result.cancel(e) }
                client.waitHandles.clear()
            }
            throw e
        } catch (t: Throwable) {
            println("Unexpected error in remote interface: ${t.message}")
            t.printStackTrace()
            block.runCatching { commit() }
        }
    }
}
