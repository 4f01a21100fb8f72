package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Byte concatenation, receiver first; builds the MAC and access-proof inputs.
 */
internal operator fun BinaryData.plus(other: BinaryData): BinaryData {
    return BinaryData.of(toByteArray() + other.toByteArray())
}
