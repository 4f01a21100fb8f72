/*
 * Bundles a candidate key and its id with the old key id, nonce and creation seconds.
 */
package net.sylerio.zetr.bus.protocol

internal data class InboundRotationPending(
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKey: BinaryData,
    val candidateKeyId: BinaryData,
    val createdAtSec: Long,
)
