/*
 * Contract for waiting until a connection profile is connected and for choosing which profiles to
 * try.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientConnectionProfile

interface ClientConnectionProbe {
    suspend fun awaitConnected(connectionProfile: ClientConnectionProfile)
    /**
     * The default keeps list order and returns the first limit entries, so a negative limit is
     * treated as zero and gives an empty list.
     */
    suspend fun selectAvailableProfiles(
        connectionProfiles: List<ClientConnectionProfile>,
        limit: Int = 2,
    ): List<ClientConnectionProfile> = connectionProfiles.take(limit.coerceAtLeast(0))
}
