/*
 * Serializable reply to a diagnostics upload: incident id plus expiry in seconds.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsUploadResult(
    val incidentId: String,
    val expiresAtSec: Long,
)
