/*
 * Serializable wrapper whose blob defaults to null when no blob is present.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.SelfStoredBlob

@Serializable
data class SelfStoreBlobGetResult(
    val blob: SelfStoredBlob? = null,
)
