/*
 * Saves the draft and its failed recipients through messengerSyncService.persistDraft, exactly as
 * persistFailedDraft does.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.OutgoingMessageDraft

internal suspend fun ManagedMessengerClientAppSession.updateGroupMessageDraft(
    draft: OutgoingMessageDraft,
    failedRecipients: List<PrincipalId>,
) {
    messengerSyncService.persistDraft(draft, failedRecipients)
}
