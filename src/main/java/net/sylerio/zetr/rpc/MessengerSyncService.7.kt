package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import kotlin.time.Clock

class MessengerSyncService(
    private val context: MessengerSyncContext,
    private val drainOutboxMutex: Mutex,
) {
    /**
     * Reconciles the personal store with the device-local cache: heals groups,
     * direct-peer display-name hints and read marks, then reports whether any group changed.
     */
    suspend fun reconcileLocalState(): Boolean = drainOutboxMutex.withLock {
        yield()
        withStore { store ->
            val groupsRepository = GroupsRepository(store)
            val messagesRepository = MessagesRepository(store)
            // Reconcile the personal database with the device-local cache in both directions.
            val dbGroups = groupsRepository.loadGroups().toMutableList()
            val localDataStore = context.localDataStore
            // Without a local cache, all three reconciliation legs are skipped and only the change
            // check below runs.
            if (localDataStore != null) {
                val localGroups = localDataStore
                    .loadGroups()
                    .associateBy { it.groupId }
                // Forward leg: groups the cache has but the authoritative DB doesn't.
                for (local in localGroups.values) {
                    yield()
                    if (dbGroups.none { it.groupId == local.groupId }) {
                        runCatching { groupsRepository.upsertGroup(local) }
                            .onSuccess {
                                // Only groups the DB actually accepted are added, so the hint,
                                // read-mark and change loops never see a group whose upsert
                                // failed.
                                dbGroups += local
                                trace("reconcile groups-healed-from-local group=${local.groupId.toHex().take(8)}")
                            }
                            .onFailure { e ->
                                trace("reconcile groups-heal-failed group=${local.groupId.toHex().take(8)} error=${e.message}")
                            }
                    }
                }
                // Hint leg: restore direct-peer display-name hints from the cache, then push
                // any group that differs from the cached copy to the cache.
                for (i in dbGroups.indices) {
                    yield()
                    val db = dbGroups[i]
                    val healed = db.withLocalDirectPeerDisplayNameHintFrom(localGroups[db.groupId])
                    if (healed != db) {
                        runCatching { groupsRepository.upsertGroup(healed) }
                            .onSuccess {
                                dbGroups[i] = healed
                                trace("reconcile groups-healed-direct-name-hint group=${healed.groupId.toHex().take(8)}")
                            }
                            .onFailure { e ->
                                trace("reconcile groups-heal-direct-name-hint-failed group=${healed.groupId.toHex().take(8)} error=${e.message}")
                            }
                    }
                    // Compares dbGroups[i], not db, so the cache receives the healed copy when its
                    // upsert succeeded and the unchanged DB copy when it failed.
                    if (localGroups[dbGroups[i].groupId] != dbGroups[i]) {
                        runCatching { localDataStore.upsertGroupFromServer(dbGroups[i]) }
                    }
                }
                // Read-marks reconciliation: take MAX(local cache, server record) and apply
                // to whichever side is behind.
                for (group in dbGroups) {
                    yield()
                    val key = readMarkName(group.groupId)
                    val serverMark: Long = try {
                        store.load("zetr.read_marks", key, Long.serializer()) ?: 0L
                    } catch (_: Throwable) {
                        0L
                    }
                    val localMark: Long = try {
                        localDataStore.lastReadAtMs(group.groupId)
                    } catch (_: Throwable) {
                        0L
                    }
                    val unified = maxOf(serverMark, localMark)
                    if (unified <= 0L) continue
                    if (localMark < unified) {
                        try {
                            localDataStore.updateLastReadAtMs(group.groupId, unified)
                        } catch (_: Throwable) {
                        }
                    }
                    if (serverMark < unified) {
                        try {
                            // The lambda re-checks the stored value, so a mark written after
                            // serverMark was read is never lowered. Server 5 and local 9 give 9
                            // here; a stored 12 stays 12.
                            store.update("zetr.read_marks", key, Long.serializer()) { existing ->
                                val current = existing ?: 0L
                                if (unified > current) unified else existing
                            }
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
            // One timestamp is taken for the whole pass, so every group is judged against the same
            // instant.
            val now = Clock.System.now().toEpochMilliseconds()
            var changedAny = false
            for (group in dbGroups) {
                yield()
                val changed = store.transaction {
                    groupChanged(
                        personal = store,
                        messagesRepository = messagesRepository,
                        group = group,
                        service = this@MessengerSyncService,
                        localDataStore = localDataStore,
                        now = now,
                    )
                }
                // The loop does not stop at the first change, so every group gets its own
                // transaction.
                if (changed) changedAny = true
            }
            changedAny
        }
    }

    companion object {
        @Deprecated(
            "Use MessagesRepository.READ_MARKS_NAMESPACE",
            ReplaceWith("MessagesRepository.READ_MARKS_NAMESPACE"),
        )
        const val READ_MARKS_NAMESPACE = MessagesRepository.READ_MARKS_NAMESPACE
    }
}
