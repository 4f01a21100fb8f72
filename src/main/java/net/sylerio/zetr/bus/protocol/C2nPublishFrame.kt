/*
 * Serializable frame that carries exactly one presented client block.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nPublishFrame(
    val presented: C2nPresentedClientBlock
)
