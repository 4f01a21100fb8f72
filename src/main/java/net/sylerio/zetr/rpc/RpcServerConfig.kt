package net.sylerio.zetr.rpc

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Runtime configuration for [RpcServer].
 */
data class RpcServerConfig(
    val remoteSessionIdleTimeout: Duration = 5.toDuration(DurationUnit.MINUTES),
    val remoteSessionCleanupInterval: Duration = 30.toDuration(DurationUnit.SECONDS),
    val callbackMaxWait: Duration = 50.toDuration(DurationUnit.SECONDS),
    val maxInFlightGlobal: Int = 4096,
    val maxInFlightPerRemote: Int = 128,
    val useAuthentication: Boolean = false,
)
