/*
 * A callable holder of an HTTP client that pings the node for a given profile through
 * pingAndroidC2nNode.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import net.sylerio.zetr.bus.protocol.C2nPingResponse
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal class PingProfileAction(
    private val httpClient: HttpClient,
) {
    suspend operator fun invoke(profile: ClientConnectionProfile): C2nPingResponse =
        pingAndroidC2nNode(httpClient, profile)
}
