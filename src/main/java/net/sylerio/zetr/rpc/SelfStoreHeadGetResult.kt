/*
 * Wraps the fetched head, which decodes as null when the field is missing.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.SelfStoredHead

@Serializable
data class SelfStoreHeadGetResult(
    val head: SelfStoredHead? = null,
)
