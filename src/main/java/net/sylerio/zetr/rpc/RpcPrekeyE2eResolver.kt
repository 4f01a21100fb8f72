/*
 * Keeps a per-peer table of end-to-end shared keys, with one active key and a bounded list of
 * older keys still accepted for inbound messages, and fills it from signed prekeys. Outbound
 * resolution reuses a cached active key while it is younger than the TTL. Otherwise it fetches
 * prekey bundles through the gateway and derives a DH key for each selected bundle with a fresh
 * ephemeral key, then makes the first route's key active. Inbound handshakes derive a key from the
 * locally stored private prekey and install it for the sender. One mutex guards the table, and
 * after each install a snapshot is taken once the lock is released and passed to
 * onSessionKeyUpdated.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.EncryptingPublicKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2eOutboundKeyMaterial
import net.sylerio.zetr.bus.protocol.E2eOutboundRoute
import net.sylerio.zetr.bus.protocol.E2eRoutingResolver
import net.sylerio.zetr.bus.protocol.E2eSessionKeyLifecycleResolver
import net.sylerio.zetr.bus.protocol.E2eSessionSharedKey
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.deriveSessionKeyId
import net.sylerio.zetr.bus.protocol.effectiveRoutingPrincipalId
import net.sylerio.zetr.trace.ZetrTrace

/**
 * A sessionCacheTtlSec of zero or less turns off cache reuse. Without handshakeScope, the
 * prekey-consumed callback runs inline on the inbound path.
 */
