package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason

/** Result of a multi-item self-store write. */
@Serializable
data class SelfStorePutMultiResult(
    /** Whether the write was accepted. */
    val accepted: Boolean,
    /** Failure reason, null when none is given. */
    val reason: SelfStoreMutationFailureReason? = null,
    /** Index of the failing item, -1 when none. */
    val failingIndex: Int = -1,
)
