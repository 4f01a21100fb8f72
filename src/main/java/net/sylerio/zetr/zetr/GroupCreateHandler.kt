package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Contact
import selnero.GroupId

/**
 * Creates a new group from the draft, rolling back on failure.
 */
internal suspend fun handleNewGroupDraft(
    draft: NewGroupDraft,
    session: AuthenticatedSession,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    newGroupOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
): Unit = createGroupOrRollback(
    session = session,
    mutableContacts = mutableContacts,
    groups = groups,
    selectedGroupId = selectedGroupId,
    newGroupOpen = newGroupOpen,
    infoOpen = infoOpen,
    snackbarHostState = snackbarHostState,
    draft = draft,
)
