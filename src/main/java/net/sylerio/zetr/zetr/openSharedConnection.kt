/*
 * Opens a byte connection through openAndroidC2nConnection, making the same call as
 * openRpcConnection.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile

/**
 * All three arguments are passed straight through, with no setup of its own.
 */
internal suspend fun openSharedConnection(
    client: HttpClient,
    driver: C2nTcpConnectionDriver,
    profile: ClientConnectionProfile,
): C2nByteConnection = openAndroidC2nConnection(client, driver, profile)
