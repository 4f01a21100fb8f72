/*
 * Serializable append admission verdict: accepted, or rejected for policy or disk pressure.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
enum class AdmissionResultCode {
    ACCEPTED,
    REJECTED_POLICY,
    REJECTED_DISK_PRESSURE,
}
