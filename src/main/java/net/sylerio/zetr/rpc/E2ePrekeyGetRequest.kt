/*
 * Serializable request for an owner's prekey bundles; includeExpired defaults to false, as in
 * getPrekeyBundles.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class E2ePrekeyGetRequest(
    val ownerPrincipalId: PrincipalId,
    val includeExpired: Boolean = false,
)
