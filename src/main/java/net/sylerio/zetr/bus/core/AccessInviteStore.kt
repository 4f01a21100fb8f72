/*
 * Suspending storage contract for invite state records: upsert reports an
 * AccessInviteUpsertResult, get looks up a nullable record by code hash, and listDigest returns a
 * map of pairs.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData

interface AccessInviteStore {
    suspend fun upsert(record: AccessInviteStateRecord): AccessInviteUpsertResult
    suspend fun get(codeHash: BinaryData): AccessInviteStateRecord?
    suspend fun listAll(): List<AccessInviteStateRecord>
    suspend fun listDigest(): Map<BinaryData, Pair<Long, BinaryData>>
}
