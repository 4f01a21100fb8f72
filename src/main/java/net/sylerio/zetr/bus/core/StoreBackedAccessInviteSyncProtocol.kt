/*
 * Forwards access invite sync calls straight to an AccessInviteStore, with records keyed by code
 * hash.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData

class StoreBackedAccessInviteSyncProtocol(
    private val store: AccessInviteStore,
) : AccessInviteSyncProtocol {

    override suspend fun push(records: List<AccessInviteStateRecord>) {
        records.forEach { record ->
            store.upsert(record)
        }
    }

    override suspend fun pull(codeHashes: List<BinaryData>): List<AccessInviteStateRecord> {
        // Hashes with no stored record are dropped, so the returned list can be shorter than the
        // requested one.
        return codeHashes.mapNotNull { hash ->
            store.get(hash)
        }
    }

    override suspend fun digest(): Map<BinaryData, Pair<Long, BinaryData>> {
        return store.listDigest()
    }
}
