/*
 * Downloads an attachment's bytes; any failure is logged with the first eight hex characters of
 * the id and turns into null.
 */
package net.sylerio.zetr.zetr

import java.util.concurrent.CancellationException
import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.trace.ZetrTrace
import selnero.AttachmentRef

internal suspend fun loadAttachmentBytes(
    attachmentClient: AttachmentClient,
    ref: AttachmentRef,
): ByteArray? =
    try {
        attachmentClient.downloadAttachment(ref)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops rather than seeing a
        // failed download.
        throw error
    } catch (error: Throwable) {
        ZetrTrace.log(
            "attachment-preview",
            "download-failed id=${ref.attachmentId.toHex().take(8)} error=${error.message}",
        )
        null
    }
