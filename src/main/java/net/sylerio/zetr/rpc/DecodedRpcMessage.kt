/*
 * Holds a decoded RPC body with its wire type and signing principals.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId

data class DecodedRpcMessage<T>(
    val body: T,
    val wireType: RpcWireType,
    val signedById: Set<PrincipalId>,
)
