/*
 * sendGroupMessage launches this after every send attempt, and any save failure is discarded.
 */
package net.sylerio.zetr.zetr

internal suspend fun saveEmptyDraftAfterSend(
    session: AuthenticatedSession,
    group: GroupSummary
) {
    runCatching { session.saveGroupDraft(group.id, "") }
}
