/*
 * Home screen actions on an AuthenticatedSession: rebuilding the shown groups and contacts from
 * the local store, and creating, deleting and saving groups and contacts. The UI lists are
 * SnapshotStateLists changed in place, so composables that observe them update. Group creation and
 * contact saving change the list first; if the messenger call throws, they undo that change, show
 * a snackbar and rethrow. Messenger calls go through messenger(), which throws when the app
 * session is not a MessengerClientAppSession.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.time.Clock
import kotlin.time.Instant
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.normalizeGroupName
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.parseInviteUrl

/** Shows [message] in the home screen's snackbar host. */
internal suspend fun SnackbarHostState.showHomeSnackbar(message: String) {
    // Suspends until the snackbar is dismissed.
    showSnackbar(message)
}

/** The contact's principal id in hex: the key of selections and resolved contacts. */
internal fun contactKey(contact: Contact): String = contact.principalId.toHex()

/** The contacts of an invite code or URL, without [principalId] itself. */
internal fun resolveInviteContacts(inviteCode: String, principalId: PrincipalId): InviteContactResolution {
    // An unparsable code returns an error text instead of throwing.
    val invite = parseInviteUrl(inviteCode.trim())
        ?: return InviteContactResolution(emptyList(), "Invite code is not valid.")
    // Only the caller's own entry is removed. An invite with no other contacts, including one with
    // none at all, is reported as the caller's own.
    val contacts = invite.payload.contacts.filter { it.principalId != principalId }
    return if (contacts.isEmpty()) InviteContactResolution(emptyList(), "This invite is your own.")
    else InviteContactResolution(contacts)
}

/**
 * Maps message states to the displayed ones: queued and sending both show as sending, and
 * delivered and received both show as delivered.
 */
internal fun GroupMessageStatus.toDeliveryStatus(): GroupDeliveryStatus = when (this) {
    GroupMessageStatus.QUEUED, GroupMessageStatus.SENDING -> GroupDeliveryStatus.SENDING
    GroupMessageStatus.SENT -> GroupDeliveryStatus.SENT
    GroupMessageStatus.DELIVERED, GroupMessageStatus.RECEIVED -> GroupDeliveryStatus.DELIVERED
    GroupMessageStatus.READ -> GroupDeliveryStatus.READ
    GroupMessageStatus.FAILED -> GroupDeliveryStatus.FAILED
}

/**
 * Deleted messages and empty bodies get placeholder text; others' messages carry no delivery
 * status.
 */
internal fun GroupSummary.withLastMessage(message: GroupMessage, principalId: PrincipalId): GroupSummary {
    val mine = message.senderPrincipalId == principalId
    return copy(
        lastMessage = if (message.isDeleted) "Message deleted" else message.body.text.ifEmpty { "Attachment" },
        lastActivityAt = message.body.createdAt,
        isLastMessageMine = mine,
        deliveryStatus = if (mine) message.status.toDeliveryStatus() else null,
    )
}

/** The group's name, else its members' names from [contacts]. */
private fun Group.title(contacts: List<Contact>, principalId: PrincipalId): String =
    localAlias ?: name ?: memberPrincipalIds.filter { it != principalId }
        .mapNotNull { id -> contacts.firstOrNull { it.principalId == id }?.displayName }
        .joinToString(", ").ifBlank { "New group" }

/**
 * The avatar label is the first character of the title, in upper case. The summary starts with an
 * empty last message and its activity at at.
 */
private fun newGroupSummary(id: GroupId, title: String, at: Instant) =
    GroupSummary(id, title, title.take(1).uppercase(), "", at, isLastMessageMine = false)

/**
 * Reloads groups and contacts from the local store into the lists the home screen shows, latest activity
 * first; unread are others' messages newer than the group's read mark.
 */
internal suspend fun refreshDisplayedGroups(
    session: AuthenticatedSession,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
) {
    // Without a local store, nothing changes.
    val store = session.localDataStore ?: return
    val contacts = store.loadContacts()
    val summaries = store.loadGroups().map { group ->
        val messages = store.loadMessages(group.groupId).filter { it.body.updatesMessageId == MessageId.EMPTY }
        val lastReadAtMs = store.lastReadAtMs(group.groupId)
        val summary = newGroupSummary(group.groupId, group.title(contacts, session.principalId), group.createdAt)
            .copy(unreadCount = messages.count {
                it.senderPrincipalId != session.principalId && !it.isDeleted &&
                    it.body.createdAt.toEpochMilliseconds() > lastReadAtMs
            })
        // A group with no remaining messages keeps its creation time as its last activity.
        messages.maxByOrNull { it.body.createdAt }?.let { summary.withLastMessage(it, session.principalId) } ?: summary
    }.sortedWith(LastActivityDescendingComparator())
    // The lists are replaced only when they differ, so unchanged data leaves observers alone.
    if (mutableContacts.toList() != contacts) {
        mutableContacts.clear()
        mutableContacts.addAll(contacts)
    }
    if (groups.toList() != summaries) {
        groups.clear()
        groups.addAll(summaries)
    }
}

