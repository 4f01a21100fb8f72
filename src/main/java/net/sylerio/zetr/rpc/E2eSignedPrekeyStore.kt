/*
 * Declares suspending storage for local signed prekey secret keys, keyed by prekey id, with
 * lookup, record listing, storing with timestamps and removal.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Storage for local signed prekeys, addressed by prekey id.
 */
interface E2eSignedPrekeyStore {
    /**
     * Callers must handle a null result.
     */
    suspend fun get(prekeyId: BinaryData): DecryptingSecretKey?
    suspend fun listRecords(): List<E2eLocalPrekeyRecord>
    suspend fun put(
        prekeyId: BinaryData,
        secretKey: DecryptingSecretKey,
        createdAtMs: Long,
        expiresAtMs: Long?
    )

    suspend fun remove(prekeyId: BinaryData): Boolean
}
