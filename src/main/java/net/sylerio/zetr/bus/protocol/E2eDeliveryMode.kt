/*
 * Enum of the two end-to-end delivery modes; it is not serializable.
 */
package net.sylerio.zetr.bus.protocol

enum class E2eDeliveryMode {
    PREFERRED_WITH_FALLBACK,
    FANOUT_ALL,
}
