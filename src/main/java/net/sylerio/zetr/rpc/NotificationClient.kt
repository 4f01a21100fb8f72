/*
 * Gives callers the notification service's operations over one RpcClient bound to the notification
 * port: key registration and removal, polling for new items, and marking items read. Each
 * operation is a single request/response exchange. The reply signer defaults to the remote
 * principal. Event streaming opens its own connection on the same port through the client session.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.NotificationEvent
import net.sylerio.zetr.bus.protocol.NotificationPorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.open

class NotificationClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-notification")),
    expectedSignerId: PrincipalId = remoteId,
    config: RpcClientConfig = RpcClientConfig()
) {
    /**
     * Every request method goes through this client, and the config values pass into it unchanged.
     */
    private val rpc = RpcClient(
        clientSession,
        remoteId,
        expectedSignerId,
        NotificationPorts.NOTIFICATION_RPC,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
        useAuthentication = config.useAuthentication,
    )

    suspend fun register(pubKey: BinaryData, deviceId: String): BinaryData {
        // The acknowledgement's key id is the value that unregister later expects.
        val ack = rpc.exec(NotificationRpc.register, NotificationRegisterRequest(pubKey, deviceId))
        return ack.keyId
    }

    suspend fun unregister(keyId: BinaryData) {
        rpc.exec(NotificationRpc.unregister, keyId)
    }

    suspend fun checkNew(lastSeenSeq: Long = 0): NotificationCheckNewResult {
        // The server's result comes back as-is, with no local filtering by sequence.
        return rpc.exec(NotificationRpc.checkNew, NotificationCheckNewRequest(lastSeenSeq))
    }

    suspend fun markRead(upToSeq: Long) {
        rpc.exec(NotificationRpc.markRead, NotificationMarkReadRequest(upToSeq))
    }

    suspend fun openEventStream(): Flow<NotificationEvent> {
        // The connection opens when this is called, but blocks are decoded only as a collector
        // pulls them, and close() shuts only the RpcClient.
        val conn = rpc.clientSession.open(NotificationPorts.NOTIFICATION_RPC)
        // each incoming block is committed before its payload is decoded as an event
        return conn.incoming.map {
            it.commit()
            WireCodec.unpack(NotificationEvent.serializer(), it.payload)
        }
    }

    suspend fun close() = rpc.close()
}
