/*
 * Result of pinging one connection profile: the profile, its measured round-trip time in
 * milliseconds and the ping response.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.C2nPingResponse
import net.sylerio.zetr.rpc.ClientConnectionProfile

data class ClientConnectionPingResult(
    val profile: ClientConnectionProfile,
    val roundTripMs: Long,
    val response: C2nPingResponse,
)
