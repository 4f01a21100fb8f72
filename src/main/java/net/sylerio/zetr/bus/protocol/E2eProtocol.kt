/*
 * Builds the wire pieces of an in-band E2E key rotation. Control messages are a marker prefix
 * followed by a packed E2eRotationControl. Each handshake step (init, ack, commit, confirm) is
 * reduced to a labelled hash that is signed with the sender's SigningSecretKey and checked against
 * the sender's PrincipalId bytes. A replay key is taken from the step signature, and the candidate
 * key comes from a Diffie–Hellman secret hashed with both principals and the handshake values.
 * Freshness compares whole-second timestamps against a symmetric skew window.
 */
package net.sylerio.zetr.bus.protocol

import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import kotlin.time.Clock
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey

/**
 * Rotation controls are told apart from ordinary payloads only by this UTF-8 prefix, which
 * decodeRotationControl checks before unpacking.
 */
const val E2E_ROTATION_CONTROL_MARKER = "ZE2ER1"
const val E2E_ROTATION_CONTROL_PORT: Short = -2
internal const val E2E_ROTATION_CONTROL_FROM_PORT: Short = -3

/**
 * Wraps this session into a [ProtectedClientSession] using [keyResolver] and [config].
 */
fun ClientSession.openProtectedSession(
    keyResolver: E2eSharedKeyResolver,
    config: E2eProtectionConfig = E2eProtectionConfig(),
): ClientSession = ProtectedClientSession(
    this,
    keyResolver,
    config,
)

/** Returns at most the first [size] bytes. */
internal fun BinaryData.take(size: Int): BinaryData =
    BinaryData.of(toByteArray().copyOfRange(0, minOf(size, this.size)))

/** Computes deterministic wire key id from raw shared E2E key material. */
fun deriveSessionKeyId(sharedKey: BinaryData): BinaryData {
    // Both peers holding the same key compute the same 16-byte id from a labelled hash, so the key
    // itself never goes on the wire.
    return WireCodec.hash(BinaryData.fromUtf8("zetr:e2e:session-key-id:v1") + sharedKey).take(16)
}

fun encodeRotationControl(control: E2eRotationControl): BinaryData {
    return BinaryData.fromUtf8(E2E_ROTATION_CONTROL_MARKER) + WireCodec.pack(E2eRotationControl.serializer(), control)
}

/** Decodes in-band E2E rotation control payload. Returns null for regular payloads. */
fun decodeRotationControl(payload: BinaryData): E2eRotationControl? {
    val marker = BinaryData.fromUtf8(E2E_ROTATION_CONTROL_MARKER)
    // A payload no longer than the marker, including one exactly equal to it, has no body and
    // counts as a regular payload.
    if (payload.size <= marker.size) return null
    val prefix = payload.toByteArray().copyOfRange(0, marker.size)
    if (!prefix.contentEquals(marker.toByteArray())) return null
    // An unpack failure gives null, so a regular payload that happens to start with the marker is
    // passed through instead of throwing.
    return runCatching {
        WireCodec.unpack(
            E2eRotationControl.serializer(),
            BinaryData.of(payload.toByteArray().copyOfRange(marker.size, payload.size))
        )
    }.getOrNull()
}

/**
 * Signer and verifier must build identical bytes: a step-specific label, then the fields in this
 * fixed order, with the timestamp as decimal text, e.g. 42 becomes the bytes "42".
 */
fun rotateInitPayload(unsigned: E2eRotateInitUnsigned): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:init:v1") +
                unsigned.from.value + unsigned.to.value + unsigned.oldKeyId +
                unsigned.initEphemeralPublic + unsigned.nonce +
                BinaryData.fromUtf8(unsigned.timestampSec.toString())
    )

fun rotateAckPayload(unsigned: E2eRotateAckUnsigned): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:ack:v1") +
                unsigned.from.value + unsigned.to.value + unsigned.oldKeyId +
                unsigned.initEphemeralPublic + unsigned.ackEphemeralPublic +
                unsigned.nonce + BinaryData.fromUtf8(unsigned.timestampSec.toString())
    )

fun rotateCommitPayload(unsigned: E2eRotateCommitUnsigned): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:commit:v1") +
                unsigned.from.value + unsigned.to.value + unsigned.oldKeyId +
                unsigned.initEphemeralPublic + unsigned.ackEphemeralPublic +
                unsigned.nonce + unsigned.candidateKeyId +
                BinaryData.fromUtf8(unsigned.timestampSec.toString())
    )

/**
 * Unlike ack and commit, confirm leaves out both ephemeral public keys and binds only the nonce
 * and candidateKeyId.
 */
fun rotateConfirmPayload(unsigned: E2eRotateConfirmUnsigned): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:confirm:v1") +
                unsigned.from.value + unsigned.to.value + unsigned.oldKeyId +
                unsigned.nonce + unsigned.candidateKeyId +
                BinaryData.fromUtf8(unsigned.timestampSec.toString())
    )

fun signRotation(signingKey: SigningSecretKey, payload: BinaryData): BinaryData =
    BinaryData.of(signingKey.sign(payload.toByteArray().asUByteArray()))

/**
 * The sender's principal id bytes serve directly as its verifying public key; a key or signature
 * that makes verification throw is reported as false.
 */
internal fun verifyRotation(from: PrincipalId, payload: BinaryData, signature: BinaryData): Boolean {
    return runCatching {
        VerifyingPublicKey(from.value.toByteArray().asUByteArray()).verify(
            signature.toByteArray().asUByteArray(),
            payload.toByteArray().asUByteArray()
        )
    }.getOrDefault(false)
}

internal fun E2eRotationControl.replayKey(): BinaryData {
    // The first step present supplies the signature, so two controls carrying the same signature
    // map to the same replay key.
    val signature = init?.signature
        ?: ack?.signature
        ?: commit?.signature
        ?: confirm?.signature
        ?: BinaryData.EMPTY
    return WireCodec.hash(BinaryData.fromUtf8("zetr:e2e:rotate:replay:v1") + signature)
}

/**
 * Integer division truncates to whole seconds since the Unix epoch.
 */
internal fun nowSec(): Long = Clock.System.now().toEpochMilliseconds() / 1000

internal fun deriveRotateSharedKey(
    remote: PrincipalId,
    local: PrincipalId,
    oldKeyId: BinaryData,
    initPublic: BinaryData,
    ackPublic: BinaryData,
    nonce: BinaryData,
    localSecret: UByteArray,
    remotePublic: UByteArray,
): BinaryData {
    // Scalar multiplication of the local secret with the remote public key gives the raw shared
    // secret, and both ends reach the same value.
    val shared = ScalarMultiplication.scalarMultiplication(
        localSecret,
        remotePublic
    ).asByteArray()
    // Ordering the two principals makes the hash input the same whichever side computes it;
    // without it the peers would derive different keys.
    val low = if (local <= remote) local else remote
    val high = if (local > remote) local else remote
    return WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:dh:v1") +
                BinaryData.of(shared) +
                low.value + high.value +
                oldKeyId + initPublic + ackPublic + nonce
    ).take(32)
}

/**
 * The window is inclusive: with now 1000 and skew 30, timestamps 970 through 1030 pass and 969
 * fails.
 */
internal fun isFresh(messageSec: Long, nowSec: Long, maxSkewSec: Long): Boolean =
    messageSec in (nowSec - maxSkewSec)..(nowSec + maxSkewSec)
