/*
 * Thin suspending adapter: it forwards the draft and every shared state holder to
 * createGroupOrRollback as they are, so any change to the contact list, group list, selection or
 * open flags comes from that callee.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Contact
import selnero.GroupId

/**
 * Creates a group from the completed draft via createGroupOrRollback.
 */
internal suspend fun createGroupFromDraft(
    draft: NewGroupDraft,
    session: AuthenticatedSession,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    newGroupOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // Named arguments bind each value by name, so the two MutableState<Boolean> flags newGroupOpen
    // and infoOpen cannot be swapped by a change in parameter order.
    createGroupOrRollback(
        session = session,
        mutableContacts = mutableContacts,
        groups = groups,
        selectedGroupId = selectedGroupId,
        newGroupOpen = newGroupOpen,
        infoOpen = infoOpen,
        snackbarHostState = snackbarHostState,
        draft = draft,
    )
}
