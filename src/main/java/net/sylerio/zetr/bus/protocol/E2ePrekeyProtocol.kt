/*
 * Derives signing bytes, expiry status and routing principal for a prekey bundle.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.time.Clock

/**
 * Only these seven bundle fields are packed through WireCodec, so only they make up the payload.
 */
fun e2ePrekeyBundleSigningPayload(bundle: E2ePrekeyBundle): BinaryData =
    WireCodec.pack(
        E2ePrekeyBundleSignable.serializer(),
        E2ePrekeyBundleSignable(
            version = bundle.version,
            ownerPrincipalId = bundle.ownerPrincipalId,
            routingPrincipalId = bundle.routingPrincipalId,
            signedPrekeyId = bundle.signedPrekeyId,
            signedPrekeyPublic = bundle.signedPrekeyPublic,
            updatedAtMs = bundle.updatedAtMs,
            expiresAtMs = bundle.expiresAtMs,
        )
    )

/**
 * A null expiry never expires; expiresAtMs equal to nowMs (e.g. both 1000) already counts as
 * expired.
 */
fun E2ePrekeyBundle.isExpired(nowMs: Long = Clock.System.now().toEpochMilliseconds()): Boolean =
    expiresAtMs?.let { it <= nowMs } ?: false

fun E2ePrekeyBundle.effectiveRoutingPrincipalId(): PrincipalId =
    routingPrincipalId ?: ownerPrincipalId
