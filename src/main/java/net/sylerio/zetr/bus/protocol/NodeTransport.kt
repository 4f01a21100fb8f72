/*
 * Helpers for BinaryData: two private functions encode and decode a reified value with Bipack and
 * its kotlinx serializer, and an internal plus operator joins two byte sequences into a new
 * BinaryData.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.serializer
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder

private inline fun <reified T> bipackEncode(value: T): BinaryData =
    BinaryData.of(BipackEncoder.encode(serializer(), value))

private inline fun <reified T> bipackDecode(bytes: BinaryData): T =
    BipackDecoder.decode(bytes.toByteArray().toDataSource(), serializer())

internal operator fun BinaryData.plus(other: BinaryData): BinaryData =
    BinaryData.of(this.toByteArray() + other.toByteArray())
