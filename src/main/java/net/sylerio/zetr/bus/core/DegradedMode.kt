package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/**
 * Action taken by ingest admission under [PressureState.DEGRADED].
 */
@Serializable
enum class DegradedMode {
    /** Reject new ephemeral messages first. */
    REJECT_EPHEMERAL_FIRST,

    /** Keep admitting all valid new messages despite elevated pressure. */
    ACCEPT_ALL,
}
