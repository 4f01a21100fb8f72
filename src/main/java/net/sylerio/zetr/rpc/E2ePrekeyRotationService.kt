/*
 * Keeps a signed end-to-end prekey published for the owner's signing key and trims old private
 * prekeys. A coroutine launched by start calls rotateOnce at once and then after every check
 * interval. rotateOnce reads the newest directory bundle. When that bundle is missing, unusable or
 * close to expiry, it stores a new private key locally, signs the public half and publishes it.
 * pruneLocal then deletes stored keys that are neither among the newest few nor inside the decrypt
 * retention window. The job field is the only mutable state and blocks a second start.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2ePrekeyCrypto
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.trace.ZetrTrace

class E2ePrekeyRotationService(
    private val ownerSigningKey: SigningSecretKey,
    private val routingPrincipalId: PrincipalId? = null,
    private val directory: E2ePrekeyDirectoryGateway,
    private val store: E2eSignedPrekeyStore,
    private val config: E2ePrekeyRotationConfig = E2ePrekeyRotationConfig(),
) {
    private var job: Job? = null
    /**
     * The first 8 hex characters of the owner's principal id tag every trace line.
     */
    private val traceOwner = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes)).toHex().take(8)

    /** Starts the non-blocking background rotation loop in [scope]. */
    fun start(scope: CoroutineScope) {
        // stop clears job, so the service can be started again after stopping.
        check(job == null) { "rotation service already started" }
        trace("start")
        job = scope.launch {
            // runCatching swallows a failing pass, so one error does not end the loop.
            runCatching { rotateOnce() }
            while (isActive) {
                delay(config.checkIntervalMs)
                runCatching { rotateOnce() }
            }
        }
    }

    suspend fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Ensures there is a usable public prekey that is not close to expiry, then prunes no-longer-retained private keys.
     * Returns true when a new bundle was published.
     */
    suspend fun rotateOnce(): Boolean {
        val started = Clock.System.now().toEpochMilliseconds()
        val now = Clock.System.now().toEpochMilliseconds()
        val owner = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes))
        trace("rotate-once start")
        // Expired bundles are included, so an expired latest bundle still shows up here and
        // triggers rotation instead of looking absent.
        val latest = directory.get(owner, includeExpired = true).firstOrNull()
        val mustRotate = latest == null ||
            !latest.isUsableFor(owner) ||
            latest.expiresAtMs?.let { it <= now + config.rotateBeforeExpiryMs } == true
        trace("rotate-once state current=${latest != null} mustRotate=$mustRotate expiresAtMs=${latest?.expiresAtMs}")
        if (mustRotate) {
            val expiresAt = now + config.keyTtlMs
            val prekeyId = BinaryData.random(16)
            val key = DecryptingSecretKey.new()
            trace("rotate-once store-put start prekey=${prekeyId.toHex().take(8)}")
            // The private key is stored before the bundle is published, so it already exists when
            // peers see the new public key.
            store.put(prekeyId, key, createdAtMs = now, expiresAtMs = expiresAt)
            trace("rotate-once store-put ok prekey=${prekeyId.toHex().take(8)}")
            val signed = E2ePrekeyCrypto.signBundle(
                ownerSigningKey = ownerSigningKey,
                routingPrincipalId = routingPrincipalId,
                signedPrekeyId = prekeyId,
                signedPrekeyPublic = BinaryData.of(key.publicKey.keyBytes),
                updatedAtMs = now,
                expiresAtMs = expiresAt,
            )
            trace("rotate-once directory-put start prekey=${prekeyId.toHex().take(8)}")
            val result = directory.put(signed)
            trace("rotate-once directory-put ok accepted=${result.accepted} reason=${result.reason}")
            // A rejected bundle returns before pruning, so no local keys are removed on that pass.
            if (!result.accepted) return false
        }
        pruneLocal(now)
        trace("rotate-once end mustRotate=$mustRotate tookMs=${Clock.System.now().toEpochMilliseconds() - started}")
        return mustRotate
    }

    private suspend fun pruneLocal(now: Long) {
        // Sorting newest first makes take(keepRecentPrekeys) protect the most recently created
        // keys.
        val records = store.listRecords().sortedByDescending { it.createdAtMs }
        val protectedIds = records
            .take(config.keepRecentPrekeys)
            .mapTo(mutableSetOf()) { it.prekeyId }
            .apply {
                addAll(records.filter { it.isWithinDecryptRetention(now, config.privatePrekeyRetentionMs) }.map { it.prekeyId })
            }
        // Only records outside the decrypt retention window are removed, and never the newest
        // keepRecentPrekeys.
        records
            .filter { it.prekeyId !in protectedIds }
            .forEach { store.remove(it.prekeyId) }
    }

    private fun trace(message: String) {
        ZetrTrace.log("e2e-rotation", "owner=$traceOwner $message")
    }
}

private fun E2eLocalPrekeyRecord.isExpired(nowMs: Long): Boolean {
    val cap = expiresAtMs ?: return false
    // An expiry equal to nowMs counts as expired. A null expiry never does.
    return cap <= nowMs
}

/**
 * A null expiry is always retained; otherwise expiry 10_000 with retention 5_000 is kept through
 * now = 15_000.
 */
internal fun E2eLocalPrekeyRecord.isWithinDecryptRetention(nowMs: Long, retentionMs: Long): Boolean {
    val cap = expiresAtMs ?: return true
    // A negative retention is clamped to zero, so the key is kept only up to its own expiry.
    return nowMs <= cap + retentionMs.coerceAtLeast(0L)
}
