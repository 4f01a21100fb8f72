/*
 * Tells the caller which rotation message to send; the init and commit actions carry the outbound
 * state.
 */
package net.sylerio.zetr.bus.protocol

internal sealed interface RotationSendAction {
    /**
     * No message is due.
     */
    data object None : RotationSendAction
    data class SendInit(val state: OutboundRotationState) : RotationSendAction
    data class SendCommit(val state: OutboundRotationState) : RotationSendAction
}
