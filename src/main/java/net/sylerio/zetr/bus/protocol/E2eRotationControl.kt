/*
 * Holds one serializable session-key rotation control message: a schema version (default 1) plus
 * nullable init, ack, commit and confirm slots, each null unless set.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class E2eRotationControl(
    @Unsigned val schemaVersion: Int = 1,
    val init: E2eRotateInit? = null,
    val ack: E2eRotateAck? = null,
    val commit: E2eRotateCommit? = null,
    val confirm: E2eRotateConfirm? = null,
)
