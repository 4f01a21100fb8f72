/*
 * Talks to a remote prekey directory over RPC. Each gateway method wraps its arguments in a
 * request object, sends it through one RpcClient, and returns the decoded reply. That RpcClient is
 * built once from the session, the remote and signer identities, the port, and values copied out
 * of RpcClientConfig. The client keeps no other state, and close hands off to that RpcClient.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.E2ePorts
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.isExpired

/**
 * expectedSignerId defaults to remoteId, so the two identities match unless the caller overrides
 * the signer.
 */
class E2eClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-e2e")),
    expectedSignerId: PrincipalId = remoteId,
    remotePort: UShort = E2ePorts.E2E_RPC,
    config: RpcClientConfig = RpcClientConfig(),
) : E2ePrekeyGateway {
  private val rpc =
      RpcClient(
          clientSession = clientSession,
          remoteId = remoteId,
          expectedSignerId = expectedSignerId,
          remotePort = remotePort,
          maxWait = config.maxWait,
          serverBusyRetryCount = config.serverBusyRetryCount,
          serverBusyRetryDelay = config.serverBusyRetryDelay,
          useAuthentication = config.useAuthentication,
      )

  override suspend fun putPrekeyBundle(
      bundle: E2ePrekeyBundle,
  ): E2ePrekeyPutResult = rpc.exec(E2eRpc.putPrekeyBundle, E2ePrekeyPutRequest(bundle))

  /**
   * Only the bundles list of the reply is returned, and includeExpired is forwarded to the server
   * unchanged.
   */
  override suspend fun getPrekeyBundles(
      ownerPrincipalId: PrincipalId,
      includeExpired: Boolean,
  ): List<E2ePrekeyBundle> =
      rpc
          .exec(
              E2eRpc.getPrekeyBundle,
              E2ePrekeyGetRequest(
                  ownerPrincipalId = ownerPrincipalId,
                  includeExpired = includeExpired,
              ))
          .bundles

  /**
   * Takes up to two round trips. It first asks for non-expired bundles and keeps the first one
   * that isExpired also treats as live, so a bundle that lapsed after the server's check is
   * skipped. If there is none, it asks again with expired bundles included and returns the first
   * of those, or null when that list is empty too.
   */
  suspend fun getPrekeyBundle(
      ownerPrincipalId: PrincipalId,
  ): E2ePrekeyBundle? {
    val active = getPrekeyBundles(ownerPrincipalId, includeExpired = false)
    active.firstOrNull { !it.isExpired() }?.let { return it }
    return getPrekeyBundles(ownerPrincipalId, includeExpired = true).firstOrNull()
  }

  suspend fun getPrekeyStats(): E2ePrekeyStatsResult = rpc.exec(E2eRpc.stats, E2ePrekeyStatsRequest)

  /**
   * maxClaims and claimTtlMs go into the request as given, and a null TTL is sent as null.
   */
  override suspend fun claimPrekeys(
      ownerPrincipalId: PrincipalId,
      includeExpired: Boolean,
      maxClaims: Int,
      claimTtlMs: Long?,
  ): E2ePrekeyClaimResult =
      rpc.exec(
          E2eRpc.claimPrekey,
          E2ePrekeyClaimRequest(
              ownerPrincipalId = ownerPrincipalId,
              includeExpired = includeExpired,
              maxClaims = maxClaims,
              claimTtlMs = claimTtlMs,
              ),
      )

  override suspend fun releasePrekeyClaim(
      ownerPrincipalId: PrincipalId,
      claimId: BinaryData,
  ): E2ePrekeyReleaseClaimResult =
      rpc.exec(
          E2eRpc.releasePrekeyClaim,
          E2ePrekeyReleaseClaimRequest(
              ownerPrincipalId = ownerPrincipalId,
              claimId = claimId,
              ),
      )

  /**
   * claimId may be null, so a prekey can be consumed without naming a claim.
   */
  override suspend fun consumePrekey(
      prekeyId: BinaryData,
      claimId: BinaryData?,
  ): E2ePrekeyConsumeResult =
      rpc.exec(
          E2eRpc.consumePrekey,
          E2ePrekeyConsumeRequest(
              prekeyId = prekeyId,
              claimId = claimId,
          ))

  suspend fun close() = rpc.close()
}
