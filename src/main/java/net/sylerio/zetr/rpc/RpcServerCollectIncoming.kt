package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientPortConnection

suspend fun RpcServer<*>.collectIncoming(scope: CoroutineScope, connection: ClientPortConnection) {
    connection.incoming.collect { block ->
        val invocationMessage = try {
            RpcWireCodec.decodeInvocation(block.payload)
        } catch (e: Throwable) {
            println("Unexpected error in remote interface: ${e.message}")
            e.printStackTrace()
            try {
                block.commit()
            } catch (commitError: Throwable) {
                // Ignore commit failures.
            }
            return@collect
        }
        val invocation = invocationMessage.body
        // Permits are requested per sender id; null means no execution slot is free.
        val permit = tryAcquireExecutionPermit(block.fromId)
        if (permit == null) {
            // No free execution slot: answer the caller with a busy error.
            try {
                // The busy error is signed only when the request arrived signed.
                val response = encodeResult(
                    Command.Result.Error(
                        invocation.serial,
                        RpcErrors.SERVER_BUSY,
                        "rpc server is overloaded"
                    ),
                    invocationMessage.wireType == RpcWireType.SIGNED,
                    emptyList()
                )
                // The reply goes to the sender's port and to its id only.
                val replyBlock = ClientBlock(
                    port = block.fromPort,
                    recipients = listOf(block.fromId),
                    payload = response
                )
                connection.publish(replyBlock)
            } catch (sendError: Throwable) {
                // Ignore best-effort response delivery failure.
            }
            // A rejected block is still committed, whether or not the busy reply was sent.
            try {
                block.commit()
            } catch (commitError: Throwable) {
                // Ignore commit failures.
            }
            return@collect
        }
        // Launched so collection continues without waiting; runInvocation takes over the permit.
        // Undispatched, it takes or queues for the serial check's lock before collection goes on,
        // so serials are checked in arrival order; the call runs on concurrently once it suspends.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            runInvocation(block, invocation, connection, invocationMessage, permit)
        }
    }
}
