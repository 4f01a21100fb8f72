// Stand-in for the project's node server, which can't be had: its E2E prekey directory (E2eRpc
// on E2ePorts.E2E_RPC), in memory. Bundles must carry their owner's signature; claims are leases
// on a bundle; a consumed prekey leaves the directory and a tombstone behind.
@file:Suppress("DEPRECATION")

package node

import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.E2ePrekeyClaimLease
import net.sylerio.zetr.bus.protocol.E2ePrekeyCrypto
import net.sylerio.zetr.bus.protocol.E2ePrekeyTombstone
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.isExpired
import net.sylerio.zetr.rpc.E2ePrekeyClaimRecord
import net.sylerio.zetr.rpc.E2ePrekeyClaimResult
import net.sylerio.zetr.rpc.E2ePrekeyConsumeResult
import net.sylerio.zetr.rpc.E2ePrekeyGetResult
import net.sylerio.zetr.rpc.E2ePrekeyPutResult
import net.sylerio.zetr.rpc.E2ePrekeyReleaseClaimResult
import net.sylerio.zetr.rpc.E2ePrekeyStatsResult
import net.sylerio.zetr.rpc.E2eRpc
import net.sylerio.zetr.rpc.RpcLocalInterface

class E2ePrekeyService {
    private val bundles = mutableMapOf<PrincipalId, LinkedHashMap<BinaryData, E2ePrekeyBundle>>()
    private val claims = mutableMapOf<BinaryData, E2ePrekeyClaimLease>()
    private val tombstones = mutableListOf<E2ePrekeyTombstone>()
    private var consumeRequests = 0
    private var consumeMisses = 0
    private var claimsIssued = 0
    private var claimReleases = 0
    private var claimMisses = 0

    private fun now() = Clock.System.now().toEpochMilliseconds()

    fun serveOn(li: RpcLocalInterface<String>) {
        li.on(E2eRpc.putPrekeyBundle) { _, req ->
            val bundle = req.bundle
            synchronized(this) {
                val owned = bundles.getOrPut(bundle.ownerPrincipalId) { LinkedHashMap() }
                when {
                    !E2ePrekeyCrypto.verifyBundle(bundle) -> E2ePrekeyPutResult(false, "invalid-signature")
                    tombstones.any { it.ownerPrincipalId == bundle.ownerPrincipalId && it.prekeyId == bundle.signedPrekeyId } ->
                        E2ePrekeyPutResult(false, "consumed")
                    (owned[bundle.signedPrekeyId]?.updatedAtMs ?: Long.MIN_VALUE) > bundle.updatedAtMs ->
                        E2ePrekeyPutResult(false, "stale")
                    else -> E2ePrekeyPutResult(true).also { owned[bundle.signedPrekeyId] = bundle }
                }
            }
        }
        li.on(E2eRpc.getPrekeyBundle) { _, req ->
            E2ePrekeyGetResult(synchronized(this) { usable(req.ownerPrincipalId, req.includeExpired) })
        }
        li.on(E2eRpc.claimPrekey) { _, req ->
            synchronized(this) {
                val now = now()
                claims.values.removeIf { it.expiresAtMs <= now }
                val claimed = claims.values.map { it.prekeyId }.toSet()
                val free = usable(req.ownerPrincipalId, req.includeExpired).filter { it.signedPrekeyId !in claimed }
                if (free.isEmpty()) claimMisses++
                E2ePrekeyClaimResult(free.take(req.maxClaims).map { bundle ->
                    val lease = E2ePrekeyClaimLease(
                        ownerPrincipalId = bundle.ownerPrincipalId, prekeyId = bundle.signedPrekeyId,
                        claimId = BinaryData.random(16), claimedAtMs = now,
                        expiresAtMs = now + (req.claimTtlMs ?: DEFAULT_CLAIM_TTL_MS),
                    )
                    claims[lease.claimId] = lease
                    claimsIssued++
                    E2ePrekeyClaimRecord(bundle, lease.claimId, lease.expiresAtMs)
                })
            }
        }
        li.on(E2eRpc.releasePrekeyClaim) { _, req ->
            synchronized(this) {
                val lease = claims[req.claimId]?.takeIf { it.ownerPrincipalId == req.ownerPrincipalId }
                if (lease != null) { claims.remove(req.claimId); claimReleases++ }
                E2ePrekeyReleaseClaimResult(accepted = true, released = lease != null)
            }
        }
        li.on(E2eRpc.consumePrekey) { _, req ->
            synchronized(this) {
                consumeRequests++
                val lease = req.claimId?.let { claims[it] }
                val owner = lease?.ownerPrincipalId ?: bundles.entries.firstOrNull { req.prekeyId in it.value }?.key
                val removed = owner?.let { bundles[it]?.remove(req.prekeyId) }
                req.claimId?.let { claims.remove(it) }
                if (removed == null) {
                    consumeMisses++
                    E2ePrekeyConsumeResult(accepted = false, removedFromDirectory = false, reason = "not-found")
                } else {
                    val now = now()
                    tombstones += E2ePrekeyTombstone(ownerPrincipalId = owner, prekeyId = req.prekeyId, updatedAtMs = now, consumedAtMs = now)
                    E2ePrekeyConsumeResult(accepted = true, removedFromDirectory = true)
                }
            }
        }
        li.on(E2eRpc.stats) { _, _ -> stats() }
    }

    fun stats(): E2ePrekeyStatsResult = synchronized(this) {
        E2ePrekeyStatsResult(
            ownerCount = bundles.count { it.value.isNotEmpty() },
            deviceBundleCount = bundles.values.sumOf { it.size },
            tombstoneCount = tombstones.size,
            consumedBundleCount = tombstones.size,
            consumeRequestCount = consumeRequests,
            consumeMissCount = consumeMisses,
            activeClaimCount = claims.values.count { it.expiresAtMs > now() },
            claimIssuedCount = claimsIssued,
            claimReleaseCount = claimReleases,
            claimMissCount = claimMisses,
        )
    }

    private fun usable(owner: PrincipalId, includeExpired: Boolean): List<E2ePrekeyBundle> =
        bundles[owner].orEmpty().values.filter { includeExpired || !it.isExpired() }

    companion object {
        const val DEFAULT_CLAIM_TTL_MS = 60_000L
    }
}
