/*
 * Serializable accept-or-reject reply whose reason defaults to null when it is omitted.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentChunkUploadResult(
    val accepted: Boolean,
    val reason: String? = null,
)
