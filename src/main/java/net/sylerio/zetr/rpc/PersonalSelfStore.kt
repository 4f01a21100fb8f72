/*
 * Keeps typed values for one owner and vault in a remote self-store service, mapping each
 * (namespace, name) pair to a slot id. Each value is serialized with WireCodec, encrypted under a
 * master key derived from the vault id and signing key, and signed as a blob plus a head pointing
 * to it. Writes are optimistic: each put names the hash of the head it last read, and STALE_HEAD
 * or SEQ_CONFLICT rejections make it re-read the head and try again, at most four times in all.
 * save, delete, update and transaction run under a mutex shared by every instance with the same
 * owner and vault, while load takes no lock. A Transaction buffers reads, writes and deletes, then
 * sends the deletes one by one and the writes as one putMulti batch.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.KSerializer
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreCrypto
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason
import net.sylerio.zetr.bus.protocol.SelfStoredHead
import net.sylerio.zetr.bus.protocol.SelfStoredHeadState
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.computeSelfStoreSlotId
import net.sylerio.zetr.bus.protocol.selfStoredBlobHash
import net.sylerio.zetr.bus.protocol.selfStoredHeadHash
import net.sylerio.zetr.trace.ZetrTrace
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/**
 * session and vaultId are used only while fields are initialized; ownerSigningKey is kept because
 * every blob and head written later is signed with it.
 */
