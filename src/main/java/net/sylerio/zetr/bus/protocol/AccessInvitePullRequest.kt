package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Pull specific invite plates by their code hashes.
 */
@Serializable
data class AccessInvitePullRequest(
    val codeHashes: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>,
)
