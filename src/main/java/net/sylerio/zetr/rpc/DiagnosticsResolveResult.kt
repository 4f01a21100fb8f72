/*
 * Carries the one success flag in a diagnostics resolve result.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsResolveResult(
    val success: Boolean,
)
