/*
 * Each step is awaited in turn, so the self store is cleared only after deleteAllChatsAndResetUi
 * returns, and an exception from that call skips the clearing.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.GroupId

/**
 * Closes the menu, deletes all chats and resets the UI, then clears the self store.
 */
internal suspend fun resetAfterDeleteAllChats(
    onClearSelfStore: suspend () -> Unit,
    menuExpanded: MutableState<Boolean>,
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    deleteAllChatsInFlight: MutableState<Boolean>,
    selectedGroupId: MutableState<GroupId?>,
    infoOpen: MutableState<Boolean>,
    newGroupOpen: MutableState<Boolean>,
    singlePaneDetailVisible: MutableState<Boolean>,
    searchExpanded: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    messageRefreshToken: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
) {
    // Set before any suspending work, so the menu closes right away rather than after the deletion
    // finishes.
    menuExpanded.value = false
    // Every other state holder is passed on untouched; menuExpanded is the only one this function
    // writes itself.
    deleteAllChatsAndResetUi(
        session = session,
        groups = groups,
        deleteAllChatsInFlight = deleteAllChatsInFlight,
        selectedGroupId = selectedGroupId,
        infoOpen = infoOpen,
        newGroupOpen = newGroupOpen,
        singlePaneDetailVisible = singlePaneDetailVisible,
        searchExpanded = searchExpanded,
        searchQuery = searchQuery,
        messageRefreshToken = messageRefreshToken,
        snackbarHostState = snackbarHostState,
    )
    // Reached only when the call above returns normally; it runs last.
    onClearSelfStore()
}
