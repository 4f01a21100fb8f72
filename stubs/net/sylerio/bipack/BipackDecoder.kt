// Stand-in for BipackDecoder from the maker's net.sylerio.bipack library. It was written from this
// project's callers: BipackDecoder.decode(source, deserializer) and decode(deserializer, bytes) in
// about 12 files, and readBytes in BinaryDataSerializer.kt. It is not the original source. It reads
// the layout that BipackEncoder writes.
package net.sylerio.bipack

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import net.sylerio.bintools.DataSource
import net.sylerio.bintools.Smartint
import net.sylerio.bintools.toDataSource

/**
 * Unpacks what [BipackEncoder] packs (see its layout). One instance serves the whole value:
 * beginStructure and decodeInline return this same object, so `decoder is BipackDecoder` holds at
 * every depth.
 *
 * Missing data:
 * - @Extendable: when the body ends, the fields left take their defaults. Body bytes left after
 *   the last known field are skipped;
 * - any other class: when the input (or the enclosing @Extendable body) ends before an optional
 *   field, that field and the ones after it take their defaults. For example, a trailing
 *   nullable field with a default may be cut off at the end;
 * - a required field that is cut off fails with MissingFieldException or [DataSource.EndOfData].
 *
 * Bytes after the value are not checked.
 */
class BipackDecoder private constructor(source: DataSource, knownSize: Long) : AbstractDecoder() {

    override val serializersModule: SerializersModule = EmptySerializersModule()

    private class Frame(val kind: FrameKind, val savedLimit: Long, val ownLimit: Boolean) {
        var next = 0
        var count = 0
    }

    private val reader = Reader(source, knownSize)
    private val frames = ArrayList<Frame>()
    private val marks = FieldMarks()

