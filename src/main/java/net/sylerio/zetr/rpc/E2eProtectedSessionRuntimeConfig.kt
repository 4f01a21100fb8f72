/*
 * Holds the runtime settings as an immutable data class, so callers can change single fields
 * through named arguments or copy().
 */
package net.sylerio.zetr.rpc

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope

/**
 * Every field has a default, so calling the constructor with no arguments gives a complete
 * configuration.
 */
data class E2eProtectedSessionRuntimeConfig(
    val rotateOnOpen: Boolean = true,
    val failOnInitialRotationError: Boolean = true,
    val startRotationLoop: Boolean = true,
    val rotationConfig: E2ePrekeyRotationConfig = E2ePrekeyRotationConfig(),
    val rotationScope: CoroutineScope? = null,
    val reliableOutboundQueue: E2eReliableQueueConfig = E2eReliableQueueConfig(),
    val initialVaultRestoreTimeout: Duration? = null,
    val sessionCacheTtlSec: Long = 0,
)
