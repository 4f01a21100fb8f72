/*
 * Reasons a decision can deny a request: the operation itself, payload size, recipient count,
 * durable delivery or archiving.
 */
package net.sylerio.zetr.bus.core

enum class AuthzDenyReason {
    OPERATION_DENIED,
    PAYLOAD_TOO_LARGE,
    TOO_MANY_RECIPIENTS,
    DURABLE_NOT_ALLOWED,
    ARCHIVE_NOT_ALLOWED,
}
