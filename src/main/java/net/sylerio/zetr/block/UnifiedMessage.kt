/*
 * Holds a message with optional text and a map of binary metadata blobs, checked on construction.
 * Typed values are encoded to Bipack bytes when stored and decoded from those bytes on read. Every
 * withMetadata call returns a new copy and leaves this instance unchanged.
 */
package net.sylerio.zetr.block

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Unified message model for textual content and typed metadata entries.
 */
@Serializable
data class UnifiedMessage(
    /** Schema version; must be positive. */
    @Unsigned val schemaVersion: Int = 1,
    /** Optional textual content. */
    val text: String? = null,
    /** Metadata blobs keyed by string identifiers. */
    val metadata: Map<String, @Serializable(with = BinaryDataSerializer::class) BinaryData> = emptyMap(),
) {
    init {
        // Because copy also runs init, no derived message can carry a version of zero or below.
        require(schemaVersion > 0) { "schemaVersion must be > 0" }
    }

    fun withMetadata(
        key: String,
        value: BinaryData,
    ): UnifiedMessage {
        // Map plus replaces an existing key, so adding "a" twice keeps only the second value.
        return copy(metadata = metadata + (key to value))
    }

    fun <T> withMetadata(
        key: String,
        serializer: KSerializer<T>,
        value: T,
    ): UnifiedMessage {
        // Encodes to bytes first, then delegates to the raw overload so that it shares the copy
        // path.
        return withMetadata(key, BinaryData.of(BipackEncoder.encode(serializer, value)))
    }

    inline fun <reified T> withMetadata(
        key: String,
        value: T,
    ): UnifiedMessage {
        return withMetadata(key, BinaryData.of(BipackEncoder.encode(serializer<T>(), value)))
    }

    fun metadataValue(key: String): BinaryData? = metadata[key]

    fun <T> metadataAs(
        key: String,
        serializer: KSerializer<T>,
    ): T? {
        // A missing key returns null without attempting any decoding.
        val data = metadata[key] ?: return null
        return BipackDecoder.decode(serializer, data.toByteArray())
    }

    inline fun <reified T> metadataAs(key: String): T? {
        val data = metadata[key] ?: return null
        return BipackDecoder.decode(data.toByteArray().toDataSource(), serializer<T>())
    }

    companion object {
        const val MAGIC = 0
    }
}
