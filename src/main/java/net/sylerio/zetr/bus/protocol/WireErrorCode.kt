/*
 * Enumerates wire error kinds, each pairing a numeric code with a retryable flag that WireError
 * copies by default.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class WireErrorCode(val code: Int, val retryable: Boolean) {
    INVALID_REQUEST(1000, false),
    UNSUPPORTED_VERSION(1001, false),
    UNAUTHORIZED(1002, false),
    FORBIDDEN(1003, false),
    CHANNEL_NOT_FOUND(1004, false),
    BLOCK_NOT_FOUND(1005, false),
    CURSOR_INVALID(1006, false),
    PAYLOAD_TOO_LARGE(1007, false),
    TTL_INVALID(1008, false),
    /**
     * Only 1009 to 1013, 1017 and 1022 to 1026 are retryable; every other code, including
     * INTERNAL_ERROR, is not.
     */
    QUORUM_UNACHIEVABLE(1009, true),
    BACKPRESSURE(1010, true),
    STORE_UNAVAILABLE(1011, true),
    PEER_UNAVAILABLE(1012, true),
    TIMEOUT(1013, true),
    INTERNAL_ERROR(1014, false),
    STALE_COMMIT(1015, false),
    SIGNATURE_INVALID(1016, false),
    REPLAY_DETECTED(1017, true),
    PRINCIPAL_MISMATCH(1018, false),
    AUTH_PROTOCOL_UNSUPPORTED(1019, false),
    SEQUENCE_CONFLICT(1020, false),
    SEQUENCE_STALE(1021, false),
    CREDIT_EXHAUSTED(1022, true),
    INFLIGHT_LIMIT_EXCEEDED(1023, true),
    PRESENCE_NOT_FOUND(1024, true),
    PRESENCE_EXPIRED(1025, true),
    THROTTLED(1026, true),
    LIMIT_EXCEEDED(1027, false),
    ENTITLEMENT_INVALID(1028, false),
    ENTITLEMENT_EXPIRED(1029, false),
    ENTITLEMENT_REVOKED(1030, false),
}