    /** Reads v(size), then that many raw bytes. BinaryDataSerializer uses it. */
    fun readBytes(): ByteArray {
        marks.clear()
        return reader.readBytes(readLength())
    }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        marks.clear()
        val kind = descriptor.frameKind()
        val frame = if (descriptor.isExtendable()) {
            val length = Smartint.decodeUnsigned(reader)
            val remaining = reader.remaining()
            if (remaining >= 0 && length > remaining.toULong()) throw DataSource.EndOfData()
            if (length > Long.MAX_VALUE.toULong()) throw SerializationException("bad extendable length")
            val saved = reader.limit
            reader.limit = reader.position + length.toLong()
            Frame(kind, saved, true)
        } else {
            Frame(kind, reader.limit, false)
        }
        if (kind == FrameKind.COLLECTION) {
            frame.count = readCollectionCount(descriptor)
        }
        frames.add(frame)
        return this
    }

    override fun endStructure(descriptor: SerialDescriptor) {
        marks.clear()
        val frame = frames.removeAt(frames.size - 1)
        if (frame.ownLimit) {
            // Skips trailing fields written by a newer version of the class.
            reader.skip(reader.limit - reader.position)
            reader.limit = frame.savedLimit
        }
    }

    override fun decodeSequentially(): Boolean = when (frames.lastOrNull()?.kind) {
        FrameKind.COLLECTION, FrameKind.POLYMORPHIC -> true
        else -> false
    }

    override fun decodeCollectionSize(descriptor: SerialDescriptor): Int = frames.last().count

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        val frame = frames.last()
        return when (frame.kind) {
            FrameKind.CLASS -> {
                val index = frame.next
                if (index >= descriptor.elementsCount) return CompositeDecoder.DECODE_DONE
                val ended = if (reader.limit >= 0) {
                    reader.position >= reader.limit
                } else {
                    // Peeks only for optional fields. A required field fails on its own read.
                    descriptor.isElementOptional(index) && reader.atEnd()
                }
                if (ended) return CompositeDecoder.DECODE_DONE
                frame.next++
                marks.takeFrom(descriptor, index)
                index
            }
            FrameKind.COLLECTION -> {
                val total = if (descriptor.kind == StructureKind.MAP) frame.count * 2 else frame.count
                marks.clear()
                if (frame.next < total) frame.next++ else CompositeDecoder.DECODE_DONE
            }
            FrameKind.POLYMORPHIC -> {
                marks.clear()
                if (frame.next < 2) frame.next++ else CompositeDecoder.DECODE_DONE
            }
        }
    }

    override fun decodeInline(descriptor: SerialDescriptor): Decoder {
        marks.inlineName = descriptor.serialName
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T {
        val descriptor = deserializer.descriptor
        if (descriptor.isRawByteArray()) {
            val bytes = readBytes()
            return (if (descriptor.serialName == "kotlin.UByteArray") bytes.asUByteArray() else bytes) as T
        }
        return super.decodeSerializableValue(deserializer)
    }

    override fun decodeNotNullMark(): Boolean = reader.readByte() != 0.toByte()

    override fun decodeNull(): Nothing? = null

    override fun decodeBoolean(): Boolean {
        marks.clear()
        return when (val byte = reader.readByte().toInt()) {
            0 -> false
            1 -> true
            else -> throw SerializationException("bad boolean byte $byte")
        }
    }

    override fun decodeByte(): Byte {
        marks.clear()
        return reader.readByte()
    }

    override fun decodeShort(): Short {
        val fixed = marks.fixed
        val unsigned = marks.unsigned || marks.inlineName == USHORT_NAME
        marks.clear()
        return when {
            fixed -> bigEndianToLong(reader.readBytes(2)).toShort()
            unsigned -> readUnsignedAtMost(0xffffuL).toInt().toShort()
            else -> readSignedIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toShort()
        }
    }

    override fun decodeInt(): Int {
        val fixed = marks.fixed
        val unsigned = marks.unsigned || marks.inlineName == UINT_NAME
        marks.clear()
        return when {
            fixed -> bigEndianToLong(reader.readBytes(4)).toInt()
            unsigned -> readUnsignedAtMost(UInt.MAX_VALUE.toULong()).toUInt().toInt()
            else -> readSignedIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
        }
    }

    override fun decodeLong(): Long {
        val fixed = marks.fixed
        val unsigned = marks.unsigned || marks.inlineName == ULONG_NAME
        marks.clear()
        return when {
            fixed -> bigEndianToLong(reader.readBytes(8))
            unsigned -> Smartint.decodeUnsigned(reader).toLong()
            else -> Smartint.decodeSigned(reader)
        }
    }

    override fun decodeFloat(): Float {
        marks.clear()
        return Float.fromBits(bigEndianToLong(reader.readBytes(4)).toInt())
    }

    override fun decodeDouble(): Double {
        marks.clear()
        return Double.fromBits(bigEndianToLong(reader.readBytes(8)))
    }

    override fun decodeChar(): Char {
        marks.clear()
        return readUnsignedAtMost(0xffffuL).toInt().toChar()
    }

    override fun decodeString(): String {
        val bytes = readBytes()
        return bytes.decodeToString(0, bytes.size, throwOnInvalidSequence = true)
    }

    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int {
        marks.clear()
        val ordinal = Smartint.decodeUnsigned(reader)
        if (ordinal >= enumDescriptor.elementsCount.toULong()) {
            throw SerializationException("enum ${enumDescriptor.serialName} has no ordinal $ordinal")
        }
        return ordinal.toInt()
    }

    private fun readLength(): Int {
        val length = readUnsignedAtMost(Int.MAX_VALUE.toULong()).toInt()
        val remaining = reader.remaining()
        if (remaining >= 0 && length > remaining) throw DataSource.EndOfData()
        return length
    }

    private fun readCollectionCount(descriptor: SerialDescriptor): Int {
        val count = readUnsignedAtMost(Int.MAX_VALUE.toULong()).toInt()
        // Stops a corrupt count from making the collection builder reserve a huge capacity.
        // Every element takes at least one byte, except for objects with no fields.
        val remaining = reader.remaining()
        if (remaining >= 0 && count > remaining && descriptor.elementsCanTakeBytes()) {
            throw DataSource.EndOfData()
        }
        return count
    }

    private fun SerialDescriptor.elementsCanTakeBytes(): Boolean =
        (0 until elementsCount).all { index ->
            val element = getElementDescriptor(index)
            !(element.kind == StructureKind.OBJECT || (element.kind == StructureKind.CLASS && element.elementsCount == 0 && !element.isExtendable()))
        }

    private fun readUnsignedAtMost(max: ULong): ULong {
        val value = Smartint.decodeUnsigned(reader)
        if (value > max) throw SerializationException("unsigned value $value is out of range")
        return value
    }

    private fun readSignedIn(min: Long, max: Long): Long {
        val value = Smartint.decodeSigned(reader)
        if (value < min || value > max) throw SerializationException("signed value $value is out of range")
        return value
    }

    /**
     * Counts the bytes it reads and enforces the innermost @Extendable body limit. It can peek
     * one byte to find the end of a source whose size is not known.
     */
    private class Reader(private val source: DataSource, knownSize: Long) : DataSource {
        var position = 0L
        /** The absolute end of the readable region, or -1 when not known. */
        var limit = knownSize
        private var lookahead = -1

        fun remaining(): Long = if (limit >= 0) limit - position else -1

        fun atEnd(): Boolean {
            if (limit >= 0) return position >= limit
            if (lookahead >= 0) return false
            return try {
                lookahead = source.readByte().toInt() and 0xff
                false
            } catch (e: DataSource.EndOfData) {
                true
            }
        }

        override fun readByte(): Byte {
            if (limit >= 0 && position >= limit) throw DataSource.EndOfData()
            val byte = if (lookahead >= 0) {
                lookahead.toByte().also { lookahead = -1 }
            } else {
                source.readByte()
            }
            position++
            return byte
        }

        override fun readBytes(size: Int): ByteArray {
            require(size >= 0) { "negative size: $size" }
            if (limit >= 0 && size > limit - position) throw DataSource.EndOfData()
            if (size == 0) return ByteArray(0)
            val result = if (lookahead >= 0) {
                val rest = source.readBytes(size - 1)
                ByteArray(size).also {
                    it[0] = lookahead.toByte()
                    rest.copyInto(it, 1)
                    lookahead = -1
                }
            } else {
                source.readBytes(size)
            }
            position += size
            return result
        }

        fun skip(count: Long) {
            var left = count
            while (left > 0) {
                val chunk = minOf(left, 8192L).toInt()
                readBytes(chunk)
                left -= chunk
            }
        }
    }

    companion object {
        /**
         * Unpacks one value from [source]. The size of [source] is not known, so the end of
         * input is found by reading one byte ahead before an optional field. That byte is lost
         * only when the optional field packs to zero bytes.
         */
        fun <T> decode(source: DataSource, deserializer: DeserializationStrategy<T>): T =
            BipackDecoder(source, -1).decodeSerializableValue(deserializer)

        /** Unpacks one value from the start of [bytes]. */
        fun <T> decode(deserializer: DeserializationStrategy<T>, bytes: ByteArray): T =
            BipackDecoder(bytes.toDataSource(), bytes.size.toLong()).decodeSerializableValue(deserializer)
    }
}
