/*
 * Serializable frame that wraps a single DeliveredClientBlock value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nDeliverFrame(
    val delivered: DeliveredClientBlock,
)
