/*
 * Deletes a message by writing empty text, then shows a long snackbar whose Undo action writes the
 * saved text back.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import selnero.GroupId
import selnero.MessageId

internal suspend fun updateMessageOrUndo(
    onUpdateMessage: suspend (GroupId, MessageId, String) -> Unit,
    group: GroupSummary,
    message: RoomMessageSummary,
    snackbarHostState: SnackbarHostState,
    deletedText: String,
) {

    onUpdateMessage(group.id, message.id, "")
    // Suspends until the snackbar times out, is dismissed, or its action is tapped.
    val undoResult = snackbarHostState.showSnackbar(
        message = "Message deleted",
        actionLabel = "Undo",
        withDismissAction = false,
        duration = SnackbarDuration.Long,
    )
    // Only an Undo tap restores the text; a timeout leaves the message deleted.
    if (undoResult == SnackbarResult.ActionPerformed) {
        onUpdateMessage(group.id, message.id, deletedText)
    }
}
