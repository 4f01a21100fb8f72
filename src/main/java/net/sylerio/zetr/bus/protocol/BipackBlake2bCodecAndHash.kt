/*
 * Packs and unpacks values with Bipack and hashes bytes with BLAKE2b, each step working on
 * BinaryData copies.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.KSerializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.blake2b

/**
 * The default engine of WireCodec.
 */
internal object BipackBlake2bCodecAndHash : CodecAndHash {
    override fun <T> pack(serializer: KSerializer<T>, value: T): BinaryData =
        BinaryData.of(BipackEncoder.encode(serializer, value))

    override fun <T> unpack(serializer: KSerializer<T>, bytes: BinaryData): T =
        BipackDecoder.decode(serializer, bytes.toByteArray())

    /**
     * Any exception from blake2b is rethrown as IllegalStateException, with the original kept as
     * its cause.
     */
    override fun hash(bytes: BinaryData): BinaryData = try {
        BinaryData.of(blake2b(bytes.toByteArray().asUByteArray()))
    } catch (e: Exception) {
        throw IllegalStateException("crypto is not initialized. Call initCrypto() during application/test startup before using WireCodec.hash", e)
    }
}
