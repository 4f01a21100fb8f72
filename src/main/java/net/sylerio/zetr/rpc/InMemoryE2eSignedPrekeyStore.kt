/*
 * Holds signed prekey secrets in memory, each paired with its metadata record under one prekey id,
 * behind a single coroutine mutex.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData

class InMemoryE2eSignedPrekeyStore : E2eSignedPrekeyStore {
    private val lock = Mutex()
    private val byId = mutableMapOf<BinaryData, Pair<DecryptingSecretKey, E2eLocalPrekeyRecord>>()

    /**
     * Returns the key regardless of its expiresAtMs, because the store itself applies no expiry.
     */
    override suspend fun get(prekeyId: BinaryData): DecryptingSecretKey? = lock.withLock {
        byId[prekeyId]?.first
    }

    override suspend fun put(
        prekeyId: BinaryData,
        secretKey: DecryptingSecretKey,
        createdAtMs: Long,
        expiresAtMs: Long?,
    ) {
        lock.withLock {
            // Reusing a prekey id overwrites both key and record together.
            byId[prekeyId] = secretKey to E2eLocalPrekeyRecord(
                prekeyId = prekeyId,
                createdAtMs = createdAtMs,
                expiresAtMs = expiresAtMs,
            )
        }
    }

    override suspend fun listRecords(): List<E2eLocalPrekeyRecord> = lock.withLock {
        // Exposes metadata only, so secret keys never leave through listing.
        byId.values.map { it.second }
    }

    override suspend fun remove(prekeyId: BinaryData): Boolean = lock.withLock {
        byId.remove(prekeyId) != null
    }
}
