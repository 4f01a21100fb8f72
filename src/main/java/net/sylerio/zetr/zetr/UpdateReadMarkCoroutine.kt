/*
 * Stores newestVisibleMs as the read mark of the group through the app session. runCatching keeps
 * any exception from reaching the caller.
 */
package net.sylerio.zetr.zetr

internal class UpdateReadMarkCoroutine(
    private val appSession: MessengerClientAppSession,
    private val group: GroupSummary,
    private val newestVisibleMs: Long,
) {
    suspend operator fun invoke() {
        runCatching {
            appSession.updateGroupReadMark(
                group.id.value,
                newestVisibleMs,
            )
        }
        // Best-effort only; failures are ignored.
    }
}
