/*
 * Serializable reply with an accepted flag and an optional reason that defaults to null.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AliasPutResult(
    val accepted: Boolean,
    val reason: String? = null,
)
