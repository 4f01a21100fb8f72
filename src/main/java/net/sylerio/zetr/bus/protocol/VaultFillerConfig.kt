/*
 * Serializable size settings, encoded unsigned through bipack, defaulting to 8192, 256 and 8.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultFillerConfig(
    @Unsigned
    val maxBytes: Int = 8192,
    @Unsigned
    val minCapBytes: Int = 256,
    @Unsigned
    val sizeDivisor: Int = 8
)
