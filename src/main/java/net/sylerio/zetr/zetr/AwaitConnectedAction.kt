/*
 * Holds an HTTP client, a TCP driver and a connection profile. Each call passes these same three
 * values to openAndroidC2nConnection and returns the byte connection it yields.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal class AwaitConnectedAction(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
    private val connectionProfile: ClientConnectionProfile,
) {
    suspend operator fun invoke(): C2nByteConnection =
        openAndroidC2nConnection(httpClient, tcpDriver, connectionProfile)
}
