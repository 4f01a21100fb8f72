/*
 * Holds the decoded prekey directory contents; claims and claim states default to empty lists.
 */
package net.sylerio.zetr.bus.protocol

data class E2ePrekeyDirectorySnapshot(
    val bundles: List<E2ePrekeyBundle>,
    val tombstones: List<E2ePrekeyTombstone>,
    val claims: List<E2ePrekeyClaimLease> = emptyList(),
    val claimStates: List<E2ePrekeyClaimStateRecord> = emptyList(),
)
