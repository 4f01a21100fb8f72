/*
 * Carries invite contacts, a version and optional binary extras as one serializable value.
 */
package selnero

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Missing version reads as zero, extras as null.
 */
@Extendable
@Serializable
data class InvitePayload(
    val contacts: List<Contact>,
    val version: UInt = 0u,
    @Serializable(with = BinaryDataSerializer::class)
    val extraPackedData: BinaryData? = null,
)
