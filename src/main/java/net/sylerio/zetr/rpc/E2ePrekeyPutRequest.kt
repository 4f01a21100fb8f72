/*
 * Serializable payload wrapping exactly one prekey bundle, which must be present.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle

@Serializable
data class E2ePrekeyPutRequest(
    val bundle: E2ePrekeyBundle,
)
