package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.KSerializer

/**
 * Codec abstraction: packs and unpacks values and computes hashes of binary data.
 */
interface CodecAndHash {

    fun hash(bytes: BinaryData): BinaryData

    fun <T> pack(serializer: KSerializer<T>, value: T): BinaryData

    /**
     * Pass the same serializer that pack used for these bytes.
     */
    fun <T> unpack(
        serializer: KSerializer<T>,
        bytes: BinaryData,
    ): T
}
