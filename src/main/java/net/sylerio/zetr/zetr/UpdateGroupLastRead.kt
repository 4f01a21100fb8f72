/*
 * Records a group's read position locally after a one-second delay, then sends a read mark for
 * messenger sessions.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.sylerio.zetr.rpc.ClientLocalDataStore

internal suspend fun updateGroupLastRead(
    store: ClientLocalDataStore?,
    group: GroupSummary,
    session: AuthenticatedSession,
    scope: CoroutineScope,
    lastReadAtMs: Long,
) {
    // A zero or negative timestamp leaves nothing to record.
    if (lastReadAtMs <= 0L) return

    delay(1000L)

    store?.updateLastReadAtMs(group.id, lastReadAtMs)
    // Any other session type gets no remote read mark.
    val appSession = session.appSession as? MessengerClientAppSession ?: return
    scope.launch { UpdateReadMarkCoroutine(appSession, group, lastReadAtMs)() }
}
