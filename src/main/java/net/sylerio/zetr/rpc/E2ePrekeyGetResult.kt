/*
 * Serializable payload wrapping a list of prekey bundles, which may be empty.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle

@Serializable
data class E2ePrekeyGetResult(
    val bundles: List<E2ePrekeyBundle>,
)
