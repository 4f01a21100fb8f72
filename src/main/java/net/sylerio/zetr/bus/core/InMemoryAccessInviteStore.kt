/*
 * Keeps access invite records in memory, keyed by code hash, and applies version-ordered upserts.
 * A newer version replaces the stored record. An older version is ignored, as is an equal version
 * with the same derived record id. An equal version with a different id is rejected as a conflict
 * instead of replacing the stored record.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData

class InMemoryAccessInviteStore : AccessInviteStore {
    /**
     * Insertion-ordered map: replacing a value keeps the key's first position, so listings follow
     * first-insertion order.
     */
    private val byCodeHash = linkedMapOf<BinaryData, AccessInviteStateRecord>()

    override suspend fun get(codeHash: BinaryData): AccessInviteStateRecord? = byCodeHash[codeHash]

    override suspend fun upsert(record: AccessInviteStateRecord): AccessInviteUpsertResult {
        val current = byCodeHash[record.codeHash]
        if (current == null) {
            byCodeHash[record.codeHash] = record
            return AccessInviteUpsertResult.INSERTED
        }
        // Example: with version 5 stored, incoming 4 is ignored here, and incoming 6 falls through
        // to the replacement below.
        if (record.version < current.version) return AccessInviteUpsertResult.IGNORED_OLDER_OR_EQUAL_VERSION
        if (record.version == current.version) {
            // same version with a different record id is a conflict
            return if (accessInviteRecordId(record) == accessInviteRecordId(current))
                AccessInviteUpsertResult.IGNORED_OLDER_OR_EQUAL_VERSION
            else AccessInviteUpsertResult.REJECTED_VERSION_HASH_CONFLICT
        }
        byCodeHash[record.codeHash] = record
        return AccessInviteUpsertResult.UPDATED
    }

    override suspend fun listDigest(): Map<BinaryData, Pair<Long, BinaryData>> {
        return byCodeHash.mapValues { (_, record) ->
            record.version to accessInviteRecordId(record)
        }
    }

    override suspend fun listAll(): List<AccessInviteStateRecord> = byCodeHash.values.toList()
}
