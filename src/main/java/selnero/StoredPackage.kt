/*
 * Pairs a received package payload with the sending principal and the instant it arrived.
 */
package selnero

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

import kotlinx.serialization.Serializable

import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * When no receivedAt is given, it defaults to the system clock's current instant at construction
 * time.
 */
@OptIn(ExperimentalTime::class)
@Serializable
@Extendable
data class StoredPackage(
    val from: PrincipalId,
    val payload: ZePackage,
    val receivedAt: Instant = Clock.System.now(),
)
