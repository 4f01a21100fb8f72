/*
 * Serializable wrapper that carries several SelfStorePutRequest entries in one request.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class SelfStorePutMultiRequest(
    val puts: List<SelfStorePutRequest>
)
