/*
 * Publishes signed prekey bundles, checks bundles before use, and derives a shared key from a
 * Curve25519 prekey exchange by hashing the raw result with a context string. Both derivation
 * overloads feed the same ephemeral public key and prekey id into the hash, so sender and
 * recipient reach one key. The vault-backed opener first rotates prekeys, then builds the resolver
 * and restores persisted sessions into it. It then hooks up key persistence, opens the protected
 * session and only then lets the resolver trigger rotation. Last, it wraps the session so that
 * closing it stops any background rotation.
 */
package net.sylerio.zetr.rpc

import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.EncryptingPublicKey
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.E2ePrekeyCrypto
import net.sylerio.zetr.bus.protocol.E2eProtectionConfig
import net.sylerio.zetr.bus.protocol.E2eSessionRotationConfig
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.openProtectedSession
import net.sylerio.zetr.trace.ZetrTrace

/**
 * The secret half is written to the store before the bundle is signed and uploaded, so it can be
 * looked up once peers see the bundle; by default the id is 16 random bytes and creation time is
 * now.
 */
suspend fun E2ePrekeyGateway.publishSignedPrekeyBundle(
    ownerSigningKey: SigningSecretKey,
    signedPrekeyStore: E2eSignedPrekeyStore,
    routingPrincipalId: PrincipalId? = null,
    prekeyId: BinaryData = BinaryData.random(16),
    createdAtMs: Long = Clock.System.now().toEpochMilliseconds(),
    expiresAtMs: Long? = null,
): E2ePrekeyPutResult {
    val prekey = DecryptingSecretKey.new()
    signedPrekeyStore.put(
        prekeyId,
        prekey,
        createdAtMs,
        expiresAtMs,
    )
    val bundle = E2ePrekeyCrypto.signBundle(
        ownerSigningKey,
        routingPrincipalId,
        prekeyId,
        BinaryData.of(prekey.publicKey.keyBytes),
        createdAtMs,
        expiresAtMs,
    )
    return putPrekeyBundle(bundle)
}

/**
 * Checks owner, then signature, then expiry, which the decrypt window skips. With expiresAtMs
 * 1000, a now of 1000 is usable and 1001 is not; a null expiry never lapses.
 */
fun E2ePrekeyBundle.isUsableFor(owner: PrincipalId, allowExpiredForDecryptWindow: Boolean = false): Boolean {
    if (ownerPrincipalId != owner) return false
    if (!E2ePrekeyCrypto.verifyBundle(this)) return false
    if (allowExpiredForDecryptWindow) return true
    val nowMs = Clock.System.now().toEpochMilliseconds()
    val expires = expiresAtMs
    return expires == null || expires >= nowMs
}

/**
 * Sender side: the ephemeral secret is multiplied by the recipient's prekey public key.
 */
internal fun deriveDhPrekeySharedKey(
    senderEphemeral: DecryptingSecretKey,
    recipientPrekeyPublic: EncryptingPublicKey,
    senderEphemeralPublic: BinaryData,
    recipientPrekeyId: BinaryData,
): BinaryData {
    val raw = ScalarMultiplication.scalarMultiplication(
        senderEphemeral.keyBytes,
        recipientPrekeyPublic.keyBytes,
    )
    return kdfPrekeyDh(BinaryData.of(raw), senderEphemeralPublic, recipientPrekeyId)
}

/**
 * Recipient side: the prekey secret is multiplied by the sender's ephemeral public key, giving the
 * same raw value as the sender side.
 */
internal fun deriveDhPrekeySharedKey(
    recipientPrekeySecret: DecryptingSecretKey,
    senderEphemeralPublic: BinaryData,
    recipientPrekeyId: BinaryData,
): BinaryData {
    val raw = ScalarMultiplication.scalarMultiplication(
        recipientPrekeySecret.keyBytes,
        senderEphemeralPublic.toByteArray().asUByteArray(),
    )
    return kdfPrekeyDh(BinaryData.of(raw), senderEphemeralPublic, recipientPrekeyId)
}

