/*
 * Serializable pressure level with three constants, from NORMAL through DEGRADED to CRITICAL.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
enum class PressureState {
    NORMAL,
    DEGRADED,
    CRITICAL,
}
