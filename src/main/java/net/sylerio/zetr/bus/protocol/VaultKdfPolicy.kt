/*
 * Serializable KDF settings in which only memoryKiB and iterations are required; parallelism,
 * saltLen and outLen default to 1, 16 and 64.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultKdfPolicy(
    @net.sylerio.bipack.Unsigned val memoryKiB: Int,
    @net.sylerio.bipack.Unsigned val iterations: Int,
    @net.sylerio.bipack.Unsigned val parallelism: Int = 1,
    @net.sylerio.bipack.Unsigned val saltLen: Int = 16,
    @net.sylerio.bipack.Unsigned val outLen: Int = 64,
)
