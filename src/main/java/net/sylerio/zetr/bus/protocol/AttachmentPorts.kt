/*
 * Holds the bus port used for attachment RPC traffic.
 */
package net.sylerio.zetr.bus.protocol

object AttachmentPorts {
    /**
     * The negative literal wraps on conversion, so the port is 65536 - 22484 = 43052.
     */
    val ATTACHMENT_RPC: Port = (-22484).toUShort()
}
