/*
 * Draws the room's message rows: a separator above the unread messages, and a bubble for each
 * message, aligned to the end for own messages and to the start for others. A bubble lists its
 * attachments, then its text or a deleted note, then a status line, an optional failure reason and
 * Retry. A dropdown opens on secondary press or long press. Image attachments with pull-block
 * metadata load in produced state through loadRoomImageBytes and decodeRoomImage; a null from any
 * step shows a failure text.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.rpc.PullBlockClient
import selnero.Attachment
import selnero.PullBlockMeta

/** "N unread messages", above the first unread message of the room. */
@Composable
internal fun UnreadMessagesSeparator(unreadCount: Int) {
    // The two weighted dividers split the spare width equally, which keeps the label centred.
    Row(Modifier.fillMaxWidth().testTag("room_unread_separator"), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
        // A count of 1 reads "1 unread message"; 0 or 2 read "0 unread messages" and "2 unread
        // messages".
        Text(
            if (unreadCount == 1) "1 unread message" else "$unreadCount unread messages",
            modifier = Modifier.padding(horizontal = 8.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        HorizontalDivider(Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Because this when is used as an expression, it must cover every status value.
 */
private fun GroupDeliveryStatus.label(): String = when (this) {
    GroupDeliveryStatus.SENDING -> "Sending…"
    GroupDeliveryStatus.SENT -> "Sent"
    GroupDeliveryStatus.DELIVERED -> "Delivered"
    GroupDeliveryStatus.READ -> "Read"
    GroupDeliveryStatus.FAILED -> "Failed"
}

/**
 * One message: its text (or that it was deleted), attachments (images shown, once fetched and decrypted),
 * time, edit mark and, for own messages, delivery status. A failed message offers Retry; the menu (right
 * click or long press) offers Edit and Delete where they are given.
 */
@Composable
internal fun RoomMessageBubble(
    message: RoomMessageSummary,
    attachmentClient: AttachmentClient,
    pullBlockClient: PullBlockClient,
    onRetry: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    onUpdate: (() -> Unit)?,
) {
    val showMenu = remember { mutableStateOf(false) }
    // Set by the secondary-press handler; a long press reuses the last offset, or zero if there
    // was none.
    val menuOffset = remember { mutableStateOf(DpOffset.Zero) }
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.isMine) Alignment.CenterEnd else Alignment.CenterStart) {
        // The long press opens the menu only when Edit or Delete is offered. The merged semantics
        // make assistive tools read the whole bubble as one node.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .background(
                    if (message.isMine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer,
                    RoundedCornerShape(12.dp),
                )
                .pointerInput(Unit) { awaitPointerEventScope { awaitSecondaryPressMenu(menuOffset, showMenu) } }
                .pointerInput(Unit) { detectTapGestures(onLongPress = { if (onEdit != null || onUpdate != null) showMenu.value = true }) }
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true) {}
                .testTag("room_message"),
            horizontalAlignment = if (message.isMine) Alignment.End else Alignment.Start,
        ) {
            // Attachments are drawn above the text, each through AttachmentView.
            message.attachments.forEach { attachment -> AttachmentView(attachment, message, pullBlockClient) }
            when {
                // A deleted message shows the note instead of its text; a message with empty text
                // that is not deleted shows no text line.
                message.isDeleted -> Text("Message deleted", color = MaterialTheme.colorScheme.onSurfaceVariant)
                message.text.isNotEmpty() -> Text(message.text)
            }
            // The short time format of the device's locale, computed from sentAt in epoch
            // milliseconds.
            val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.sentAt.toEpochMilliseconds()))
            // Gives a line such as "time · edited · Read". "edited" is hidden on deleted messages,
            // and other people's messages have no status, so they show just the time plus any edit
            // mark.
            Text(
                listOfNotNull(time, "edited".takeIf { message.editedAt != null && !message.isDeleted }, message.deliveryStatus?.label())
                    .joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = if (message.deliveryStatus == GroupDeliveryStatus.FAILED) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
            )
            message.failureReason?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error) }
            // Retry appears whenever a callback is given; this view does not check the status
            // itself.
            if (onRetry != null) TextButton(onClick = onRetry) { Text("Retry") }
        }
        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }, offset = menuOffset.value) {
            if (onEdit != null) DropdownMenuItem(text = { Text("Edit") }, onClick = { showMenu.value = false; onEdit() })
            // Delete is hidden on an already deleted message, but Edit still shows whenever onEdit
            // is given.
            if (onUpdate != null && !message.isDeleted) {
                DropdownMenuItem(text = { Text("Delete") }, onClick = { showMenu.value = false; onUpdate() })
            }
        }
    }
}

/** An image sent as pull blocks, fetched, decrypted and decoded; other files show their type. */
@Composable
private fun AttachmentView(attachment: Attachment, message: RoomMessageSummary, pullBlockClient: PullBlockClient) {
    // The metadata comes from the message, not the attachment, so every image attachment of one
    // message uses the same metadata.
    val meta: PullBlockMeta? = message.pullBlockMeta
    // Non-image files, and images without pull-block metadata, show the caption or, failing that,
    // the MIME type.
    if (!attachment.mimeType.startsWith("image/") || meta == null) {
        Text("Attachment: ${attachment.caption ?: attachment.mimeType}", style = MaterialTheme.typography.labelLarge)
        return
    }
    // Keyed on the metadata, so a change of metadata restarts the load from Idle, then Loading.
    val state = produceState<RoomImageAttachmentState>(RoomImageAttachmentState.Idle, meta) {
        value = RoomImageAttachmentState.Loading
        // A null from fetching or from decoding ends in Failed; only a decoded bitmap becomes
        // Ready.
        value = loadRoomImageBytes(meta, pullBlockClient)
            ?.let { decodeRoomImage(it, attachment) }
            ?.let { RoomImageAttachmentState.Ready(it) }
            ?: RoomImageAttachmentState.Failed
    }.value
    // Idle and Loading both fall to the loading text.
    when (state) {
        is RoomImageAttachmentState.Ready -> Image(
            state.bitmap,
            contentDescription = attachment.caption ?: "Image",
            modifier = Modifier.heightIn(max = 320.dp).testTag("room_image"),
        )
        RoomImageAttachmentState.Failed -> Text("Image could not be loaded.", color = MaterialTheme.colorScheme.error)
        else -> Text("Loading image…", style = MaterialTheme.typography.labelMedium)
    }
}
