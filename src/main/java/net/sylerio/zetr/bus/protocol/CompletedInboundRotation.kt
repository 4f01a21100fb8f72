/*
 * Internal record of a completed inbound rotation: old key id, nonce, candidate key id, completion
 * seconds.
 */
package net.sylerio.zetr.bus.protocol

internal data class CompletedInboundRotation(
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,
    val completedAtSec: Long,
)
