/*
 * Serializable policy that pairs a node domain with minimum and maximum local-part lengths, which
 * default to 3 and 64.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultAliasPolicyConfig(
    val nodeDomain: String,
    @Unsigned val minLocalPartLength: Int = 3,
    @Unsigned val maxLocalPartLength: Int = 64,
)
