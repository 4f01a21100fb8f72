/*
 * Keeps prekey secret keys, their metadata, an outbound block queue, a quarantine list and a
 * sessions snapshot in memory, mirrored into a single vault snapshot. The first call to any public
 * method runs ensureLoaded, which restores and unpacks that snapshot once. After that, every
 * change runs under the same mutex, increments seq and calls persistLocked. persistLocked rebuilds
 * and backs up the whole payload, so each write stores all state, not just what changed.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.WireCodec

class VaultBackedE2eSignedPrekeyStore(
    private val snapshotApi: E2eVaultSnapshotApi,
    private val config: E2eVaultStoreConfig,
) : E2eSignedPrekeyStore, E2eOutboundQueueStore {
    /**
     * Builds the snapshot API from a VaultClient, so callers can pass the client directly.
     */
    constructor(
        vaultClient: VaultClient,
        config: E2eVaultStoreConfig,
    ) : this(
        snapshotApi = VaultClientE2eVaultSnapshotApi(vaultClient),
        config = config,
    )

    /**
     * Guards every map, seq, loaded and storedSessionsByRemote; persistLocked expects the caller
     * to already hold it.
     */
    private val lock = Mutex()
    private var loaded = false
    /**
     * Starts at 1, is replaced by the restored seq and rises before each backup, e.g. restored 7,
     * then put gives 8 and removeQueuedOutbound gives 9.
     */
    private var seq = 1L
    private val byId = linkedMapOf<BinaryData, DecryptingSecretKey>()
    /**
     * Uses the same keys as byId; an id missing here is persisted with the current time as its
     * creation time.
     */
    private val metadataById = linkedMapOf<BinaryData, E2eLocalPrekeyRecord>()
    /**
     * Keyed by block id, so putting a block whose id is already present replaces the earlier
     * entry.
     */
    private val queuedOutboundById = linkedMapOf<BlockId, E2eQueuedOutboundBlock>()
    private val quarantinedOutboundById = linkedMapOf<BlockId, E2eQueuedOutboundBlock>()
    private var storedSessionsByRemote: E2eSessionsByRemoteSnapshot = E2eSessionsByRemoteSnapshot()
    /**
     * Login string is "pk-" plus at most the first 24 characters of the vault id's hex form.
     */
    private val prekeyLogin: String = "pk-${config.vaultId.toHex().take(24)}"

    // Separate vault id for prekeys: the main vault id with the top bit of its first byte flipped.
    private val prekeyVaultId: BinaryData = BinaryData.of(
        config.vaultId.toByteArray().mapIndexed { index, byte ->
            if (index == 0) (byte.toInt() xor 0x80).toByte() else byte
        }.toByteArray(),
    )

    /**
     * Returns null for unknown ids, including keys that were skipped as unreadable during load.
     */
    override suspend fun get(prekeyId: BinaryData): DecryptingSecretKey? {
        ensureLoaded()
        return lock.withLock { byId[prekeyId] }
    }

    override suspend fun put(
        prekeyId: BinaryData,
        secretKey: DecryptingSecretKey,
        createdAtMs: Long,
        expiresAtMs: Long?,
    ) {
        ensureLoaded()
        lock.withLock {
            byId[prekeyId] = secretKey
            metadataById[prekeyId] = E2eLocalPrekeyRecord(
                prekeyId = prekeyId,
                createdAtMs = createdAtMs,
                expiresAtMs = expiresAtMs,
            )
            // Bumped before persisting so the backup carries the new sequence number.
            seq += 1
            persistLocked()
        }
    }

    override suspend fun listRecords(): List<E2eLocalPrekeyRecord> {
        ensureLoaded()
        return lock.withLock { metadataById.values.toList() }
    }

    /**
     * Returns false without writing when the id is unknown; metadata is removed only if a key was
     * removed.
     */
    override suspend fun remove(prekeyId: BinaryData): Boolean {
        ensureLoaded()
        return lock.withLock {
            val removed = byId.remove(prekeyId) != null
            if (removed) {
                metadataById.remove(prekeyId)
                seq += 1
                persistLocked()
            }
            removed
        }
    }

    /**
     * Checks loaded outside the lock as a fast path, then checks again under the lock so that only
     * one coroutine restores. If restore throws, the exception leaves withLock, loaded stays false
     * and the next call retries.
     */
    private suspend fun ensureLoaded() {
        if (loaded) return
        lock.withLock {
            // This return leaves the inline withLock block, which releases the mutex.
            if (loaded) return
            val snapshot = snapshotApi.restore(
                login = prekeyLogin,
                realm = config.realm,
                passphrase = config.passphrase,
            )
            // Yield between restore steps so a large snapshot does not block other coroutines.
            val payload = snapshot?.payload?.let {
                yield()
                // A payload that fails to unpack becomes null, so the store starts empty at seq 1
                // instead of failing.
                runCatching { WireCodec.unpack(E2ePrekeyVaultPayload.serializer(), it) }.getOrNull()
            }?.also { yield() }
            // A snapshot sealed under a different protection id is ignored entirely, including its
            // queues and sessions; the next persist overwrites it with fresh state.
            if (payload != null && payload.protectionId == config.protection.id) {
                seq = payload.seq
                payload.records.forEach { record ->
                    yield()
                    // Records that the protection cannot open are dropped without error; the next
                    // persist leaves them out.
                    val opened = config.protection.open(record.secretSealed) ?: return@forEach
                    yield()
                    val key = runCatching {
                        WireCodec.unpack(DecryptingSecretKey.serializer(), opened)
                    }.getOrNull() ?: return@forEach
                    yield()
                    byId[record.prekeyId] = key
                    metadataById[record.prekeyId] = E2eLocalPrekeyRecord(
                        prekeyId = record.prekeyId,
                        createdAtMs = record.createdAtMs,
                        expiresAtMs = record.expiresAtMs,
                    )
                }
                payload.queuedOutbound.forEach { record ->
                    yield()
                    queuedOutboundById[record.block.blockId] = E2eQueuedOutboundBlock(
                        block = record.block,
                        enqueuedAtMs = record.enqueuedAtMs,
                        retryCount = record.retryCount,
                        lastFailureAtMs = record.lastFailureAtMs,
                        lastFailureReason = record.lastFailureReason,
                    )
                }
                payload.quarantinedOutbound.forEach { record ->
                    yield()
                    quarantinedOutboundById[record.block.blockId] = E2eQueuedOutboundBlock(
                        block = record.block,
                        enqueuedAtMs = record.enqueuedAtMs,
                        retryCount = record.retryCount,
                        lastFailureAtMs = record.lastFailureAtMs,
                        lastFailureReason = record.lastFailureReason,
                    )
                }
                storedSessionsByRemote = payload.sessionsByRemote
            }
            loaded = true
        }
    }

    /**
     * Returns the sessions snapshot restored from the vault, or the one last saved.
     */
    suspend fun getRestoredSessionsByRemote(): E2eSessionsByRemoteSnapshot {
        ensureLoaded()
        return lock.withLock { storedSessionsByRemote }
    }

    /**
     * Replaces the whole sessions snapshot and backs it up with the rest of the state.
     */
    suspend fun saveSessionsByRemote(snapshot: E2eSessionsByRemoteSnapshot) {
        ensureLoaded()
        lock.withLock {
            storedSessionsByRemote = snapshot
            seq += 1
            persistLocked()
        }
    }

    /**
     * Seals each packed key through config.protection and writes both queues sorted by enqueue
     * time. Everything goes to the prekey vault id. If backup throws, the in-memory change and the
     * seq increment remain.
     */
    private suspend fun persistLocked() {
        val records = byId.map { (prekeyId, key) ->
            yield()
            val metadata = metadataById[prekeyId]
            val packed = WireCodec.pack(DecryptingSecretKey.serializer(), key)
            yield()
            E2ePrekeyRecord(
                prekeyId = prekeyId,
                secretSealed = config.protection.seal(packed),
                createdAtMs = metadata?.createdAtMs ?: Clock.System.now().toEpochMilliseconds(),
                expiresAtMs = metadata?.expiresAtMs,
            )
        }
        yield()
        val payload = E2ePrekeyVaultPayload(
            protectionId = config.protection.id,
            seq = seq,
            records = records,
            queuedOutbound = queuedOutboundById.values
                .sortedBy { it.enqueuedAtMs }
                .map { entry ->
                    E2eQueuedOutboundRecord(
                        block = entry.block,
                        enqueuedAtMs = entry.enqueuedAtMs,
                        retryCount = entry.retryCount,
                        lastFailureAtMs = entry.lastFailureAtMs,
                        lastFailureReason = entry.lastFailureReason,
                    )
                },
            quarantinedOutbound = quarantinedOutboundById.values
                .sortedBy { it.enqueuedAtMs }
                .map { entry ->
                    E2eQueuedOutboundRecord(
                        block = entry.block,
                        enqueuedAtMs = entry.enqueuedAtMs,
                        retryCount = entry.retryCount,
                        lastFailureAtMs = entry.lastFailureAtMs,
                        lastFailureReason = entry.lastFailureReason,
                    )
                },
            sessionsByRemote = storedSessionsByRemote,
        )
        yield()
        // Passes seq separately as well as inside the payload, so both carry the same number.
        snapshotApi.backup(
            login = prekeyLogin,
            realm = config.realm,
            passphrase = config.passphrase,
            snapshot = VaultSnapshot(
                payload = WireCodec.pack(E2ePrekeyVaultPayload.serializer(), payload),
            ),
            vaultId = prekeyVaultId,
            ownerSigningKey = config.ownerSigningKey,
            preferredProfile = config.preferredVaultKdfProfile,
            seq = seq,
        )
    }

    /**
     * sortedBy is stable, so blocks with equal enqueue times keep insertion order.
     */
    override suspend fun listQueuedOutbound(): List<E2eQueuedOutboundBlock> {
        ensureLoaded()
        return lock.withLock { queuedOutboundById.values.sortedBy { it.enqueuedAtMs } }
    }

    override suspend fun putQueuedOutbound(entry: E2eQueuedOutboundBlock) {
        ensureLoaded()
        lock.withLock {
            // Keys by entry.blockId, while loading keys by record.block.blockId.
            queuedOutboundById[entry.blockId] = entry
            seq += 1
            persistLocked()
        }
    }

    override suspend fun removeQueuedOutbound(blockId: BlockId): Boolean {
        ensureLoaded()
        return lock.withLock {
            val removed = queuedOutboundById.remove(blockId) != null
            if (removed) {
                seq += 1
                persistLocked()
            }
            removed
        }
    }

    override suspend fun listQuarantinedOutbound(): List<E2eQueuedOutboundBlock> {
        ensureLoaded()
        return lock.withLock { quarantinedOutboundById.values.sortedBy { it.enqueuedAtMs } }
    }

    /**
     * Entries added here stay in a separate map from the outbound queue and are persisted
     * alongside it.
     */
    override suspend fun putQuarantinedOutbound(entry: E2eQueuedOutboundBlock) {
        ensureLoaded()
        lock.withLock {
            quarantinedOutboundById[entry.blockId] = entry
            seq += 1
            persistLocked()
        }
    }
}
