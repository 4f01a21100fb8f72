/*
 * Serializable frame body holding exactly one WireError and nothing else.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nErrorFrame(
    val error: WireError
)
