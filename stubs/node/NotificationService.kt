// Stand-in for the project's node server, which can't be had: its notification service
// (NotificationRpc on NotificationPorts.NOTIFICATION_RPC), in memory. A device registers from its
// own notification key with the app's device id; the node finds the principal whose messenger
// endpoint that device id names (the app's stableC2nEndpointId formula) and, for each client
// block routed to that principal that the endpoint has not committed, counts a new seq and pushes
// NotificationEvent.Ping to the device on the notification port; markRead pushes Read.
package node

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.NotificationEvent
import net.sylerio.zetr.bus.protocol.NotificationPorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.NotificationCheckNewResult
import net.sylerio.zetr.rpc.NotificationRegisterResult
import net.sylerio.zetr.rpc.NotificationRpc
import net.sylerio.zetr.rpc.RpcLocalInterface

class NotificationService(private val router: NodeRouter) {
    private class Device(val keyId: BinaryData, val messengerEndpoint: BinaryData) {
        var seq = 0L
        var readUpTo = 0L
        val waiting = LinkedHashMap<BlockId, Long>()
    }

    private val devices = mutableMapOf<PrincipalId, Device>()

    /** The session events are pushed from; set when the service is served. */
    var pushSession: ClientSession? = null

    fun serveOn(li: RpcLocalInterface<String>) {
        li.on(NotificationRpc.register) { ctx, req ->
            val keyId = WireCodec.hash(req.pubKey)
            val endpoint = WireCodec.hash(BinaryData.fromUtf8("zetr:c2n:endpoint:v1:${req.deviceId}:messenger"))
            synchronized(this) { devices[ctx.remotePrincipalId] = Device(keyId, endpoint) }
            NotificationRegisterResult(keyId)
        }
        li.on(NotificationRpc.unregister) { ctx, keyId ->
            synchronized(this) { if (devices[ctx.remotePrincipalId]?.keyId == keyId) devices.remove(ctx.remotePrincipalId) }
        }
        li.on(NotificationRpc.checkNew) { ctx, req ->
            synchronized(this) {
                val device = devices[ctx.remotePrincipalId]
                val seen = maxOf(req.lastSeenSeq, device?.readUpTo ?: 0)
                NotificationCheckNewResult(device?.waiting?.values?.any { it > seen } ?: false, device?.seq ?: 0)
            }
        }
        li.on(NotificationRpc.markRead) { ctx, req ->
            val read = synchronized(this) {
                devices[ctx.remotePrincipalId]?.let { device ->
                    device.readUpTo = maxOf(device.readUpTo, req.upToSeq)
                    device.waiting.values.removeIf { it <= device.readUpTo }
                    device.readUpTo
                }
            }
            read?.let { push(ctx.remotePrincipalId, NotificationEvent.Read(it)) }
        }
    }

    /** A client block [blockId] was routed to [recipients]: a new event for each of their devices. */
    suspend fun onClientBlock(recipients: Collection<PrincipalId>, blockId: BlockId) {
        val targets = recipients.toSet()
        val owners = synchronized(this) { devices.toList() }.associate { (principal, device) ->
            principal to router.principalsOf(device.messengerEndpoint)
        }
        val pings = synchronized(this) {
            devices.mapNotNull { (principal, device) ->
                if (owners[principal].orEmpty().none { it in targets }) return@mapNotNull null
                device.seq++
                device.waiting[blockId] = device.seq
                principal to NotificationEvent.Ping(device.seq, device.waiting.size)
            }
        }
        pings.forEach { (principal, ping) -> push(principal, ping) }
    }

    /** The messenger endpoint [endpointId] committed [blockId]: it no longer waits. */
    fun onCommitted(endpointId: BinaryData?, blockId: BlockId) = synchronized(this) {
        devices.values.filter { it.messengerEndpoint == endpointId }.forEach { it.waiting.remove(blockId) }
    }

    private suspend fun push(device: PrincipalId, event: NotificationEvent) {
        pushSession?.publish(ClientBlock(
            port = NotificationPorts.NOTIFICATION_RPC, fromPort = NotificationPorts.NOTIFICATION_RPC,
            recipients = listOf(device), payload = WireCodec.pack(NotificationEvent.serializer(), event),
        ))
    }
}
