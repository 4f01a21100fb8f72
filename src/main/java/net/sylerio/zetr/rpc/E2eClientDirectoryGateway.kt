/*
 * Adapts an E2ePrekeyGateway to the directory interface by forwarding put and get directly to the
 * bundle put and list calls.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId

class E2eClientDirectoryGateway(
    private val client: E2ePrekeyGateway,
) : E2ePrekeyDirectoryGateway {
  override suspend fun put(bundle: E2ePrekeyBundle): E2ePrekeyPutResult = client.putPrekeyBundle(bundle)

  override suspend fun get(
      owner: PrincipalId,
      includeExpired: Boolean,
  ): List<E2ePrekeyBundle> = client.getPrekeyBundles(owner, includeExpired)
}
