/*
 * Serializable acknowledgement naming a block, with an error that defaults to null when omitted.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nPublishAckFrame(val blockId: BlockId, val error: WireError? = null)
