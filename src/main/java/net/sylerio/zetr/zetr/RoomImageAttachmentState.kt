/*
 * Models an image attachment's loading as four exclusive states; only a successful load carries
 * its bitmap.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.graphics.ImageBitmap

sealed interface RoomImageAttachmentState {
    data object Idle : RoomImageAttachmentState
    data object Loading : RoomImageAttachmentState
    data object Failed : RoomImageAttachmentState
    data class Ready(val bitmap: ImageBitmap) : RoomImageAttachmentState
}
