/*
 * Bundles a vault's identifier, latest sequence number, latest blob hash and recovery policy into
 * one serializable record.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Both BinaryData fields are encoded through BinaryDataSerializer.
 */
@Serializable
data class VaultPointerPayload(
    @Serializable(with = BinaryDataSerializer::class)
    val vaultId: BinaryData,
    val latestSeq: Long,
    
    @Serializable(with = BinaryDataSerializer::class)
    val latestBlobHash: BinaryData,
    
    val recoveryPolicy: VaultRecoveryPolicy
)