// Domain-separated hash of the raw DH output, truncated to a 32-byte key.
private fun kdfPrekeyDh(
    rawShared: BinaryData,
    senderEphemeralPublic: BinaryData,
    recipientPrekeyId: BinaryData,
): BinaryData {
    // Hash input is the context, the raw shared value, the ephemeral public key and the prekey id,
    // joined in that order with no length prefixes.
    val ctx = BinaryData.fromUtf8("zetr:e2e:prekey-dh:v1").toByteArray()
    return WireCodec.hash(
        BinaryData.of(ctx + rawShared.toByteArray() + senderEphemeralPublic.toByteArray() + recipientPrekeyId.toByteArray())
    ).take(32)
}

/**
 * Keeps at most size bytes: a 64-byte hash gives its first 32, while a 20-byte input stays 20
 * bytes.
 */
private fun BinaryData.take(size: Int): BinaryData =
    BinaryData.of(toByteArray().copyOfRange(0, minOf(size, this.size)))

/**
 * Integer division truncates, so 1999 ms gives 1.
 */
internal fun nowSec(): Long = Clock.System.now().toEpochMilliseconds() / 1000L

suspend fun ClientSession.openProtectedSessionWithVaultBackedPrekeys(
    e2eClient: E2eClient,
    vaultClient: VaultClient,
    storeConfig: E2eVaultStoreConfig,
    runtime: E2eProtectedSessionRuntimeConfig = E2eProtectedSessionRuntimeConfig(),
): ClientSession {
    val store = VaultBackedE2eSignedPrekeyStore(
        vaultClient,
        storeConfig,
    )
    val rotationService = E2ePrekeyRotationService(
        storeConfig.ownerSigningKey,
        PrincipalId(clientId.value),
        E2eClientDirectoryGateway(e2eClient),
        store,
        runtime.rotationConfig,
    )
    if (runtime.rotateOnOpen) {
        // A failed rotation on open is swallowed unless failOnInitialRotationError is set.
        val result = runCatching { rotationService.rotateOnce() }
        if (runtime.failOnInitialRotationError) result.getOrThrow()
    }
    // Only a scope created here counts as owned, and only an owned scope is cancelled at close.
    val ownsRotationScope = runtime.startRotationLoop && runtime.rotationScope == null
    val rotationScope = if (runtime.startRotationLoop) {
        runtime.rotationScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    } else {
        null
    }
    // Rotation requests from the resolver are ignored until the protected session is open.
    var localPrekeyCallbacksEnabled = false
    val resolver = RpcPrekeyE2eResolver(
        e2eClient,
        store,
        {
            // The lambda reads the captured flag at call time, so requests made while opening do
            // nothing. Rotation failures are dropped.
            if (localPrekeyCallbacksEnabled) {
                runCatching { rotationService.rotateOnce() }
            }
        },
        runtime.sessionCacheTtlSec,
        rotationScope,
    )
    val keyPersistScope = rotationScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // A failed or timed-out restore is only logged, and opening goes on without restored sessions.
    runCatching {
        val timeout = runtime.initialVaultRestoreTimeout
        val persisted = if (timeout != null) {
            withTimeout(timeout) { store.getRestoredSessionsByRemote() }
        } else {
            store.getRestoredSessionsByRemote()
        }
        resolver.restoreSessionsByRemote(persisted)
    }.onFailure { t ->
        ZetrTrace.log(
            "e2e-protected",
            "initial-vault-restore skipped error=${t.message ?: t::class.simpleName}",
        )
    }
    // Each key update launches an asynchronous save of the snapshot, and save errors are
    // discarded.
    resolver.onSessionKeyUpdated = { snapshot ->
        keyPersistScope.launch {
            runCatching { store.saveSessionsByRemote(snapshot) }
        }
    }
    val protectedSession = openProtectedSession(
        resolver,
        E2eProtectionConfig(
            sessionRotation = E2eSessionRotationConfig(
                false,
                signingKey = storeConfig.ownerSigningKey,
            ),
        ),
    )
    // From here on, resolver requests can rotate prekeys.
    localPrekeyCallbacksEnabled = true
    val clientSession = if (runtime.reliableOutboundQueue.enabled) {
        ReliableE2eClientSession(
            protectedSession,
            store,
            runtime.reliableOutboundQueue,
        )
    } else {
        protectedSession
    }

    // Without a rotation loop, the session is returned with no lifecycle wrapper.
    if (rotationScope == null) return clientSession
    rotationService.start(rotationScope)
    // Closing stops the rotation service and cancels the scope only if this function created it.
    return LifecycleManagedClientSession(clientSession) {
        rotationService.stop()
        if (ownsRotationScope) rotationScope.cancel()
    }
}
