/*
 * Serializable ping reply; only acceptC2n lacks a default value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nPingResponse(
    val status: String = "online",
    val acceptC2n: Boolean,
    val version: String = "1.0.0",
)
