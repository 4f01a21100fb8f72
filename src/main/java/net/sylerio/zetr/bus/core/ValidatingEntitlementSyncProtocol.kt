/*
 * Serves entitlement sync: pushed records are handed in order to the injected apply function,
 * while pulls and digests read the store directly.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

class ValidatingEntitlementSyncProtocol(
    private val store: EntitlementStore,
    private val applyRecord: suspend (EntitlementRecord) -> EntitlementReplicationApplyResult
) : EntitlementSyncProtocol {

    override suspend fun push(records: List<EntitlementRecord>) {
        records.forEach { applyRecord(it) }
    }

    override suspend fun pull(principalIds: List<PrincipalId>): List<EntitlementRecord> =
        principalIds.mapNotNull { store.get(it) }

    override suspend fun digest(): Map<PrincipalId, Pair<Long, EntitlementId>> = store.listDigest()
}
