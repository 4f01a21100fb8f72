/*
 * Routes packing, unpacking and hashing of BinaryData through one replaceable CodecAndHash engine.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.KSerializer

/**
 * Global CodecAndHash for the project.
 */
object WireCodec {
    /**
     * Reassigning this changes the codec used by every later call in the process.
     */
    var engine: CodecAndHash = BipackBlake2bCodecAndHash

    fun <T> pack(serializer: KSerializer<T>, value: T): BinaryData = engine.pack(serializer, value)

    fun <T> unpack(serializer: KSerializer<T>, bytes: BinaryData): T = engine.unpack(serializer, bytes)

    fun hash(bytes: BinaryData): BinaryData = engine.hash(bytes)
}
