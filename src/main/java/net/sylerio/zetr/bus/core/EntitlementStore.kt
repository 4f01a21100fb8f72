package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Persistent storage contract for entitlement records.
 */
interface EntitlementStore {
    /** Latest known record for principal, or null when absent. */
    suspend fun get(principalId: PrincipalId): EntitlementRecord?

    /** Upsert record and return the resulting decision. */
    suspend fun upsert(record: EntitlementRecord): EntitlementUpsertResult

    /** Snapshot digest: principalId -> (version, versionHash). */
    suspend fun listDigest(): Map<PrincipalId, Pair<Long, EntitlementId>>

    /** Snapshot of all known records. */
    suspend fun listAll(): List<EntitlementRecord>
}
