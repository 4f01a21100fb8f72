/*
 * Opens the RPC session by delegating to openAndroidC2nSession, making the same call that
 * openSharedSession makes for the messenger session.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.RestoredClientSession

/**
 * Of the restored session only its signing key is passed on; scope and endpointId go through
 * unchanged.
 */
internal suspend fun openRpcSession(
    client: HttpClient,
    driver: C2nTcpConnectionDriver,
    profile: ClientConnectionProfile,
    session: RestoredClientSession,
    scope: CoroutineScope,
    endpointId: BinaryData,
): C2nClientSession =
    openAndroidC2nSession(client, driver, profile, session.signingKey, scope, endpointId)
