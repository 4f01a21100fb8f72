/*
 * Serves access invite sync: pushed records go to the injected apply function, while pulls and
 * digests are answered straight from the store.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData

class ValidatingAccessInviteSyncProtocol(
    private val store: AccessInviteStore,
    private val applyRecord: suspend (AccessInviteStateRecord) -> AccessInviteReplicationApplyResult
) : AccessInviteSyncProtocol {

    override suspend fun push(records: List<AccessInviteStateRecord>) {
        // Records are applied in list order, each one awaited before the next starts.
        records.forEach { applyRecord(it) }
    }

    override suspend fun pull(codeHashes: List<BinaryData>): List<AccessInviteStateRecord> =
        codeHashes.mapNotNull { store.get(it) }

    override suspend fun digest(): Map<BinaryData, Pair<Long, BinaryData>> = store.listDigest()
}