class PersonalSelfStore(
    session: ClientSession,
    val ownerPrincipalId: PrincipalId,
    private val ownerSigningKey: SigningSecretKey,
    vaultId: BinaryData,
    serviceResponseSignerId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-selfstore")),
) {
    /**
     * Only the first eight hex characters of the owner id appear in trace lines.
     */
    private val traceOwner = ownerPrincipalId.value.toHex().take(8)
    private val client = SelfStoreClient(
        clientSession = session,
        remoteId = serviceResponseSignerId,
        config = RpcClientConfig(
            maxWait = SELF_STORE_RPC_TIMEOUT,
        ),
    )
    /**
     * Derived once per instance and passed, together with the slot id and seq, to every encrypt
     * and decrypt call, so a read must decrypt with the seq stored in the blob itself.
     */
    private val masterKey = SelfStoreCipher.masterKey(vaultId, ownerSigningKey)
    /**
     * Built from the full owner and vault hex, so two instances for the same pair get the same
     * mutex from operationLocks and exclude each other.
     */
    private val lockKey = ownerPrincipalId.value.toHex() + ':' + vaultId.toHex()

    private companion object {
        // Passed as maxWait for every RPC that the client makes.
        val SELF_STORE_RPC_TIMEOUT = 12.seconds
        // Counts retries, not attempts: each retry loop runs attempts 0 through 3, four in total.
        const val MAX_STALE_RETRIES = 3

        // Guards the map below; the per-key mutexes themselves are created under it but held
        // outside it.
        val operationLocksGuard = Mutex()
        // Entries are added on first use by an owner/vault pair and are never removed.
        val operationLocks: MutableMap<String, Mutex> = linkedMapOf()
    }

    /**
     * Takes no lock, so it may run while a save or transaction of the same owner and vault is part
     * way through.
     */
    suspend fun <T> load(namespace: String, name: String, serializer: KSerializer<T>): T? =
        loadUnlocked(namespace, name, serializer)

    suspend fun <T> save(namespace: String, name: String, value: T, serializer: KSerializer<T>) {
        withExclusive { saveUnlocked(namespace, name, value, serializer) }
    }

    suspend fun delete(namespace: String, name: String) {
        withExclusive { deleteUnlocked(namespace, name) }
    }

    /** Loads, transforms and persists a slot as one exclusive local update step. */
    suspend fun <T> update(
        namespace: String,
        name: String,
        serializer: KSerializer<T>,
        transform: (T?) -> T?,
    ): T? = withExclusive {
        // Load and save share one lock hold, but saveUnlocked re-reads the head itself, so the
        // lock only excludes writers that go through this mutex.
        val current = loadUnlocked(namespace, name, serializer)
        val updated = transform(current)
        // Returning null from transform deletes the slot; when the slot has no head,
        // deleteUnlocked sends nothing.
        if (updated == null) {
            deleteUnlocked(namespace, name)
        } else {
            saveUnlocked(namespace, name, updated, serializer)
        }
        updated
    }

    /**
     * Runs [block] against a [Transaction] and flushes its pending deletes and writes, both under the exclusive lock,
     * so no other write of this owner and vault lands between the transaction's reads and its writes.
     *
     * Reads inside the transaction see prior writes and deletes from the same transaction.
     */
    suspend fun <T> transaction(block: suspend Transaction.() -> T): T = withExclusive {
        // The transaction borrows this store's unlocked methods, which is why it must only be used
        // inside this lock hold.
        val transaction = Transaction(this)
        val result = transaction.block()
        // flush runs only when block returns normally; if block throws, the buffered writes and
        // deletes are dropped.
        transaction.flush()
        result
    }

    suspend fun <T> withExclusive(block: suspend () -> T): T {
        val mutex = operationMutex()
        // The mutex is not reentrant: calling save, delete, update or transaction of the same
        // owner and vault from inside block suspends forever.
        mutex.withLock {
            try {
                return block()
            } catch (e: Throwable) {
                // Every failure is traced and rethrown unchanged, including cancellation.
                traceSelfStore("exclusive failed error=${e.message}")
                throw e
            }
        }
    }

    suspend fun close() {
        client.close()
    }

    private suspend fun operationMutex(): Mutex {
        return operationLocksGuard.withLock {
            // A mutex is created the first time a lock key is seen and reused after that.
            operationLocks.getOrPut(lockKey) { Mutex() }
        }
    }

    private suspend fun <T> loadUnlocked(namespace: String, name: String, serializer: KSerializer<T>): T? =
        loadUnlockedFull(namespace, name, serializer).first

    private suspend fun <T> loadUnlockedFull(
        namespace: String,
        name: String,
        serializer: KSerializer<T>,
    ): Pair<T?, SelfStoredHead?> {
        // The slot id depends only on owner, namespace and name, so the same pair always addresses
        // the same remote slot.
        val slotId = computeSelfStoreSlotId(
            ownerPrincipalId = ownerPrincipalId,
            namespace = namespace,
            logicalName = name,
        )

        repeat(MAX_STALE_RETRIES + 1) { attempt ->
            traceSelfStore("load start slot=$namespace/$name attempt=$attempt")
            val head = client.getHead(
                ownerPrincipalId = ownerPrincipalId,
                slotId = slotId,
            ) ?: return Pair(null, null)
            // A tombstoned slot returns its head so that a transaction can later use it as the
            // expected head.
            if (head.state == SelfStoredHeadState.DELETED) return Pair(null, head)
            val blobHash = head.latestBlobHash ?: return Pair(null, head)

            val blob = client.getBlob(
                ownerPrincipalId = ownerPrincipalId,
                blobHash = blobHash,
            )
            // The head names a blob the service did not return, so the loop starts again from a
            // fresh head; on attempt 3 it gives up and reports the value as absent.
            if (blob == null) {
                traceSelfStore("load retry slot=$namespace/$name attempt=$attempt reason=missing-blob")
                if (attempt >= MAX_STALE_RETRIES) return Pair(null, head)
                return@repeat
            }

            yield()
            // Uses the seq from the blob, matching the seq that saveUnlocked passed to encrypt.
            val plain = SelfStoreCipher.decrypt(masterKey, slotId, blob.seq, blob.nonce, blob.ciphertext)
            yield()
            val value = WireCodec.unpack(serializer, plain)
            yield()
            traceSelfStore("load ok slot=$namespace/$name attempt=$attempt seq=${blob.seq}")
            return Pair(value, head)
        }
        // Every attempt either returns or continues, and attempt 3 always returns.
        return Pair(null, null)
    }

    private suspend fun <T> saveUnlocked(namespace: String, name: String, value: T, serializer: KSerializer<T>) {
        val slotId = computeSelfStoreSlotId(
            ownerPrincipalId = ownerPrincipalId,
            namespace = namespace,
            logicalName = name,
        )

        repeat(MAX_STALE_RETRIES + 1) { attempt ->
            traceSelfStore("save start slot=$namespace/$name attempt=$attempt")
            // A null head means this is the first write, so expectedHeadHash and prevBlobHash are
            // both null and nothing is pruned.
            val head = client.getHead(
                ownerPrincipalId = ownerPrincipalId,
                slotId = slotId,
            )
            val now = Clock.System.now().toEpochMilliseconds()
            // The first write to a slot gets seq 1. An existing head with latestSeq 4 gives seq 5,
            // and its blob hash becomes prevBlobHash so the blobs form a chain.
            val seq = (head?.latestSeq ?: 0L) + 1L
            // yield between the encoding and crypto steps so other coroutines can run
            yield()
            val plain = WireCodec.pack(serializer, value)
            yield()
            val (nonce, ciphertext) = SelfStoreCipher.encrypt(masterKey, slotId, seq, plain)
            yield()
            val blob = SelfStoreCrypto.signBlob(
                ownerSigningKey = ownerSigningKey,
                slotId = slotId,
                seq = seq,
                createdAtMs = now,
                nonce = nonce,
                ciphertext = ciphertext,
                prevBlobHash = head?.latestBlobHash,
            )
            yield()
            val blobHash = selfStoredBlobHash(blob)
            yield()
            val newHead = SelfStoreCrypto.signHead(
                ownerSigningKey = ownerSigningKey,
                slotId = slotId,
                latestSeq = seq,
                latestBlobHash = blobHash,
                updatedAtMs = now,
                state = SelfStoredHeadState.ACTIVE,
            )
            yield()

            // The previous blob is named for pruning, so after an accepted put the slot keeps only
            // its newest blob.
            val result = try {
                client.put(
                    expectedHeadHash = head?.let { selfStoredHeadHash(it) },
                    newBlob = blob,
                    newHead = newHead,
                    pruneBlobHashes = head?.latestBlobHash?.let(::listOf) ?: emptyList(),
                )
            } catch (e: Throwable) {
                // A failed call may still have been applied on the service; if the head now points
                // at this blob, the save counts as done instead of failing.
                if (confirmHeadAdvanced(slotId, newHead, blobHash)) {
                    traceSelfStore("save confirmed-after-error slot=$namespace/$name attempt=$attempt seq=$seq")
                    return
                }
                throw e
            }
            if (result.accepted) {
                traceSelfStore("save ok slot=$namespace/$name attempt=$attempt seq=$seq")
                return
            }

            // Only these two reasons mean the head changed underneath; any other reason fails at
            // once without retrying.
            val retry = result.reason == SelfStoreMutationFailureReason.STALE_HEAD ||
                result.reason == SelfStoreMutationFailureReason.SEQ_CONFLICT
            traceSelfStore("save rejected slot=$namespace/$name attempt=$attempt reason=${result.reason}")
            // Rejections on attempts 0, 1 and 2 loop back and re-read the head; a rejection on
            // attempt 3 throws.
            if (!retry || attempt >= MAX_STALE_RETRIES) {
                error("self-store save rejected: ${result.reason ?: "unknown"}")
            }
        }
    }

    private suspend fun putMultiUnlocked(
        pendingWrites: LinkedHashMap<TransactionSlotKey, Transaction.PendingWrite>,
        initialHeads: Map<TransactionSlotKey, SelfStoredHead?>,
    ) {
        // A copy is kept so that initialHeads still holds the heads first seen by the transaction
        // when they are compared after a rejection.
        var heads = HashMap(initialHeads)
        repeat(MAX_STALE_RETRIES + 1) { attempt ->
            traceSelfStore("put-multi start slots=${pendingWrites.size} attempt=$attempt")
            val now = Clock.System.now().toEpochMilliseconds()
            // All requests in one attempt share one timestamp, and each slot's seq is one above
            // the head used for it.
            val requests = pendingWrites.map { (key, write) ->
                val slotId = computeSelfStoreSlotId(ownerPrincipalId, key.namespace, key.name)
                val head = heads[key]
                val seq = (head?.latestSeq ?: 0L) + 1L
                yield()
                @Suppress("UNCHECKED_CAST")
                val plain = WireCodec.pack(write.serializer as KSerializer<Any?>, write.value)
                yield()
                val (nonce, ciphertext) = SelfStoreCipher.encrypt(masterKey, slotId, seq, plain)
                yield()
                val blob = SelfStoreCrypto.signBlob(
                    ownerSigningKey = ownerSigningKey,
                    slotId = slotId,
                    seq = seq,
                    createdAtMs = now,
                    nonce = nonce,
                    ciphertext = ciphertext,
                    prevBlobHash = head?.latestBlobHash,
                )
                yield()
                val blobHash = selfStoredBlobHash(blob)
                yield()
                val newHead = SelfStoreCrypto.signHead(
                    ownerSigningKey = ownerSigningKey,
                    slotId = slotId,
                    latestSeq = seq,
                    latestBlobHash = blobHash,
                    updatedAtMs = now,
                    state = SelfStoredHeadState.ACTIVE,
                )
                yield()
                SelfStorePutRequest(
                    expectedHeadHash = head?.let { selfStoredHeadHash(it) },
                    newBlob = blob,
                    newHead = newHead,
                    pruneBlobHashes = head?.latestBlobHash?.let(::listOf) ?: emptyList(),
                )
            }

            // The service accepts or rejects the batch as a whole; unlike saveUnlocked, an
            // exception here is not checked against the service and simply propagates out of
            // flush.
            val result = client.putMulti(requests)
            if (result.accepted) {
                traceSelfStore("put-multi ok slots=${pendingWrites.size} attempt=$attempt")
                return
            }

            val retry = result.reason == SelfStoreMutationFailureReason.STALE_HEAD ||
                result.reason == SelfStoreMutationFailureReason.SEQ_CONFLICT
            traceSelfStore("put-multi rejected slots=${pendingWrites.size} attempt=$attempt reason=${result.reason}")
            if (!retry || attempt >= MAX_STALE_RETRIES) {
                error("self-store put-multi rejected: ${result.reason ?: "unknown"}")
            }

            // After a rejection every request is rebuilt from fresh heads, including slots that
            // were not stale, because the batch is accepted or rejected as a whole. A slot read in
            // this transaction whose head has moved was changed by another writer since the read:
            // its value was computed from that read, so the batch fails rather than overwrite it.
            val fresh = HashMap<TransactionSlotKey, SelfStoredHead?>()
            for (key in pendingWrites.keys) {
                fresh[key] = client.getHead(
                    ownerPrincipalId = ownerPrincipalId,
                    slotId = computeSelfStoreSlotId(ownerPrincipalId, key.namespace, key.name),
                )
                // Keys that the transaction wrote without loading first are absent from
                // initialHeads and take whatever head is current.
                if (initialHeads.containsKey(key) && fresh[key] != initialHeads[key]) {
                    error("self-store put-multi rejected: ${result.reason}")
                }
            }
            heads = fresh
        }
    }

    private suspend fun deleteUnlocked(namespace: String, name: String) {
        val slotId = computeSelfStoreSlotId(
            ownerPrincipalId = ownerPrincipalId,
            namespace = namespace,
            logicalName = name,
        )

        repeat(MAX_STALE_RETRIES + 1) { attempt ->
            traceSelfStore("delete start slot=$namespace/$name attempt=$attempt")
            // A slot with no head has nothing to delete, so the call returns without writing.
            val head = client.getHead(
                ownerPrincipalId = ownerPrincipalId,
                slotId = slotId,
            ) ?: return

            val now = Clock.System.now().toEpochMilliseconds()
            yield()
            // The tombstone takes the next seq, names no blob and prunes the last blob; a head
            // that is already deleted still gets a new tombstone.
            val tombstone = SelfStoreCrypto.signHead(
                ownerSigningKey = ownerSigningKey,
                slotId = slotId,
                latestSeq = head.latestSeq + 1L,
                latestBlobHash = null,
                updatedAtMs = now,
                state = SelfStoredHeadState.DELETED,
            )
            yield()
            val result = try {
                client.delete(
                    tombstoneHead = tombstone,
                    expectedHeadHash = selfStoredHeadHash(head),
                    pruneBlobHashes = head.latestBlobHash?.let(::listOf) ?: emptyList(),
                )
            } catch (e: Throwable) {
                // As in saveUnlocked, a lost response is checked against the service before the
                // error is rethrown.
                if (confirmDeleted(slotId, tombstone)) {
                    traceSelfStore("delete confirmed-after-error slot=$namespace/$name attempt=$attempt")
                    return
                }
                throw e
            }
            if (result.accepted) {
                traceSelfStore("delete ok slot=$namespace/$name attempt=$attempt")
                return
            }

            val retry = result.reason == SelfStoreMutationFailureReason.STALE_HEAD ||
                result.reason == SelfStoreMutationFailureReason.SEQ_CONFLICT
            traceSelfStore("delete rejected slot=$namespace/$name attempt=$attempt reason=${result.reason}")
            if (!retry || attempt >= MAX_STALE_RETRIES) {
                error("self-store delete rejected: ${result.reason ?: "unknown"}")
            }
        }
    }

    private fun traceSelfStore(message: String) {
        ZetrTrace.log("self-store", "owner=$traceOwner $message")
    }

    /**
     * Returns true only when the head is active, is at or past the expected seq, and names the
     * blob just built; with expected seq 5, a fetched head at seq 5 naming that blob returns true.
     */
    private suspend fun confirmHeadAdvanced(
        slotId: BinaryData,
        expectedHead: SelfStoredHead,
        expectedBlobHash: BinaryData,
    ): Boolean {
        // A failing head fetch counts as not confirmed, so the caller rethrows its original
        // exception.
        val head = runCatching {
            client.getHead(ownerPrincipalId = ownerPrincipalId, slotId = slotId)
        }.getOrNull() ?: return false

        return head.state == SelfStoredHeadState.ACTIVE &&
            head.latestSeq >= expectedHead.latestSeq &&
            head.latestBlobHash == expectedBlobHash
    }

    private suspend fun confirmDeleted(
        slotId: BinaryData,
        tombstone: SelfStoredHead,
    ): Boolean {
        val head = runCatching {
            client.getHead(ownerPrincipalId = ownerPrincipalId, slotId = slotId)
        }.getOrNull() ?: return false

        // A tombstone is confirmed when the head is deleted, names no blob and is at or past the
        // tombstone's seq.
        return head.state == SelfStoredHeadState.DELETED &&
            head.latestSeq >= tombstone.latestSeq &&
            head.latestBlobHash == null
    }

    /** Multi-slot read/write transaction for a [PersonalSelfStore]. */
    class Transaction internal constructor(
        private val store: PersonalSelfStore,
    ) {
        /**
         * MissingValue marks a slot that is known to be absent, which keeps that case apart from a
         * slot not read yet (no key).
         */
        private val readCache: MutableMap<TransactionSlotKey, Any?> = linkedMapOf()
        /**
         * Holds the head seen on the first load of each key; flush passes it to putMultiUnlocked
         * as the expected head and the reference for the conflict check.
         */
        private val headCache: MutableMap<TransactionSlotKey, SelfStoredHead?> = linkedMapOf()
        /**
         * Both collections keep insertion order, and save and delete each remove the key from the
         * other one, so a key is pending in at most one of them.
         */
        private val pendingWrites = linkedMapOf<TransactionSlotKey, PendingWrite>()
        private val pendingDeletes = linkedSetOf<TransactionSlotKey>()

        suspend fun <T> load(namespace: String, name: String, serializer: KSerializer<T>): T? {
            val key = TransactionSlotKey(namespace, name)
            if (readCache.containsKey(key)) {
                @Suppress("UNCHECKED_CAST")
                return readCache[key].takeUnless { it === MissingValue } as T?
            }

            // Only the first load of a key reaches the service, which fixes the head that later
            // conflict checks compare against.
            val (value, head) = store.loadUnlockedFull(namespace, name, serializer)
            headCache[key] = head
            readCache[key] = value ?: MissingValue
            return value
        }

        suspend fun <T> save(namespace: String, name: String, value: T, serializer: KSerializer<T>) {
            val key = TransactionSlotKey(namespace, name)
            pendingDeletes.remove(key)
            pendingWrites[key] = PendingWrite(value, serializer)
            // Later loads in the same transaction see this value without a round trip.
            readCache[key] = value
        }

        suspend fun delete(namespace: String, name: String) {
            val key = TransactionSlotKey(namespace, name)
            pendingWrites.remove(key)
            pendingDeletes.add(key)
            readCache[key] = MissingValue
            // Dropping the head means a later save of this key is written against the current head
            // instead of the one read before.
            headCache.remove(key)
        }

        internal suspend fun flush() {
            // Deletes are sent first as separate calls, outside the batch, so they stay applied
            // even if the later putMulti is rejected.
            for (key in pendingDeletes) {
                store.deleteUnlocked(key.namespace, key.name)
            }
            if (pendingWrites.isEmpty()) return
            store.putMultiUnlocked(pendingWrites, headCache)
        }

        /**
         * The serializer is stored without its type so writes of different types can share one
         * map; putMultiUnlocked casts it back for packing.
         */
        internal class PendingWrite(
            val value: Any?,
            val serializer: KSerializer<*>,
        )
    }

    /**
     * Data class equality lets two keys built from the same namespace and name match in the
     * transaction's maps.
     */
    private data class TransactionSlotKey(
        val namespace: String,
        val name: String,
    )

    /**
     * Sentinel stored in readCache for absent or deleted slots.
     */
    private object MissingValue
}
