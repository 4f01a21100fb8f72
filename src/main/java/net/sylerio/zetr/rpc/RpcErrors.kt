package net.sylerio.zetr.rpc

/**
 * Canonical RPC error codes.
 */
object RpcErrors {
    /**
     * Returned by the server when it cannot accept a request right now.
     */
    const val SERVER_BUSY = "server-busy"
}
