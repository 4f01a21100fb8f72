/*
 * Turns composer key presses into send and close actions. The returned Boolean tells whether the
 * event was consumed. Only key-down events are handled: Ctrl+Enter calls onSend, and Escape calls
 * onClose.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun interface ComposerKeyHandler {
    operator fun invoke(keyEvent: KeyEvent): Boolean
}

internal fun ComposerKeyHandler(
    onSend: () -> Unit,
    onClose: () -> Unit,
): ComposerKeyHandler = ComposerKeyHandler { keyEvent ->
    if (keyEvent.type != KeyEventType.KeyDown) {
        false
    } else when (keyEvent.key) {
        Key.Enter -> {
            if (keyEvent.isCtrlPressed) {
                onSend()
                true
            } else {
                // Plain Enter stays unconsumed and reaches the text field.
                false
            }
        }

        Key.Escape -> {
            onClose()
            true
        }

        else -> false
    }
}
