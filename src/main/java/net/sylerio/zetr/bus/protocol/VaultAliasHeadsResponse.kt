/*
 * Serializable response that carries a list of binary records and has no further logic.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultAliasHeadsResponse(
    val records: List<BinaryData>,
)
