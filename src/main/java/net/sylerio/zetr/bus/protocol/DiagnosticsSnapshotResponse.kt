/*
 * Serializable response wrapping a list of diagnostics incident records.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsSnapshotResponse(
    val incidents: List<DiagnosticsIncidentRecord>,
)
