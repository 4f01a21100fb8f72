/*
 * Serializable, extendable record pairing a binary key with an ordered list of binary block ids
 * and a total size as a Long.
 */
package selnero

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData

@Serializable
@Extendable
data class PullBlockMeta(
    val key: BinaryData,
    val blockIds: List<BinaryData>,
    val totalSize: Long
) {
    companion object {
        const val METADATA_KEY = "pull"
    }
}
