package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Concatenates bytes, receiver first; visible only in this file.
 */
private operator fun BinaryData.plus(other: BinaryData): BinaryData {
    return BinaryData.of(toByteArray() + other.toByteArray())
}
