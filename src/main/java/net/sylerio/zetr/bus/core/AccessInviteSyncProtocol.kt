/*
 * Suspending sync contract: digest has the same map shape as listDigest, push sends records, and
 * pull fetches them by code hash.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData

interface AccessInviteSyncProtocol {
    suspend fun digest(): Map<BinaryData, Pair<Long, BinaryData>>
    suspend fun push(records: List<AccessInviteStateRecord>)
    suspend fun pull(codeHashes: List<BinaryData>): List<AccessInviteStateRecord>
}
