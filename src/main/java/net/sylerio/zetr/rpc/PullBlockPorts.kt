/*
 * Holds one fixed unsigned 16-bit port number for the pull block RPC.
 */
package net.sylerio.zetr.rpc

object PullBlockPorts {
    val PULL_BLOCK_RPC: UShort = 0xA82Du
}
