/*
 * Builds a click handler that deletes a message and offers an undo snackbar, running both in a
 * coroutine on the given scope.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import selnero.GroupId
import selnero.MessageId

internal fun UndoDeleteAction(
    message: RoomMessageSummary,
    scope: CoroutineScope,
    onUpdateMessage: suspend (GroupId, MessageId, String) -> Unit,
    group: GroupSummary,
    snackbarHostState: SnackbarHostState,
): () -> Unit = delete@{
    // Read at click time, before launching, so undo writes back the text as it was when clicked.
    val originalText = message.text
    scope.launch {
        updateMessageOrUndo(
            onUpdateMessage = onUpdateMessage,
            group = group,
            message = message,
            snackbarHostState = snackbarHostState,
            deletedText = originalText,
        )
    }
}
