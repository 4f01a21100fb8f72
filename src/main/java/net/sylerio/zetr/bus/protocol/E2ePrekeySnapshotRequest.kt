package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Requests a full snapshot of the prekey directory.
 */
@Serializable
data object E2ePrekeySnapshotRequest