class RpcPrekeyE2eResolver(
    @Volatile private var client: E2ePrekeyGateway,
    private val signedPrekeyStore: E2eSignedPrekeyStore,
    private val onLocalPrekeyConsumed: (suspend (BinaryData) -> Unit)? = null,
    private val sessionCacheTtlSec: Long = 0L,
    private val handshakeScope: CoroutineScope? = null,
) : E2eRoutingResolver, E2eSessionKeyLifecycleResolver {

    /**
     * Called whenever the session table changes, with a fresh snapshot of it.
     * The snapshot is taken under the table lock, so it is a consistent copy of the table at that moment.
     */
    var onSessionKeyUpdated: (suspend (E2eSessionsByRemoteSnapshot) -> Unit)? = null

    /**
     * A call that has already read client keeps the old gateway. Later calls use the new one.
     */
    fun setClient(newClient: E2ePrekeyGateway) {
        client = newClient
    }

    /**
     * The Mutex is not reentrant, so upsertActiveLocked may only run while it is held, and
     * exportSessionsByRemote must only be called after it is released.
     */
    private val lock = Mutex()

    /**
     * upsertActiveLocked trims each entry's old list to eight keys. Restored entries keep whatever
     * length the snapshot had.
     */
    private val sessionsByRemote = mutableMapOf<PrincipalId, RemoteSessionState>()

    override suspend fun resolveSharedKey(remote: PrincipalId): BinaryData? =
        lock.withLock { sessionsByRemote[remote]?.active?.sharedKey }

    override suspend fun getActiveSessionKey(remote: PrincipalId): E2eSessionSharedKey? =
        lock.withLock { sessionsByRemote[remote]?.active }

    override suspend fun getInboundSessionKeys(remote: PrincipalId): List<E2eSessionSharedKey> =
        lock.withLock {
            // An unknown remote yields an empty list, not an active key.
            val state = sessionsByRemote[remote] ?: return@withLock emptyList()
            val now = nowSec()
            // drop old keys whose inbound retention window has passed
            val keepOld = state.old.filter { key ->
                key.inboundRetainUntilSec == null || key.inboundRetainUntilSec >= now
            }
            // The table is rewritten only when pruning removed something. With now=100 and
            // retention limits of 90, null and 150, only the keys with null and 150 survive, and a
            // limit equal to now is kept.
            if (keepOld.size != state.old.size) {
                sessionsByRemote[remote] = state.copy(old = keepOld.toMutableList())
            }
            val updated = sessionsByRemote[remote]!!
            // The active key always comes first, followed by the surviving old keys in stored
            // order.
            listOf(updated.active) + keepOld
        }

    override suspend fun installNegotiatedSessionKey(
        remote: PrincipalId,
        sharedKey: BinaryData,
        generatedAtSec: Long,
        retainPreviousUntilSec: Long?,
    ): E2eSessionSharedKey {
        val installed = lock.withLock {
            upsertActiveLocked(
                remote = remote,
                sharedKey = sharedKey,
                generatedAtSec = generatedAtSec,
                retainPreviousUntilSec = retainPreviousUntilSec,
            )
        }
        // The snapshot is taken after the lock is released, so a concurrent install may already be
        // in it.
        onSessionKeyUpdated?.invoke(exportSessionsByRemote())
        return installed
    }

    /**
     * Yields null when no bundle produced a route.
     */
    override suspend fun resolveForOutbound(remote: PrincipalId): E2eOutboundKeyMaterial? =
        resolveRoutesForOwner(owner = remote).firstOrNull()?.keyMaterial

    override suspend fun resolveRoutesForOwner(owner: PrincipalId, maxRoutes: Int): List<E2eOutboundRoute> {
        // a cached session is reused only while caching is enabled and the session is younger than the TTL
        val cached = lock.withLock {
            val entry = sessionsByRemote[owner]
            if (entry != null) {
                val age = nowSec() - entry.active.generatedAtSec
                // With a TTL of 300 and generatedAtSec 1000, now 1200 gives age 200 and the cached
                // key is reused. At now 1300 the age is 300, which is not below the TTL, so
                // bundles are fetched again.
                if (sessionCacheTtlSec > 0 && age < sessionCacheTtlSec) entry else null
            } else null
        }
        if (cached != null) {
            // A cached route carries only the shared key, with no ephemeral public key or prekey
            // id.
            return listOf(
                E2eOutboundRoute(
                    recipientPrincipalId = owner,
                    keyMaterial = E2eOutboundKeyMaterial(
                        sharedKey = cached.active.sharedKey,
                    ),
                ),
            )
        }

        val bundles = client.getPrekeyBundles(owner, true)
        yield()
        // Newest bundles come first, and a maxRoutes of zero or less is treated as one.
        val selected = bundles
            .asSequence()
            .filter { it.isUsableFor(owner, true) }
            .sortedByDescending { it.updatedAtMs }
            .take(maxRoutes.coerceAtLeast(1))
            .toList()
        yield()

        val routes = selected.mapNotNull { bundle ->
            yield()
            // A bundle whose prekey cannot be parsed is skipped rather than failing the whole
            // resolution.
            val remotePrekey = runCatching {
                EncryptingPublicKey(bundle.signedPrekeyPublic.toByteArray().asUByteArray())
            }.getOrNull() ?: return@mapNotNull null
            // Each bundle gets its own ephemeral key pair, so every route has distinct key
            // material.
            val ephemeral = DecryptingSecretKey.new()
            val ephemeralPublic = BinaryData.of(ephemeral.publicKey.keyBytes)
            yield()
            val sharedKey = deriveDhPrekeySharedKey(
                ephemeral,
                remotePrekey,
                ephemeralPublic,
                bundle.signedPrekeyId,
            )
            yield()
            E2eOutboundRoute(
                recipientPrincipalId = bundle.effectiveRoutingPrincipalId(),
                keyMaterial = E2eOutboundKeyMaterial(
                    sharedKey = sharedKey,
                    senderEphemeralPublic = ephemeralPublic,
                    recipientPrekeyId = bundle.signedPrekeyId,
                ),
            )
        }

        // Only the first route's key becomes active, stored under owner rather than under the
        // route's recipient principal. A null retention leaves the demoted key's own limit
        // unchanged.
        if (routes.isNotEmpty()) {
            lock.withLock {
                upsertActiveLocked(
                    remote = owner,
                    sharedKey = routes.first().keyMaterial.sharedKey,
                    generatedAtSec = nowSec(),
                    retainPreviousUntilSec = null,
                )
            }
            onSessionKeyUpdated?.invoke(exportSessionsByRemote())
        }
        // When no bundle is usable, the list is empty and the table is left untouched.
        return routes
    }

    override suspend fun resolveForInboundHandshake(
        sender: PrincipalId,
        senderEphemeralPublic: BinaryData,
        recipientPrekeyId: BinaryData,
        recipientPrekeyClaimId: BinaryData?,
        wrappedSharedKey: BinaryData?,
    ): BinaryData? {
        // The ids in the log are cut to their first eight hex characters.
        ZetrTrace.log(
            "e2e-prekey-resolver",
            "resolve-inbound sender=${sender.value.toHex().take(8)} prekeyId=${recipientPrekeyId.toHex().take(8)} hasWrapped=${(wrappedSharedKey?.size ?: 0) > 0}"
        )
        // A non-empty wrapped key makes this resolver decline the handshake.
        if (wrappedSharedKey != null && wrappedSharedKey.size > 0) {
            return null
        }
        val privatePrekey = signedPrekeyStore.get(recipientPrekeyId)
        yield()
        if (privatePrekey == null) {
            ZetrTrace.log("e2e-prekey-resolver", "resolve-inbound prekeyId=${recipientPrekeyId.toHex().take(8)} NOT-FOUND in local store")
            return null
        }
        // A derivation error returns null and leaves the table unchanged.
        val sharedKey = runCatching {
            yield()
            deriveDhPrekeySharedKey(
                privatePrekey,
                senderEphemeralPublic,
                recipientPrekeyId,
            )
        }.getOrElse {
            return null
        }
        yield()
        // Keys shorter than 32 bytes are rejected before they are installed.
        if (sharedKey.size < 32) return null

        // The key is installed under the sender of the handshake.
        lock.withLock {
            upsertActiveLocked(
                remote = sender,
                sharedKey = sharedKey,
                generatedAtSec = nowSec(),
                retainPreviousUntilSec = null,
            )
        }
        onSessionKeyUpdated?.invoke(exportSessionsByRemote())
        // A local prekey was used: the owner is told (on handshakeScope when given, off the
        // inbound path) so it can replenish its published prekeys.
        onLocalPrekeyConsumed?.let { consumed ->
            handshakeScope?.launch { consumed(recipientPrekeyId) } ?: consumed(recipientPrekeyId)
        }
        return sharedKey
    }

    /**
     * Any exception from the gateway is caught and dropped.
     */
    override suspend fun releaseRouteClaim(owner: PrincipalId, claimId: BinaryData) {
        runCatching { client.releasePrekeyClaim(owner, claimId) }
    }

    /**
     * A snapshot of the per-peer session-key table (active key + retained old keys).
     */
    suspend fun exportSessionsByRemote(): E2eSessionsByRemoteSnapshot = lock.withLock {
        yield()
        // Old keys are copied into new lists, so the snapshot does not share the table's mutable
        // lists.
        E2eSessionsByRemoteSnapshot(
            entries = sessionsByRemote.map { (remote, state) ->
                E2eSessionsByRemoteEntry(
                    remote = remote,
                    active = state.active,
                    old = state.old.toList(),
                )
            },
        )
    }

    /** Restore a previously exported table. Remotes already in the live table keep their entry. */
    suspend fun restoreSessionsByRemote(snapshot: E2eSessionsByRemoteSnapshot) {
        // A live entry wins over the snapshot's entry for the same remote. Restoring does not fire
        // onSessionKeyUpdated.
        lock.withLock {
            for (entry in snapshot.entries) {
                yield()
                val remote = entry.remote
                if (remote !in sessionsByRemote) {
                    sessionsByRemote[remote] =
                        RemoteSessionState(entry.active, entry.old.toMutableList())
                }
            }
        }
    }

    /**
     * The caller must hold lock.
     */
    private fun upsertActiveLocked(
        remote: PrincipalId,
        sharedKey: BinaryData,
        generatedAtSec: Long,
        retainPreviousUntilSec: Long?,
    ): E2eSessionSharedKey {
        val prev = sessionsByRemote[remote]
        val retained = mutableListOf<E2eSessionSharedKey>()
        if (prev != null) {
            retained += prev.old
            // The previous active key is moved to the end of the old list. It takes
            // retainPreviousUntilSec when that is given, and otherwise keeps its own limit, where
            // null means no time limit.
            retained += prev.active.copy(inboundRetainUntilSec = retainPreviousUntilSec ?: prev.active.inboundRetainUntilSec)
        }
        // A new active key has no retention limit until it is itself replaced.
        val next = E2eSessionSharedKey(
            keyId = deriveSessionKeyId(sharedKey),
            sharedKey = sharedKey,
            generatedAtSec = generatedAtSec,
            inboundRetainUntilSec = null,
        )
        // An old key with the same keyId as the new one is dropped, so installing the same key
        // twice leaves no duplicate. takeLast keeps the eight most recently demoted keys: with
        // eight old keys plus one newly demoted, the oldest falls off.
        sessionsByRemote[remote] = RemoteSessionState(
            active = next,
            old = retained.filter { it.keyId != next.keyId }.takeLast(8).toMutableList(),
        )
        return next
    }
}
