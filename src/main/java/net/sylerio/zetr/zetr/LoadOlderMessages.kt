/*
 * Loads older messages above the list, keeps the viewport on the same content, and always clears
 * the loading flag afterwards.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun loadOlderMessages(
    onLoadOlderMessages: suspend () -> Int,
    messagesListState: LazyListState,
    previousFirstVisibleIndex: Int,
    previousFirstVisibleOffset: Int,
    loadingOlder: MutableState<Boolean>,
) {
    try {
        val insertedCount = onLoadOlderMessages()
        if (insertedCount > 0) {
            // Prepended items shift positions, so index 3 with 5 inserted becomes 8; from the top
            // (index 0) it scrolls to item 1 with no offset.
            val targetIndex = if (previousFirstVisibleIndex > 0) previousFirstVisibleIndex + insertedCount else 1
            val targetOffset = if (previousFirstVisibleIndex > 0) previousFirstVisibleOffset else 0
            messagesListState.scrollToItem(targetIndex, targetOffset)
        }
    } finally {
        // Runs even if loading throws or is cancelled, so the flag never stays true.
        loadingOlder.value = false
    }
}
