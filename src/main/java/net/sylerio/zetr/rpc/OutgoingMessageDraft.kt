/*
 * Bundles a GroupMessage, an optional Group that may be null, and its recipient principal ids.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Group
import selnero.GroupMessage

data class OutgoingMessageDraft(
    val message: GroupMessage,
    val group: Group?,
    val recipients: List<PrincipalId>,
)
