package net.sylerio.zetr.rpc

/**
 * A reply failed the caller's signature requirements (unsigned where a signed one was required, or
 * not signed by the expected principal).
 */
class RpcSecurityException(message: String) : Exception(message)
