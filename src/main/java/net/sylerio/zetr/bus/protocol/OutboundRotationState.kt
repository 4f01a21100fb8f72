/*
 * Immutable record of one outbound key rotation: old key id, initial nonce and key pair,
 * timestamps, retry count and phase, with acknowledgement and candidate fields defaulting to null.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.DecryptingSecretKey

internal data class OutboundRotationState(
    val oldKeyId: BinaryData,
    val initNonce: BinaryData,
    val initSecret: DecryptingSecretKey,
    val initPublic: BinaryData,
    val startedAtSec: Long,
    val lastSentAtSec: Long,
    val retries: Int,
    val phase: RotationPhase,
    val ackPublic: BinaryData? = null,
    val candidateKey: BinaryData? = null,
    val candidateKeyId: BinaryData? = null,
)
