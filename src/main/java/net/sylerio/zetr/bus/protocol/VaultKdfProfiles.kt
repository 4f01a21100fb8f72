/*
 * Bundles three named VaultKdfPolicy presets into one serializable value; any field left out when
 * decoding takes its default.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultKdfProfiles(
    val medium: VaultKdfPolicy = VaultKdfPolicy(65536, 3),
    val paranoid: VaultKdfPolicy = VaultKdfPolicy(262144, 4),
    val testOnly: VaultKdfPolicy = VaultKdfPolicy(64, 1, 1, 16, 64),
)
