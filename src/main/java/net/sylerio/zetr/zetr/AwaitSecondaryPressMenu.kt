/*
 * Waits for pointer events without end and, on each secondary-button press, stores the first
 * pointer's position in Dp as the menu offset and opens the menu.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.DpOffset

internal suspend fun AwaitPointerEventScope.awaitSecondaryPressMenu(
    menuOffset: MutableState<DpOffset>,
    showMenu: MutableState<Boolean>,
) {
    while (true) {
        val event = awaitPointerEvent()
        val isSecondaryPress =
            event.type == PointerEventType.Press && event.buttons.isSecondaryPressed
        if (!isSecondaryPress) continue

        val change = event.changes.firstOrNull() ?: continue
        menuOffset.value = DpOffset(
            x = change.position.x.toDp(),
            y = change.position.y.toDp(),
        )
        showMenu.value = true
        // Consuming the change marks the press as handled for other pointer handlers.
        change.consume()
    }
}
