package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.E2eSessionSharedKey
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Internal session list for one remote principal.
 *
 * [active] is always present after session creation. [old] keeps retired sessions used for
 * incoming traffic tolerance during key retirement.
 */
@Serializable
data class E2eSessionsByRemoteEntry(
    val remote: PrincipalId,
    val active: E2eSessionSharedKey,
    val old: List<E2eSessionSharedKey> = emptyList(),
)
