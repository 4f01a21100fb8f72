/*
 * Shows a searchable list of group summaries and draws each row. GroupsListPane sorts and filters
 * the groups on every recomposition and toggles the search field through the shared searchExpanded
 * and searchQuery states. It passes the rows to a LazyColumn keyed by group id. GroupListItem
 * draws one row with a selection highlight, the delivery status and an unread badge.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import selnero.GroupId

/**
 * The groups, latest activity first, filtered by the search query (title or last message); a click selects
 * a group, the create button opens the new-group screen.
 */
@Composable
internal fun GroupsListPane(
    groups: List<GroupSummary>,
    selectedGroupId: GroupId?,
    searchExpanded: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    onGroupClick: (GroupId) -> Unit,
    onCreateGroup: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Trimmed, so surrounding spaces do not hide matches and a blank query keeps every group.
    val query = searchQuery.value.trim()
    // The list is sorted before filtering, and matching ignores case on the title or the last
    // message. For example, the query "bo" keeps a group titled "Bob" and one whose last message
    // is "About".
    val items = groups.sortedWith(LastActivityDescendingComparator()).filter {
        query.isEmpty() || it.title.contains(query, ignoreCase = true) || it.lastMessage.contains(query, ignoreCase = true)
    }
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Closing the search also clears the query, so a hidden field never keeps filtering
            // the list.
            TextButton(
                onClick = {
                    searchExpanded.value = !searchExpanded.value
                    if (!searchExpanded.value) searchQuery.value = ""
                },
                modifier = Modifier.testTag(AuthUiTags.groupsSearchButton),
            ) { Text(if (searchExpanded.value) "Close search" else "Search") }
            TextButton(onClick = onCreateGroup, modifier = Modifier.testTag(AuthUiTags.groupsCreateButton)) { Text("New group") }
        }
        if (searchExpanded.value) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                label = { Text("Search") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag(AuthUiTags.groupsSearchField),
            )
        }
        // Built from the filtered list, so each LazyColumn index refers to items, not to groups.
        val itemContent = GroupsListPaneItemContent(items, selectedGroupId, onGroupClick)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys are the group ids in hex, so rows keep their identity when the order changes;
            // every row gets the null content type.
            items(
                count = items.size,
                key = GroupsListPaneItemKey({ it.id.toHex() }, items),
                contentType = GroupsListPaneItemContentType(GroupsListPaneNoContentType, items),
            ) { index -> with(itemContent) { invoke(index) } }
        }
    }
}

/** One row: avatar label, title, last message (with its delivery status when mine), unread badge. */
@Composable
internal fun GroupListItem(
    summary: GroupSummary,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The test tag uses the title, so two groups with the same title share a tag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("group_item_${summary.title}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) { Text(summary.avatarLabel) }
        // weight(1f) gives the text the space left beside the avatar and the badge; long lines end
        // in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(summary.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The delivery status shows only when the last message is mine, as the lowercase name
            // plus a separator, e.g. "read · Hello"; otherwise the prefix is empty.
            val status = summary.deliveryStatus?.takeIf { summary.isLastMessageMine }?.let { "${it.name.lowercase()} · " }.orEmpty()
            Text(
                status + summary.lastMessage,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The badge appears only for a positive count; zero shows nothing.
        if (summary.unreadCount > 0) {
            Box(
                modifier = Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary).padding(horizontal = 8.dp, vertical = 2.dp)
                    .testTag("group_unread_${summary.title}"),
            ) { Text(summary.unreadCount.toString(), color = MaterialTheme.colorScheme.onPrimary) }
        }
    }
}
