/*
 * Serializable enum of three KDF profile identifiers, with no payload.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class VaultKdfProfileId {
    MEDIUM,
    PARANOID,
    TESTONLY,
}
