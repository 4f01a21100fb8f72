package net.sylerio.zetr.rpc

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import net.sylerio.crypto2.SigningSecretKey

/**
 * Configuration for [RpcClient].
 *
 * @param maxWait maximum wait time. Defaults to 50 s.
 * @param serverBusyRetryCount how many times to retry a call that the
 *   server rejected with "server-busy" (see [net.sylerio.zetr.rpc.RpcErrors.SERVER_BUSY]).
 *   Defaults to 3.
 * @param serverBusyRetryDelay wait between retries after a "server-busy" response.
 *   Defaults to 750 ms.
 */
data class RpcClientConfig(
    val maxWait: Duration = 50.seconds,
    val serverBusyRetryCount: Int = 3,
    val serverBusyRetryDelay: Duration = 750.milliseconds,
    val useAuthentication: Boolean = false,
    val signingKey: SigningSecretKey? = null,
)
