/*
 * Serializable wrapper that carries a single vault blob for storage.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultPutRequest(
    val blob: VaultBlob,
)
