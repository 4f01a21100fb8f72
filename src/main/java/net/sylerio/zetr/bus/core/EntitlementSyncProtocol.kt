/*
 * Replication contract with three steps: compare per-principal digests, pull chosen records, and
 * push records.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Replication contract for entitlement records.
 */
interface EntitlementSyncProtocol {
    /**
     * Returns the same shape as EntitlementStore.listDigest: principal to (version, versionHash).
     */
    suspend fun digest(): Map<PrincipalId, Pair<Long, EntitlementId>>
    suspend fun pull(principalIds: List<PrincipalId>): List<EntitlementRecord>
    suspend fun push(records: List<EntitlementRecord>)
}
