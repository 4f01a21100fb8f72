/*
 * Draws one timeline row for a given index of a lazy list. The item is read as a message, an
 * unread separator may come first, and retry, edit and update actions are built only when the
 * message qualifies. These actions are passed to the bubble together with both clients. Shared
 * draft, edit, scope and snackbar state all come through the constructor.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.rpc.PullBlockClient
import selnero.GroupId
import selnero.MessageId

internal class IndexedItemContent(
    private val items: List<Any?>,
    private val firstUnreadIndex: Int?,
    private val unreadCount: Int,
    private val attachmentClient: AttachmentClient,
    private val pullBlockClient: PullBlockClient,
    private val coroutineScope: CoroutineScope,
    private val onRetryMessage: suspend (GroupId, MessageId) -> Unit,
    private val group: GroupSummary,
    private val savedDraftBeforeEdit: MutableState<String?>,
    private val draft: MutableState<String>,
    private val editText: MutableState<String>,
    private val editingMessage: MutableState<RoomMessageSummary?>,
    private val onUpdateMessage: suspend (GroupId, MessageId, String) -> Unit,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a RoomMessageSummary; any other value, null included, makes this cast
        // throw.
        val message = items[index] as RoomMessageSummary
        // A row leaves without fading: the one that leaves is an optimistic entry whose stored copy already
        // shows, and a jump to the new last message during the fade left it drawn over the timeline.
        Column(modifier = with(scope) { Modifier.animateItem(fadeOutSpec = null) }, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null firstUnreadIndex never equals an index, and a zero count hides the separator
            // even at that index.
            if (index == firstUnreadIndex && unreadCount > 0) UnreadMessagesSeparator(unreadCount = unreadCount)
            // Each remember rebuilds its action only when one of its keys changes, so the same
            // message keeps the same action across recompositions.
            val onRetry = if (message.canRetry) { remember(coroutineScope, onRetryMessage, group, message) { RetryMessageAction(coroutineScope, onRetryMessage, group, message) } } else null
            val onEdit = if (message.isMine && !message.isDeleted) { remember(savedDraftBeforeEdit, draft, editText, message, editingMessage) { EditMessageAction(message, draft, savedDraftBeforeEdit, editText, editingMessage) } } else null
            // Unlike editing, this action is also built for own messages that are deleted.
            val onUpdate = if (message.isMine) { remember(message, coroutineScope, onUpdateMessage, group, snackbarHostState) { UndoDeleteAction(message, coroutineScope, onUpdateMessage, group, snackbarHostState) } } else null
            RoomMessageBubble(message = message, attachmentClient = attachmentClient, pullBlockClient = pullBlockClient, onRetry = onRetry, onEdit = onEdit, onUpdate = onUpdate)
        }
    }
}
