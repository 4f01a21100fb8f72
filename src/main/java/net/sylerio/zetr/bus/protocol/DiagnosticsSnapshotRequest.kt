package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Empty op body for a diagnostics snapshot request.
 */
@Serializable
data object DiagnosticsSnapshotRequest
