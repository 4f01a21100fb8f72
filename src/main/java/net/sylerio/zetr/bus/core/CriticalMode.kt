package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/**
 * Action taken by ingest admission under
 * [PressureState.CRITICAL].
 */
@Serializable
enum class CriticalMode {
    /** Reject every new message. */
    REJECT_ALL_NEW,
}
