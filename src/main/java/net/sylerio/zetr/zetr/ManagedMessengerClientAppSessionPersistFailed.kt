/*
 * Saves an outgoing draft and the recipients it failed to reach through
 * messengerSyncService.persistDraft.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.OutgoingMessageDraft

internal suspend fun ManagedMessengerClientAppSession.persistFailedDraft(
    draft: OutgoingMessageDraft,
    failedRecipients: List<PrincipalId>,
) {
    messengerSyncService.persistDraft(draft, failedRecipients)
}
