/*
 * Serializable outcome of a vault put, with an optional reason string.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultPutResult(
    val accepted: Boolean,
    val reason: String? = null,
)
