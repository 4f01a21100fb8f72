/*
 * Decodes attachment bytes into an ImageBitmap for preview, yielding null instead of throwing when
 * decoding fails.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.graphics.ImageBitmap

import net.sylerio.zetr.trace.ZetrTrace

import org.jetbrains.compose.resources.decodeToImageBitmap

import selnero.Attachment

internal suspend fun decodeRoomImage(
    bytes: ByteArray,
    attachment: Attachment,
): ImageBitmap? = runCatching {
    // Any throwable from decoding is caught and logged with the attachment's MIME type and byte
    // count.
    bytes.decodeToImageBitmap()
}.onFailure { error ->
    ZetrTrace.log(
        "attachment-preview",
        "decode-failed mime=${attachment.mimeType} bytes=${bytes.size} error=${error.message}",
    )
}.getOrNull()
