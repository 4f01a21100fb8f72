// Stand-in for BipackEncoder from the maker's net.sylerio.bipack library. It was written from this
// project's callers (BipackEncoder.encode(serializer, value) in about 13 files, and writeBytes in
// BinaryDataSerializer.kt). It is not the original source. The layout is this stand-in's own, and
// it agrees with the hand-written pre-extendable decoder in ClientAuthModels.kt.
package net.sylerio.bipack

import java.io.ByteArrayOutputStream
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import net.sylerio.bintools.Smartint

/**
 * Packs a value into the compact bipack binary form. One instance serves the whole value:
 * beginStructure, beginCollection and encodeInline all return this same object, so
 * `encoder is BipackEncoder` holds at every depth.
 *
 * Layout (v = unsigned Smartint varint, z = signed zig-zag Smartint varint):
 * - class fields in declaration order, with no field tags. An @Extendable class is written as
 *   v(byte length of body), then the body;
 * - Boolean and Byte/UByte: 1 byte. A nullable value has a presence byte (0 = null, 1 = present),
 *   then the value;
 * - Short/Int/Long: z. They are v with @Unsigned, or for UShort/UInt/ULong. With @Fixed they are
 *   big-endian at 2/4/8 bytes;
 * - Float/Double: IEEE bits, big-endian, at 4/8 bytes. Char: v(code);
 * - String: v(UTF-8 byte length), then the bytes. [writeBytes]: v(length), then the bytes;
 * - enum: v(ordinal);
 * - list/set/array: v(count), then the elements. A map has v(entry count), then key and value in
 *   turn, in the map's iteration order;
 * - sealed or polymorphic: serial name as a String, then the value.
 */
class BipackEncoder private constructor() : AbstractEncoder() {

    override val serializersModule: SerializersModule = EmptySerializersModule()

    private class Frame(val savedOutput: ByteArrayOutputStream?)

    private var output = ByteArrayOutputStream()
    private val frames = ArrayList<Frame>()
    private val marks = FieldMarks()

    /** Writes v(size), then the raw bytes. BinaryDataSerializer uses it. */
    fun writeBytes(bytes: ByteArray) {
        marks.clear()
        writeUnsigned(bytes.size.toULong())
        output.write(bytes)
    }

    override fun encodeElement(descriptor: SerialDescriptor, index: Int): Boolean {
        marks.takeFrom(descriptor, index)
        return true
    }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder {
        marks.clear()
        if (descriptor.isExtendable()) {
            frames.add(Frame(output))
            output = ByteArrayOutputStream()
        } else {
            descriptor.frameKind() // Throws on a structure kind that bipack cannot pack.
            frames.add(Frame(null))
        }
        return this
    }

    override fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder {
        marks.clear()
        writeUnsigned(collectionSize.toULong())
        return beginStructure(descriptor)
    }

    override fun endStructure(descriptor: SerialDescriptor) {
        marks.clear()
        val frame = frames.removeAt(frames.size - 1)
        val saved = frame.savedOutput ?: return
        val body = output.toByteArray()
        output = saved
        writeUnsigned(body.size.toULong())
        output.write(body)
    }

    override fun encodeInline(descriptor: SerialDescriptor): Encoder {
        // The property's @Unsigned/@Fixed marks pass through to the wrapped value.
        marks.inlineName = descriptor.serialName
        return this
    }

    override fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) {
        if (serializer.descriptor.isRawByteArray()) {
            val bytes = when (value) {
                is ByteArray -> value
                is UByteArray -> value.asByteArray()
                else -> null
            }
            if (bytes != null) {
                writeBytes(bytes)
                return
            }
        }
        super.encodeSerializableValue(serializer, value)
    }

    override fun encodeNull() {
        output.write(0)
    }

    override fun encodeNotNullMark() {
        // The marks stay in place for the value that follows.
        output.write(1)
    }

    override fun encodeBoolean(value: Boolean) {
        marks.clear()
        output.write(if (value) 1 else 0)
    }

    override fun encodeByte(value: Byte) {
        marks.clear()
        output.write(value.toInt())
    }

    override fun encodeShort(value: Short) {
        val fixed = marks.fixed
        val unsigned = marks.unsigned || marks.inlineName == USHORT_NAME
        marks.clear()
        when {
            fixed -> output.write(longToBigEndian(value.toLong(), 2))
            unsigned -> writeUnsigned((value.toInt() and 0xffff).toULong())
            else -> writeSigned(value.toLong())
        }
    }

    override fun encodeInt(value: Int) {
        val fixed = marks.fixed
        val unsigned = marks.unsigned || marks.inlineName == UINT_NAME
        marks.clear()
        when {
            fixed -> output.write(longToBigEndian(value.toLong(), 4))
            unsigned -> writeUnsigned(value.toUInt().toULong())
            else -> writeSigned(value.toLong())
        }
    }

    override fun encodeLong(value: Long) {
        val fixed = marks.fixed
        val unsigned = marks.unsigned || marks.inlineName == ULONG_NAME
        marks.clear()
        when {
            fixed -> output.write(longToBigEndian(value, 8))
            unsigned -> writeUnsigned(value.toULong())
            else -> writeSigned(value)
        }
    }

    override fun encodeFloat(value: Float) {
        marks.clear()
        output.write(longToBigEndian(value.toRawBits().toLong(), 4))
    }

    override fun encodeDouble(value: Double) {
        marks.clear()
        output.write(longToBigEndian(value.toRawBits(), 8))
    }

    override fun encodeChar(value: Char) {
        marks.clear()
        writeUnsigned(value.code.toULong())
    }

    override fun encodeString(value: String) {
        writeBytes(value.encodeToByteArray())
    }

    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) {
        marks.clear()
        writeUnsigned(index.toULong())
    }

    private fun writeUnsigned(value: ULong) {
        output.write(Smartint.encodeUnsigned(value))
    }

    private fun writeSigned(value: Long) {
        output.write(Smartint.encodeSigned(value))
    }

    companion object {
        /** Packs [value]. The same value always gives the same bytes. */
        fun <T> encode(serializer: SerializationStrategy<T>, value: T): ByteArray {
            val encoder = BipackEncoder()
            encoder.encodeSerializableValue(serializer, value)
            check(encoder.frames.isEmpty()) { "unbalanced structures while packing ${serializer.descriptor.serialName}" }
            return encoder.output.toByteArray()
        }
    }
}
