/*
 * Builds a group draft on one screen. Local state holds the name, the selected contact keys, the
 * contacts resolved from invites, and flags for the requests in flight. The member list is the
 * given contacts plus the resolved ones, deduplicated by contactKey. Invite resolution and group
 * creation run in the composition's coroutine scope through inviteResolveCoroutine and
 * createGroupCoroutine, which receive the state holders and update them. A contact dialog edits
 * the selection, and Back restores the snapshot taken when the dialog opened.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import selnero.Contact

/**
 * A new group: its name and members, picked from the contacts or added by a contact invite code or URL
 * (resolved contacts are saved through [onContactsResolved]); create hands the draft to [onCreateGroup].
 */
@Composable
internal fun NewGroupScreen(
    session: AuthenticatedSession,
    contacts: List<Contact>,
    onCreateGroup: suspend (NewGroupDraft) -> Unit,
    onContactsResolved: suspend (List<Contact>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val createInFlight = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    // The selection holds contactKey values, not Contact objects. A key whose contact is missing
    // from both lists stays selected but matches nothing in selectedContacts.
    val selectedContactIds = remember { mutableStateListOf<String>() }
    val inviteResolutionInFlight = remember { mutableStateOf(false) }
    val inviteError = remember { mutableStateOf<String?>(null) }
    val resolvedInviteContacts = remember { mutableStateListOf<Contact>() }
    val highlightedContactId = remember { mutableStateOf<String?>(null) }
    val inviteDraft = remember { mutableStateOf("") }
    val inviteExpanded = remember { mutableStateOf(false) }
    val invitePersistInFlight = remember { mutableStateOf(false) }
    val contactDialogOpen = remember { mutableStateOf(false) }
    // The selection as it was when the dialog opened; only the dialog's Back button reads it.
    val selectionBeforeDialog = remember { mutableStateOf(emptyList<String>()) }
    // Given contacts come before resolved ones, so when both share a key, distinctBy keeps the
    // given contact.
    val allContacts = (contacts + resolvedInviteContacts).distinctBy { contactKey(it) }
    // Members appear in the order of allContacts, not in the order they were picked.
    val selectedContacts = allContacts.filter { contactKey(it) in selectedContactIds }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp).testTag(AuthUiTags.newGroupScreen),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("New group", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Group name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag(AuthUiTags.newGroupName),
        )
        Text(if (selectedContacts.isEmpty()) "No members yet." else "Members: " + selectedContacts.joinToString { it.displayName })
        Row {
            // Snapshots the current selection before opening the dialog, so Back can undo whatever
            // changes are made inside it.
            TextButton(
                onClick = {
                    selectionBeforeDialog.value = selectedContactIds.toList()
                    contactDialogOpen.value = true
                },
                modifier = Modifier.testTag(AuthUiTags.newGroupAddContact),
            ) { Text("Add contact") }
            TextButton(
                onClick = { inviteExpanded.value = !inviteExpanded.value },
                modifier = Modifier.testTag(AuthUiTags.newGroupInviteToggle),
            ) { Text("Add by invite") }
        }
        if (inviteExpanded.value) {
            OutlinedTextField(
                value = inviteDraft.value,
                onValueChange = { inviteDraft.value = it },
                label = { Text("Invite code or URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(AuthUiTags.newGroupInviteField),
            )
            // The button is disabled for a blank draft and while a resolution is running.
            Button(
                onClick = {
                    scope.launch {
                        // The resolver receives the state holders so it can set its own in-flight
                        // flag, error, resolved contacts, highlight and draft. The trailing lambda
                        // saves what was resolved through onContactsResolved and reports any error
                        // and its own in-flight flag back to this screen's state.
                        inviteResolveCoroutine(
                            selectedContactIds, inviteResolutionInFlight, inviteDraft.value, session, inviteError,
                            resolvedInviteContacts, highlightedContactId, inviteDraft, inviteExpanded, invitePersistInFlight,
                        ) { resolved ->
                            persistResolvedInviteContacts(
                                InviteContactResolution(resolved),
                                onContactsResolved,
                                { inviteError.value = it },
                                { invitePersistInFlight.value = it },
                            )
                        }
                    }
                },
                enabled = inviteDraft.value.isNotBlank() && !inviteResolutionInFlight.value,
            ) { Text("Add") }
        }
        inviteError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        createError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The draft takes the trimmed name, or null when the name is blank, plus the selected
        // contacts and an empty third list. Create needs at least one member, no create already
        // running and no invite contacts still being saved.
        Button(
            onClick = {
                val draft = NewGroupDraft(name.value.trim().ifBlank { null }, selectedContacts, emptyList())
                scope.launch { createGroupCoroutine(createInFlight, createError, draft, onCreateGroup) }
            },
            enabled = selectedContacts.isNotEmpty() && !createInFlight.value && !invitePersistInFlight.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Create group") }
    }

    if (contactDialogOpen.value) {
        // Tapping outside the dialog closes it and keeps the changes, just like Done; only Back
        // reverts the selection.
        AlertDialog(
            onDismissRequest = { contactDialogOpen.value = false },
            title = { Text("Contacts") },
            text = {
                Column {
                    // All contacts can be empty when none were given and no invite has been
                    // resolved yet.
                    if (allContacts.isEmpty()) Text("No contacts yet: add one by invite.")
                    allContacts.forEach { contact ->
                        val key = contactKey(contact)
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The whole row toggles the key. The checkbox has no handler of
                                // its own, so the row click is the only way to toggle.
                                if (key in selectedContactIds) selectedContactIds.remove(key) else selectedContactIds += key
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = key in selectedContactIds, onCheckedChange = null)
                            Text(contact.displayName)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { contactDialogOpen.value = false },
                    modifier = Modifier.testTag(AuthUiTags.newGroupContactDialogClose),
                ) { Text("Done") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        selectedContactIds.clear()
                        selectedContactIds.addAll(selectionBeforeDialog.value)
                        contactDialogOpen.value = false
                    },
                    modifier = Modifier.testTag(AuthUiTags.newGroupContactDialogBack),
                ) { Text("Back") }
            },
        )
    }
}
