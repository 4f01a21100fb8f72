// Part of the stand-in for the maker's net.sylerio.bipack library. These are internal layout
// helpers shared by BipackEncoder and BipackDecoder, written for this project's callers. It is not
// the original source.
package net.sylerio.bipack

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind

internal const val UBYTE_NAME = "kotlin.UByte"
internal const val USHORT_NAME = "kotlin.UShort"
internal const val UINT_NAME = "kotlin.UInt"
internal const val ULONG_NAME = "kotlin.ULong"

internal enum class FrameKind { CLASS, COLLECTION, POLYMORPHIC }

internal fun SerialDescriptor.frameKind(): FrameKind = when (kind) {
    StructureKind.CLASS, StructureKind.OBJECT -> FrameKind.CLASS
    StructureKind.LIST, StructureKind.MAP -> FrameKind.COLLECTION
    is PolymorphicKind -> FrameKind.POLYMORPHIC
    else -> throw IllegalArgumentException("bipack cannot pack a structure of kind $kind (${serialName})")
}

internal fun SerialDescriptor.isExtendable(): Boolean =
    frameKind() == FrameKind.CLASS && annotations.any { it is Extendable }

/** ByteArray and UByteArray are packed like any list of bytes: count, then the bytes. This only speeds them up. */
internal fun SerialDescriptor.isRawByteArray(): Boolean =
    kind == StructureKind.LIST && (serialName == "kotlin.ByteArray" || serialName == "kotlin.UByteArray")

/** Flags that the property being packed carries. They last until its first primitive value or structure. */
internal class FieldMarks {
    var unsigned = false
    var fixed = false
    var inlineName: String? = null

    fun clear() {
        unsigned = false
        fixed = false
        inlineName = null
    }

    fun takeFrom(descriptor: SerialDescriptor, index: Int) {
        clear()
        if (descriptor.frameKind() != FrameKind.CLASS) return
        for (annotation in descriptor.getElementAnnotations(index)) {
            when (annotation) {
                is Unsigned -> unsigned = true
                is Fixed -> fixed = true
            }
        }
    }
}

internal fun longToBigEndian(value: Long, width: Int): ByteArray =
    ByteArray(width) { index -> (value ushr (8 * (width - 1 - index))).toByte() }

internal fun bigEndianToLong(bytes: ByteArray): Long {
    var result = 0L
    for (byte in bytes) result = (result shl 8) or (byte.toLong() and 0xff)
    return result
}
