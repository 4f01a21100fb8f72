package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Key handler for the room composer. A true result means the event was consumed.
 */
internal class RoomComposerKeyHandler(
    private val enabled: Boolean,
    private val sending: Boolean,
    private val editingMessage: RoomMessageSummary?,
    private val onExpandCompose: (() -> Unit)?,
    private val onEditLastMessage: (() -> Unit)?,
    private val onCancelEdit: (() -> Unit)?,
    private val onNavigateBack: (() -> Unit)?,
    private val composerValue: MutableState<TextFieldValue>,
    private val onSend: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        handleKeyEvent(event)

    private fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        // Only KeyDown is handled, so the key-up of a handled key returns false.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.Enter -> {
                // Shift+Ctrl must be tested first, or the single-modifier branch below would catch
                // it.
                when {
                    // Shift+Ctrl+Enter — expand to full compose
                    keyEvent.isShiftPressed && keyEvent.isCtrlPressed -> {
                        onExpandCompose?.invoke()
                    }

                    // Shift+Enter or Ctrl+Enter — the field inserts the newline itself: one written into the
                    // value here reached the field only when it next recomposed, so a key typed before that
                    // (right after opening the room or a send, while the UI is busy) wrote over it.
                    keyEvent.isShiftPressed || keyEvent.isCtrlPressed -> return false

                    // Plain Enter — send
                    else -> {
                        if (enabled && !sending) {
                            // While an edit is open, Enter sends even with blank text.
                            if (editingMessage != null || composerValue.value.text.isNotBlank()) {
                                onSend()
                            }
                        }
                    }
                }
                // Enter reports handled in the other branches, including when sending is blocked.
                true
            }
            Key.DirectionUp -> {
                // Up starts editing the last message only when the field is blank. Otherwise it is
                // left unhandled.
                if (composerValue.value.text.isBlank() && onEditLastMessage != null) {
                    onEditLastMessage()
                    true
                } else false
            }
            Key.Escape -> {
                when {
                    // An open edit takes priority, so Escape navigates back only when nothing is
                    // being edited.
                    editingMessage != null -> {
                        onCancelEdit?.invoke()
                        true
                    }
                    onNavigateBack != null -> {
                        onNavigateBack()
                        true
                    }
                    else -> false
                }
            }
            else -> false
        }
    }
}
