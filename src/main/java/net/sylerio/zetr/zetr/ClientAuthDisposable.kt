/*
 * A Compose effect result that, on dispose, releases the TCP driver and then closes the HTTP
 * client.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import io.ktor.client.HttpClient

import kotlinx.coroutines.runBlocking

import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver

class ClientAuthDisposable(
    private val scope: DisposableEffectScope,
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
) : DisposableEffectResult {
    override fun dispose() {
        // runBlocking holds the disposing thread until closeTcpDriver returns. Any failure is
        // swallowed, so the HTTP client below is still closed.
        runCatching { runBlocking { closeTcpDriver(tcpDriver) } }
        httpClient.close()
    }
}
