package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * A single uploaded diagnostics report.
 *
 * [log] is optional and defaults to an empty string.
 */
@Serializable
data class DiagnosticsIncidentRecord(
    val incidentId: String,
    val principalHex: String,
    val uploadedAtSec: Long,
    val platform: String,
    val appVersion: String,
    val sizeBytes: Long,
    val notes: String? = null,
    val resolved: Boolean = false,
    val loginName: String? = null,
    val log: String = "",
)
