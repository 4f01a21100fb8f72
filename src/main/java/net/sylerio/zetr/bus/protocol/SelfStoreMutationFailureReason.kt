/*
 * Lists the reasons a self-store mutation can be rejected, serializable through
 * kotlinx.serialization.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class SelfStoreMutationFailureReason {
    INVALID_REQUEST,
    INVALID_SIGNATURE,
    OWNER_MISMATCH,
    SLOT_MISMATCH,
    BLOB_HEAD_MISMATCH,
    STALE_HEAD,
    SEQ_CONFLICT,
    QUOTA_EXCEEDED,
    FORBIDDEN,
    NOT_FOUND,
}
