/*
 * Defines the wire form of a signed key-rotation commit between two principals, whose unsigned()
 * view gives the same values without the signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Each BinaryData field names BinaryDataSerializer explicitly for kotlinx.serialization, and
 * unsigned() passes fields by position, so a field added, removed or reordered here must be
 * matched in E2eRotateCommitUnsigned's constructor.
 */
@Serializable
data class E2eRotateCommit(
    val from: PrincipalId,
    val to: PrincipalId,
    @Serializable(BinaryDataSerializer::class)
    val oldKeyId: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val initEphemeralPublic: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val ackEphemeralPublic: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val nonce: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val candidateKeyId: BinaryData,
    val timestampSec: Long,
    @Serializable(BinaryDataSerializer::class)
    val signature: BinaryData,
) {
    /** Same fields without [signature]. */
    fun unsigned(): E2eRotateCommitUnsigned = E2eRotateCommitUnsigned(
        from,
        to,
        oldKeyId,
        initEphemeralPublic,
        ackEphemeralPublic,
        nonce,
        candidateKeyId,
        timestampSec,
    )
}
