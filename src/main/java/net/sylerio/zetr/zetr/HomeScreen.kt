/*
 * The root composable of the signed-in screen: it owns all home UI state and decides which panes,
 * banners and dialogs are shown. An effect reloads groups and contacts whenever the session, the
 * messenger's version flow or a local refresh token changes. The token is handed to the helpers
 * for appending, editing and retrying messages and for deleting all chats, so they can force a
 * reload. The detail pane is picked from the new-group flag, then the info flag, then the selected
 * group. The available width decides whether the list and the detail sit side by side or take
 * turns. A second effect marks the visible group read, and the invite and incident dialogs are
 * driven by boolean state set from the menu.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.sylerio.zetr.bus.protocol.ConnectionState
import selnero.Contact
import selnero.GroupId

/**
 * The signed-in screen: the groups list beside the detail pane (a group's room, the new-group screen or the
 * info panel; one pane at a time when narrow, with a back button), the connection and sync status, an
 * update banner, and the menu (info, invites, incident report, updates, delete all chats, log out).
 */
@Composable
internal fun HomeScreen(
    state: AuthState.Authenticated,
    authRepository: AuthenticationRepository,
    services: ClientAuthPlatformServices,
    modifier: Modifier = Modifier,
) {
    val session = state.session
    // The messenger is null when the app session is not a MessengerClientAppSession. In that case
    // the invite, incident, delete-all and delete-group actions are disabled, and the connection
    // line repeats state.status.
    val messenger = session.appSession as? MessengerClientAppSession
    val scope = rememberCoroutineScope()
    // Both lists are keyed on principalId, so signing in as a different principal starts from
    // empty lists rather than the previous account's groups and contacts.
    val groups = remember(session.principalId) { mutableStateListOf<GroupSummary>() }
    val mutableContacts = remember(session.principalId) { mutableStateListOf<Contact>() }
    // Only the selected group id is saveable, through the GroupId save/restore pair. The selection
    // therefore survives activity recreation, while the pane flags below fall back to false.
    val selectedGroupId = rememberSaveable(stateSaver = Saver(GroupIdStateSave, GroupIdStateRestore)) { mutableStateOf<GroupId?>(null) }
    val infoOpen = remember { mutableStateOf(false) }
    val newGroupOpen = remember { mutableStateOf(false) }
    // This flag matters only in the single-pane layout, where it decides whether the detail
    // replaces the list. The two-pane layout shows both and ignores it.
    val singlePaneDetailVisible = remember { mutableStateOf(false) }
    val searchExpanded = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val menuExpanded = remember { mutableStateOf(false) }
    val deleteAllChatsInFlight = remember { mutableStateOf(false) }
    // This counter is used only as an effect key, so any change to it reruns the group refresh.
    val messageRefreshToken = remember { mutableStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    val diagnosticUploadInFlight = remember { mutableStateOf(false) }
    val incidentNotes = remember { mutableStateOf("") }
    val reportedIncidentId = remember { mutableStateOf<String?>(null) }
    val showSendDiagnosticDialog = remember { mutableStateOf(false) }
    val createInviteOpen = remember { mutableStateOf(false) }
    val redeemInviteOpen = remember { mutableStateOf(false) }

    // Without a messenger, a remembered flow fixed at 0 is collected instead. The version is then
    // constant, and the refresh effect never restarts because of it.
    val messengerVersion by (messenger?.messengerVersion ?: remember { MutableStateFlow(0L) }).collectAsState()
    val connectionState = messenger?.connectionState?.collectAsState()?.value
    val updateChecker = services.updateChecker
    // The update info is null when there is no checker or no pending update. The banner below
    // needs both the info and the checker.
    val updateInfo = updateChecker?.updateInfo?.collectAsState()?.value
    val updateDownloading = updateChecker?.isDownloading?.collectAsState()?.value == true

    // The refresh runs again whenever the session, the messenger version or the refresh token
    // changes. A failure is only traced, so no error reaches the user.
    LaunchedEffect(session, messengerVersion, messageRefreshToken.value) {
        runCatching { refreshDisplayedGroups(session, mutableContacts, groups) }
            .onFailure { traceHomeUi("refresh-groups failed error=${it.message}") }
    }

    // The selected id is resolved against the current list. If that group is gone or not loaded
    // yet, selectedGroup is null and the detail falls back to null.
    val selectedGroup = groups.firstOrNull { it.id == selectedGroupId.value }
    // The order sets priority: the new-group screen beats info, which beats a group. For example,
    // with info open and a group selected, Info is shown, which is why the menu and create actions
    // clear the flag that would outrank theirs.
    val detail: DetailDestination? = when {
        newGroupOpen.value -> DetailDestination.NewGroup
        infoOpen.value -> DetailDestination.Info
        selectedGroup != null -> DetailDestination.Group(selectedGroup)
        else -> null
    }
    val onGroupClick = SelectGroupAndShowDetail(selectedGroupId, infoOpen, newGroupOpen, singlePaneDetailVisible)

    Box(modifier.fillMaxSize().testTag(AuthUiTags.homeScreen)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Widths of 720dp and up show both panes, so a 600dp-wide window shows one pane at a
            // time.
            val twoPanes = maxWidth >= 720.dp
            // A group counts as visible only in two panes or when the single-pane detail is
            // showing. A group that is selected but hidden behind the list is therefore not marked
            // read.
            val selectedGroupVisible = detail is DetailDestination.Group && (twoPanes || singlePaneDetailVisible.value)
            // The unread count is part of the key, so messages that arrive while the room is
            // visible restart the effect and are marked read too.
            LaunchedEffect(selectedGroup?.id, selectedGroupVisible, selectedGroup?.unreadCount) {
                // Marked read before the counter clears: clearing it restarts this effect.
                GroupReadMarker(selectedGroup, selectedGroupVisible, (selectedGroup?.unreadCount ?: 0) > 0, session)(this)
                markSelectedGroupSeen(selectedGroup, selectedGroupVisible, groups)
            }
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The back button appears only in single-pane mode while a detail shows. It
                    // clears all three pane flags but keeps the selected id, so widening the
                    // window shows that group again.
                    if (!twoPanes && singlePaneDetailVisible.value && detail != null) {
                        TextButton(
                            onClick = {
                                singlePaneDetailVisible.value = false
                                infoOpen.value = false
                                newGroupOpen.value = false
                            },
                            modifier = Modifier.testTag(AuthUiTags.homeDetailBackButton),
                        ) { Text("Back") }
                    }
                    Column(Modifier.weight(1f)) {
                        Text(session.login ?: "Zetr", style = MaterialTheme.typography.labelLarge)
                        Text(state.status, modifier = Modifier.testTag(AuthUiTags.status), style = MaterialTheme.typography.labelMedium)
                        Text(
                            when {
                                // With no messenger, the session status is shown. CONNECTED shows
                                // "Connected", and every other connection state, including a
                                // still-null one, shows "Reconnecting…".
                                messenger == null -> state.status
                                connectionState == ConnectionState.CONNECTED -> "Connected"
                                else -> "Reconnecting…"
                            },
                            modifier = Modifier.testTag(AuthUiTags.homeConnection),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // The label is the name of the deployed node profile whose connection
                        // profile equals the session's, or the raw endpoint address when none
                        // matches.
                        session.connectionProfile?.let { profile ->
                            Text(
                                DEPLOYED_NETWORK_NODE_PROFILES.firstOrNull { it.connectionProfile == profile }?.name ?: profile.endpointAddress,
                                modifier = Modifier.testTag(AuthUiTags.connectedNode),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Box {
                        IconButton(onClick = { menuExpanded.value = true }, modifier = Modifier.testTag(AuthUiTags.homeMenuButton)) {
                            Text("⋮")
                        }
                        DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                            // Info clears the new-group flag, because new-group outranks info when
                            // the detail is chosen.
                            DropdownMenuItem(
                                text = { Text("Info") },
                                onClick = {
                                    menuExpanded.value = false
                                    newGroupOpen.value = false
                                    infoOpen.value = true
                                    singlePaneDetailVisible.value = true
                                },
                                modifier = Modifier.testTag(AuthUiTags.homeInfoMenuItem),
                            )
                            DropdownMenuItem(
                                text = { Text("Create invite") },
                                onClick = { menuExpanded.value = false; createInviteOpen.value = true },
                                enabled = messenger != null,
                            )
                            DropdownMenuItem(
                                text = { Text("Redeem invite") },
                                onClick = { menuExpanded.value = false; redeemInviteOpen.value = true },
                                enabled = messenger != null,
                            )
                            DropdownMenuItem(
                                text = { Text("Report incident") },
                                onClick = { menuExpanded.value = false; showSendDiagnosticDialog.value = true },
                                enabled = messenger != null,
                            )
                            DropdownMenuItem(
                                text = { Text("Check for updates") },
                                onClick = {
                                    menuExpanded.value = false
                                    scope.launch { checkForUpdatesIfAvailable(updateChecker) }
                                },
                                enabled = updateChecker != null,
                            )
                            HorizontalDivider()
                            // This item does not close the menu itself; the reset helper receives
                            // menuExpanded along with every piece of pane and search state it
                            // resets. The item is disabled while the in-flight flag is set, which
                            // the helper also receives, and a failure is only traced.
                            DropdownMenuItem(
                                text = { Text("Delete all chats") },
                                onClick = {
                                    scope.launch {
                                        runCatching {
                                            resetAfterDeleteAllChats(
                                                onClearSelfStore = { messenger?.clearSelfStore() },
                                                menuExpanded, session, groups, deleteAllChatsInFlight, selectedGroupId, infoOpen,
                                                newGroupOpen, singlePaneDetailVisible, searchExpanded, searchQuery,
                                                messageRefreshToken, snackbarHostState,
                                            )
                                        }.onFailure { traceHomeUi("delete-all-chats failed error=${it.message}") }
                                    }
                                },
                                enabled = messenger != null && !deleteAllChatsInFlight.value,
                                modifier = Modifier.testTag(AuthUiTags.homeClearSelfStoreMenuItem),
                            )
                            DropdownMenuItem(
                                text = { Text("Log out") },
                                onClick = {
                                    menuExpanded.value = false
                                    scope.launch { authRepository.logoutFromMessenger() }
                                },
                                modifier = Modifier.testTag(AuthUiTags.logoutButton),
                            )
                        }
                    }
                }
                state.syncNotice?.let {
                    Text(it.message, modifier = Modifier.padding(horizontal = 12.dp).testTag(AuthUiTags.homeSyncNotice))
                }
                // Both values are checked, so the banner appears only when an update exists and a
                // checker is present to install it. The checks also let the code use both values
                // as non-null.
                if (updateInfo != null && updateChecker != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Version ${updateInfo.latestVersionName} is available.", modifier = Modifier.weight(1f))
                        // The install button stays disabled while the checker reports a download
                        // in progress, which prevents a second concurrent download from this
                        // banner.
                        TextButton(onClick = { updateChecker.downloadAndInstall() }, enabled = !updateDownloading) {
                            Text(if (updateDownloading) "Downloading…" else "Install")
                        }
                    }
                }
                HorizontalDivider()
                Row(Modifier.fillMaxSize()) {
                    // The list shows in two panes, when the single-pane detail is hidden, or when
                    // there is no detail. For example, a single-pane flag left set after the
                    // selected group disappears still shows the list rather than an empty screen.
                    val showList = twoPanes || !singlePaneDetailVisible.value || detail == null
                    if (showList) {
                        GroupsListPane(
                            groups = groups,
                            selectedGroupId = selectedGroupId.value,
                            searchExpanded = searchExpanded,
                            searchQuery = searchQuery,
                            onGroupClick = onGroupClick,
                            onCreateGroup = {
                                infoOpen.value = false
                                newGroupOpen.value = true
                                singlePaneDetailVisible.value = true
                            },
                            modifier = if (twoPanes) Modifier.width(320.dp).fillMaxHeight() else Modifier.fillMaxSize(),
                        )
                    }
                    if (twoPanes) VerticalDivider()
                    // In single-pane mode the list and the detail exclude each other; in two-pane
                    // mode both draw, and the detail takes the remaining width.
                    if (!showList || twoPanes) {
                        val paneModifier = Modifier.weight(1f).fillMaxHeight()
                        when (detail) {
                            // The create callback hands over the selected-id and pane flags along
                            // with the lists, so a successful create can switch the detail from
                            // the form to the new group.
                            DetailDestination.NewGroup -> NewGroupScreen(
                                session = session,
                                contacts = mutableContacts,
                                onCreateGroup = { draft ->
                                    createGroupFromDraft(
                                        draft, session, mutableContacts, groups, selectedGroupId, newGroupOpen, infoOpen,
                                        snackbarHostState,
                                    )
                                },
                                onContactsResolved = ResolvedContactsPersister(mutableContacts, session, snackbarHostState)::invoke,
                                modifier = paneModifier,
                            )
                            DetailDestination.Info -> InfoPanel(session, paneModifier)
                            is DetailDestination.Group -> Column(paneModifier) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(detail.summary.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                                    // Deleting also receives the selection and single-pane flag so
                                    // it can leave the removed group's detail. A failure surfaces
                                    // only as a snackbar.
                                    TextButton(
                                        onClick = {
                                            scope.launch {
                                                runCatching {
                                                    deleteGroupAndRefresh(detail.summary, session, groups, selectedGroupId, singlePaneDetailVisible)
                                                }.onFailure { snackbarHostState.showHomeSnackbar("Group could not be deleted.") }
                                            }
                                        },
                                        enabled = messenger != null,
                                        modifier = Modifier.testTag("home_delete_group_button"),
                                    ) { Text("Delete group") }
                                }
                                // The room's back action is passed only in single-pane mode; in
                                // two panes it is null because the list is already visible. The
                                // message callbacks receive the refresh token so that changes made
                                // in the room reload the groups list.
                                RoomPane(
                                    session = session,
                                    group = detail.summary,
                                    snackbarHostState = snackbarHostState,
                                    onAppendMessage = { groupId, text, attachment, pullBlockMeta ->
                                        appendLocalGroupMessage(session, groups, messageRefreshToken, groupId, text, attachment, pullBlockMeta)
                                    },
                                    onUpdateMessage = { groupId, messageId, text -> updateMessage(session, messageRefreshToken, groupId, messageId, text) },
                                    onRetryMessage = { groupId, messageId ->
                                        retryAndRefreshGroups(session, groupId, messageId, mutableContacts, groups, messageRefreshToken)
                                    },
                                    onNavigateBack = { singlePaneDetailVisible.value = false }.takeIf { !twoPanes },
                                    modifier = Modifier.weight(1f).fillMaxWidth(),
                                )
                            }
                            // This placeholder is reachable only in two-pane mode, because a null
                            // detail in single-pane mode always shows the list instead.
                            null -> Box(paneModifier, contentAlignment = Alignment.Center) {
                                Text("Select a group or start a new one.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
        // The snackbar host sits in the outer box, aligned to the bottom, so it overlays both
        // panes and is shared by the room, dialogs and menu actions.
        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // The dialogs are composed outside the main box. AlertDialog opens its own window, so their
    // place in the tree does not affect the layout.
    if (createInviteOpen.value) {
        CreateInviteDialog(
            authSession = session,
            onCopied = { scope.launch { showInviteCopiedSnackbar(snackbarHostState) } },
            onDismiss = { createInviteOpen.value = false },
        )
    }
    if (redeemInviteOpen.value) {
        RedeemInviteDialog(authSession = session, onDismiss = { redeemInviteOpen.value = false })
    }
    // The incident dialog is composed only while a messenger exists, since the report sender needs
    // it. The home scope is passed so that the copy confirmation outlives the dialog.
    if (showSendDiagnosticDialog.value && messenger != null) {
        IncidentReportDialog(
            messenger, session, diagnosticUploadInFlight, incidentNotes, reportedIncidentId, showSendDiagnosticDialog,
            snackbarHostState, scope,
        )
    }
}
