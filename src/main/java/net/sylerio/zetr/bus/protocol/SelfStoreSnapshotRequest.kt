package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Requests export of the service's stored state.
 */
@Serializable
data object SelfStoreSnapshotRequest
