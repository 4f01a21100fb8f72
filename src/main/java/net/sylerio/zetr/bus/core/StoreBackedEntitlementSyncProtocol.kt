/*
 * Forwards entitlement sync calls straight to an EntitlementStore, with records keyed by
 * principal.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

class StoreBackedEntitlementSyncProtocol(
    private val store: EntitlementStore,
) : EntitlementSyncProtocol {

    override suspend fun push(records: List<EntitlementRecord>) {
        // Records are upserted one at a time in list order; if one fails, the records before it
        // are already stored.
        records.forEach { record ->
            store.upsert(record)
        }
    }

    override suspend fun pull(principalIds: List<PrincipalId>): List<EntitlementRecord> {
        // Principals without a stored record are skipped, so output can be shorter than input.
        return principalIds.mapNotNull { principalId ->
            store.get(principalId)
        }
    }

    override suspend fun digest(): Map<PrincipalId, Pair<Long, EntitlementId>> {
        return store.listDigest()
    }
}
