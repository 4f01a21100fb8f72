/*
 * Wraps a delivered block: accessors expose its payload and sender, and commit() runs the supplied
 * suspending action and returns its Boolean.
 */
package net.sylerio.zetr.bus.protocol

class PortIncomingBlock(
    val delivered: DeliveredClientBlock,
    private val commitAction: suspend () -> Boolean,
) {
    suspend fun commit(): Boolean = commitAction()

    val payload: BinaryData get() = delivered.block.payload
    val fromPort get() = delivered.block.fromPort
    val fromId get() = delivered.block.from
}
