/*
 * Serializable enum of cipher profiles, holding a single value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class E2eCipherProfile {
    SYMMETRIC_BLAKE2B_V1,
}
