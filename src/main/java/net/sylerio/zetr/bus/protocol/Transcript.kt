/*
 * Serializable record that pairs a ClientInit with a ServerInit message.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class Transcript(
    val initA: ClientInit,
    val initB: ServerInit,
)
