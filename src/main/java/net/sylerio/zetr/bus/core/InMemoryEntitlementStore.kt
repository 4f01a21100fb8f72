/*
 * Keeps one entitlement record per principal in memory and applies version-ordered upserts. A
 * missing principal is inserted and a higher version replaces the stored record. A lower version
 * is ignored, as is an equal version with the same recordId. An equal version with a different
 * recordId is rejected as a conflict, so two writers reusing a version cannot silently overwrite
 * each other.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

class InMemoryEntitlementStore : EntitlementStore {
    private val byPrincipal = linkedMapOf<PrincipalId, EntitlementRecord>()

    override suspend fun get(principalId: PrincipalId): EntitlementRecord? = byPrincipal[principalId]

    override suspend fun upsert(record: EntitlementRecord): EntitlementUpsertResult {
        val current = byPrincipal[record.principalId]
        if (current == null) {
            byPrincipal[record.principalId] = record
            return EntitlementUpsertResult.INSERTED
        }
        // Example: with version 3 stored, incoming 2 stops here and incoming 4 reaches the update
        // below.
        if (record.version < current.version) return EntitlementUpsertResult.IGNORED_OLDER_OR_EQUAL_VERSION
        if (record.version == current.version) {
            // same version with a different record id is a conflict
            return if (record.recordId == current.recordId) {
                EntitlementUpsertResult.IGNORED_OLDER_OR_EQUAL_VERSION
            } else {
                EntitlementUpsertResult.REJECTED_VERSION_HASH_CONFLICT
            }
        }
        byPrincipal[record.principalId] = record
        return EntitlementUpsertResult.UPDATED
    }

    /**
     * A new map is built on each call, pairing each principal's version with its recordId in
     * first-insertion order.
     */
    override suspend fun listDigest(): Map<PrincipalId, Pair<Long, EntitlementId>> {
        return byPrincipal.mapValues { (_, record) -> record.version to record.recordId }
    }

    override suspend fun listAll(): List<EntitlementRecord> = byPrincipal.values.toList()
}
