/*
 * Saves empty text as the group's draft, and any exception from saving is discarded.
 */
package net.sylerio.zetr.zetr

internal suspend fun saveEmptyDraftAfterEdit(
    session: AuthenticatedSession,
    group: GroupSummary
) {
    runCatching { session.saveGroupDraft(group.id, "") }
}
