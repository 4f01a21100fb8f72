/*
 * Opens a client session by passing the stored HTTP client and TCP driver, together with the
 * caller's profile and signing key, to openAndroidC2nSession.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal class OpenSessionAction(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
) {
    suspend operator fun invoke(
        profile: ClientConnectionProfile,
        key: SigningSecretKey,
    ): ClientSession {
        // Each call creates its own scope on the Default dispatcher and hands it to
        // openAndroidC2nSession. Its SupervisorJob keeps one failed child from cancelling the
        // scope's other children.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        return openAndroidC2nSession(
            httpClient,
            tcpDriver,
            profile,
            key,
            scope,
        )
    }
}
