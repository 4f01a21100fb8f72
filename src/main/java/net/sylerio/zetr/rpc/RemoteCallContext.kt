/*
 * Describes the peer of an incoming remote call: a client back to it, its principal ID and ours,
 * the signer IDs, and a way to sign the response.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.PrincipalId

interface RemoteCallContext {
    val remote: RpcClient
    val remotePrincipalId: PrincipalId
    val ourPrincipalId: PrincipalId
    val signedById: Set<PrincipalId>
    fun signResponseWith(vararg keys: SigningSecretKey)
}
