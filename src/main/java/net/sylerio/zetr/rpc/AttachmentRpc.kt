/*
 * Names the three attachment commands by their wire strings, such as "attachment.delete". Each
 * pairs a String serializer with a request serializer and a result serializer, so both ends of a
 * call can encode and decode the same types.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

object AttachmentRpc {
    val uploadChunk = Command(
        "attachment.chunk.upload",
        String.serializer(),
        AttachmentChunkUploadRequest.serializer(),
        AttachmentChunkUploadResult.serializer(),
    )
    val downloadChunk = Command(
        "attachment.chunk.download",
        String.serializer(),
        AttachmentChunkDownloadRequest.serializer(),
        AttachmentChunkDownloadResult.serializer(),
    )
    /**
     * Delete has no result data, so its result is serialized with the Unit serializer.
     */
    val delete = Command(
        "attachment.delete",
        String.serializer(),
        AttachmentDeleteRequest.serializer(),
        Unit.serializer(),
    )
}
