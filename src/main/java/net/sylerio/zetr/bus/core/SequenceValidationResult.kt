/*
 * Sequence validation outcomes: accepted as new or duplicate, or rejected as conflicting or stale.
 */
package net.sylerio.zetr.bus.core

enum class SequenceValidationResult {
    ACCEPTED_NEW,
    ACCEPTED_DUPLICATE,
    REJECTED_CONFLICT,
    REJECTED_STALE,
}
