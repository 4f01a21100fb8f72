/*
 * Names two waiting states: awaiting an acknowledgement, or awaiting a confirmation.
 */
package net.sylerio.zetr.bus.protocol

internal enum class RotationPhase {
    WAITING_FOR_ACK,
    WAITING_FOR_CONFIRM,
}
