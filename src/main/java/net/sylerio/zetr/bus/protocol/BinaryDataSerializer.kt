/*
 * Serializes BinaryData as raw bytes in Bipack streams and as a lowercase hex string in any other
 * format.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder

object BinaryDataSerializer : KSerializer<BinaryData> {
    /**
     * Declared as a string primitive, matching the hex form used by non-Bipack formats.
     */
    override val descriptor = PrimitiveSerialDescriptor("BinaryData", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BinaryData) {
        // Bipack streams get raw bytes, other formats get a hex string.
        if(encoder is BipackEncoder) {
            encoder.writeBytes(value.toByteArray())
        } else encoder.encodeString(value.toHex())
    }

    /**
     * Mirrors serialize; a non-Bipack input that is not even-length valid hex makes fromHex throw.
     */
    override fun deserialize(decoder: Decoder): BinaryData {
        if(decoder is BipackDecoder) {
            return BinaryData.of(decoder.readBytes())
        } else return BinaryData.fromHex(decoder.decodeString())
    }
}