/**
 * Returns false when there is no messenger session, instead of throwing like messenger().
 */
internal suspend fun markGroupMessagesRead(session: AuthenticatedSession, groupId: GroupId): Boolean =
    (session.appSession as? MessengerClientAppSession)?.markGroupMessagesRead(groupId.value) ?: false

private fun AuthenticatedSession.messenger(): MessengerClientAppSession =
    appSession as? MessengerClientAppSession ?: throw IllegalStateException("Not connected to server.")

/**
 * Creates the group of the draft's contacts (and this user) and shows it at the top of the list; saved on
 * this device and in the personal self-store. A failed save takes it off the list again and is rethrown.
 */
internal suspend fun createGroupOrRollback(
    session: AuthenticatedSession,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    newGroupOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    draft: NewGroupDraft,
) {
    val now = Clock.System.now()
    // The creator is always listed first among the members, and distinct drops repeats such as a
    // draft contact equal to the creator.
    val group = Group(
        name = normalizeGroupName(draft.name),
        metadataUpdatedAt = now,
        metadataUpdatedBy = session.principalId,
        memberPrincipalIds = (listOf(session.principalId) + draft.contacts.map { it.principalId }).distinct(),
        inviteCodes = draft.inviteCodes,
        createdAt = now,
        updatedAt = now,
    )
    // The title looks names up in the known contacts plus the draft's, so an unnamed group is
    // titled by its new members.
    val summary = newGroupSummary(group.groupId, group.title(mutableContacts + draft.contacts, session.principalId), now)
    // Shown at the top before the save, and removed again if the save fails.
    groups.add(0, summary)
    try {
        session.messenger().upsertGroup(group)
    } catch (error: Throwable) {
        groups.remove(summary)
        snackbarHostState.showHomeSnackbar("Group could not be created.")
        throw error
    }
    // Selection and panes change only after the save succeeds.
    selectedGroupId.value = group.groupId
    newGroupOpen.value = false
    infoOpen.value = false
}

/** Adds the contacts to the list and saves them; a failed save takes them off the list again. */
internal suspend fun persistResolvedContactsOrRollback(
    mutableContacts: SnapshotStateList<Contact>,
    session: AuthenticatedSession,
    snackbarHostState: SnackbarHostState,
    resolvedContacts: List<Contact>,
) {
    // Only contacts not already listed by principal id are added, and only those are removed on
    // failure; all resolved contacts are saved, including ones already listed.
    val added = resolvedContacts.filter { contact -> mutableContacts.none { it.principalId == contact.principalId } }
    mutableContacts.addAll(added)
    try {
        session.messenger().upsertContacts(resolvedContacts)
    } catch (error: Throwable) {
        mutableContacts.removeAll(added)
        snackbarHostState.showHomeSnackbar("Contact could not be saved.")
        throw error
    }
}

internal suspend fun deleteGroupAndUpdateUi(
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    singlePaneDetailVisible: MutableState<Boolean>,
    summary: GroupSummary,
) {
    // If the delete throws, the list and the selection stay unchanged.
    session.messenger().deleteGroup(summary.id)
    groups.removeAll { it.id == summary.id }
    // The detail pane closes only when the deleted group was the selected one.
    if (selectedGroupId.value == summary.id) {
        selectedGroupId.value = null
        singlePaneDetailVisible.value = false
    }
}

/** Deletes every group on this device and returns the home screen to its first state. */
internal suspend fun deleteAllChatsAndResetUi(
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
    // Set for the duration of the store deletes and cleared in finally, even on failure.
    deleteAllChatsInFlight.value = true
    try {
        val store = session.localDataStore
        // Deletes only from the local store; with no store nothing is deleted, but the screen is
        // still reset.
        store?.loadGroups()?.forEach { store.deleteGroup(it.groupId) }
    } catch (error: Throwable) {
        snackbarHostState.showHomeSnackbar("Chats could not be deleted.")
        throw error
    } finally {
        deleteAllChatsInFlight.value = false
    }
    groups.clear()
    selectedGroupId.value = null
    infoOpen.value = false
    newGroupOpen.value = false
    singlePaneDetailVisible.value = false
    searchExpanded.value = false
    searchQuery.value = ""
    // Incremented so that anything keyed on this token runs again.
    messageRefreshToken.value += 1
}
