/*
 * Builds a click handler that switches a message into edit mode.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState

internal fun EditMessageAction(
    message: RoomMessageSummary,
    draft: MutableState<String>,
    savedDraftBeforeEdit: MutableState<String?>,
    editText: MutableState<String>,
    editingMessage: MutableState<RoomMessageSummary?>,
): () -> Unit = edit@{
    // Keeps a copy of the unsent draft before the edit field takes over the message text.
    savedDraftBeforeEdit.value = draft.value
    editText.value = message.text
    editingMessage.value = message
}
