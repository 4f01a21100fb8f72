/*
 * Publishes a packed P2P message body as a client block to a single recipient through the
 * service's client session. It returns the block id that the session reports.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.MessageBody
import selnero.P2PMessage
import selnero.pack

internal suspend fun publishRecipientBlock(
    service: MessengerSyncService,
    recipient: PrincipalId,
    wireBody: MessageBody,
): BlockId {
    val clientSession = service.context.clientSession
    // a block addressed to the single recipient, carrying the packed P2P message
    val block = ClientBlock(
        port = 410u,
        fromPort = 411u,
        recipients = listOf(recipient),
        payload = P2PMessage(wireBody).pack(),
    )
    return clientSession.publish(block)
}
