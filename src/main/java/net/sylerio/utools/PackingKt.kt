package net.sylerio.utools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder

inline fun <reified T> pack(element: T): UByteArray = pack(serializer<T>(), element)

inline fun <reified T> unpack(encoded: UByteArray): T? = unpack(serializer<T>(), encoded)

/**
 * Pack the element with the given serializer; null packs to an empty array.
 */
fun <T> pack(serializer: KSerializer<T>, element: T?): UByteArray {
    // A null element becomes an empty array, which unpack turns back into null.
    return element?.let { BipackEncoder.encode(serializer, it) }?.toUByteArray() ?: ubyteArrayOf()
}

/**
 * Unpack the element with the given serializer; an empty array unpacks to null.
 */
fun <T> unpack(serializer: KSerializer<T>, encoded: UByteArray): T? {
    // Empty input never reaches the decoder. A null packed this way cannot be told apart from any
    // other empty encoding.
    return if (encoded.isEmpty()) null
    else BipackDecoder.decode(encoded.asByteArray().toDataSource(), serializer)
}
