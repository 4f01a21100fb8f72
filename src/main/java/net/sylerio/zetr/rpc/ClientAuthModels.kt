/*
 * Converts a client identity between a signing key, a packed vault snapshot and a locally sealed
 * session record. Snapshots are always written with WireCodec. Reading one tries three layouts in
 * turn: the current WireCodec layout, then a plain bipack layout, then a layout with hex-string
 * fields, and returns the first payload that decodes. Sessions are sealed with a
 * LocalSecretProtection by storeClientSession, and open unseals them only with a protection
 * carrying the same id.
 */
package net.sylerio.zetr.rpc

import net.sylerio.bintools.DataSource
import net.sylerio.bintools.Smartint
import net.sylerio.bintools.toDataSource
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Copies the secret key's raw bytes into the payload, so signingKey and principalId can later
 * rebuild both halves of the key pair from it.
 */
fun buildClientIdentityVaultPayload(
    signingKey: SigningSecretKey,
    vaultId: BinaryData,
    login: String? = null,
    realm: String? = null,
    createdAtMs: Long,
    lastOpenedAtMs: Long? = null,
): ClientIdentityVaultPayload =
    ClientIdentityVaultPayload(
        signingSecretKey = BinaryData.of(signingKey.keyBytes),
        vaultId = vaultId,
        login = login,
        realm = realm,
        createdAtMs = createdAtMs,
        lastOpenedAtMs = lastOpenedAtMs,
    )

fun ClientIdentityVaultPayload.toVaultSnapshot(): VaultSnapshot =
    VaultSnapshot(WireCodec.pack(ClientIdentityVaultPayload.serializer(), this))

/**
 * Returns null only after all three decoders have failed, and each step writes a trace line so a
 * failed restore can be followed in the log.
 */
fun VaultSnapshot.decodeClientIdentityVaultPayload(): ClientIdentityVaultPayload? {
    ZetrTrace.log("vault-decode", "decoding payloadLen=${payload.size}")
    // map is inline, so the return inside it leaves the whole function. A payload whose key is not
    // SIGNING_SECRET_KEY_BYTES long makes the lambda yield Unit, and control falls through to the
    // older layouts.
    val decoded = runCatching {
        WireCodec.unpack(ClientIdentityVaultPayload.serializer(), payload)
    }.map { current ->
        if (current.signingSecretKey.size == SIGNING_SECRET_KEY_BYTES) {
            return current
        }
        ZetrTrace.log("vault-decode", "bipack decode gave wrong signing key size (${current.signingSecretKey.size}), trying hex-string legacy")
    }.onFailure { exception ->
        ZetrTrace.log("vault-decode", "bipack decode failed (${exception.message}), trying hex-string legacy")
    }

    // This layout is tried before the hex one because it rejects keys of the wrong size, while the
    // hex decoder accepts any key length.
    decodePreExtendableBipackVaultPayload(payload)?.let { return it }

    decodeHexStringLegacyVaultPayload(payload)?.let { return it }

    ZetrTrace.log("vault-decode", "FAILED: all decoders failed")
    // Only the failure from the current-layout decode is dumped, capped at 20 stack lines. If that
    // decode succeeded but had the wrong key size, only the summary line is logged.
    decoded.onFailure { exception ->
        exception.stackTraceToString().lines().take(20).forEach { line ->
            ZetrTrace.log("vault-decode", "  $line")
        }
    }
    return null
}

// Legacy layout: both binary fields are stored as length-prefixed hex strings.
private fun decodeHexStringLegacyVaultPayload(payload: BinaryData): ClientIdentityVaultPayload? {
    val decoded = runCatching {
        val source = payload.toByteArray().toDataSource()
        // A version that does not fit in an Int wraps to a negative number through toInt rather
        // than failing.
        val version = Smartint.decodeUnsigned(source).toUInt().toInt()
        val signingSecretKey = readHexBytes(source)
        val vaultId = readHexBytes(source)
        val login = readLegacyNullableString(source)
        val realm = readLegacyNullableString(source)
        val createdAtMs = Smartint.decodeSigned(source)
        val lastOpenedAtMs = readLegacyNullableLong(source)
        // version is passed by position as the constructor's first argument, and the remaining
        // fields by name.
        ClientIdentityVaultPayload(
            version,
            signingSecretKey = signingSecretKey,
            vaultId = vaultId,
            login = login,
            realm = realm,
            createdAtMs = createdAtMs,
            lastOpenedAtMs = lastOpenedAtMs,
        )
    }.onFailure {
        ZetrTrace.log("vault-decode", "hex-string legacy decode FAILED: $it")
    }.onSuccess {
        ZetrTrace.log("vault-decode", "hex-string legacy decode succeeded")
    }
    // Any exception thrown while reading, such as running out of data or invalid hex, gives null
    // instead of propagating.
    return decoded.getOrNull()
}

/**
 * The length prefix counts hex characters rather than bytes. For example, a 64-byte key is stored
 * as 128 characters.
 */
private fun readHexBytes(source: DataSource): BinaryData =
    BinaryData.fromHex(source.readBytes(Smartint.decodeUnsigned(source).toUInt().toInt()).decodeToString())

private fun readLegacyString(source: DataSource): String =
    source.readBytes(Smartint.decodeUnsigned(source).toUInt().toInt()).decodeToString()

/**
 * One flag byte comes first: 0 means null, and any other value means a length-prefixed string
 * follows.
 */
private fun readLegacyNullableString(source: DataSource): String? =
    if (source.readByte() == 0.toByte()) null else readLegacyString(source)

// A missing trailing field is treated as null.
private fun readLegacyNullableLong(source: DataSource): Long? =
    try {
        // Only this last field may be cut off by the end of the data. A field missing earlier
        // throws and fails the whole decoder.
        if (source.readByte() == 0.toByte()) null else Smartint.decodeSigned(source)
    } catch (e: DataSource.EndOfData) {
        null
    }

// Plain bipack layout used before the payload became extendable.
private fun decodePreExtendableBipackVaultPayload(payload: BinaryData): ClientIdentityVaultPayload? {
    val decoded = runCatching {
        val source = payload.toByteArray().toDataSource()
        val version = Smartint.decodeUnsigned(source).toUInt().toInt()
        val signingSecretKey = readRawBytes(source)
        val vaultId = readRawBytes(source)
        val login = readPreNullableString(source)
        val realm = readPreNullableString(source)
        val createdAtMs = Smartint.decodeSigned(source)
        val lastOpenedAtMs = readPreNullableLong(source)
        // A wrong key length makes the decoder yield null instead of a payload, so the caller
        // moves on to the hex decoder.
        if (signingSecretKey.size != SIGNING_SECRET_KEY_BYTES) {
            null
        } else {
            ClientIdentityVaultPayload(
                version,
                signingSecretKey = signingSecretKey,
                vaultId = vaultId,
                login = login,
                realm = realm,
                createdAtMs = createdAtMs,
                lastOpenedAtMs = lastOpenedAtMs,
            )
        }
    }.onFailure {
        ZetrTrace.log("vault-decode", "pre-extendable bipack decode FAILED: $it")
    }.onSuccess {
        // A null result also counts as success for runCatching, so it is not logged as a success
        // here.
        if (it != null) ZetrTrace.log("vault-decode", "pre-extendable bipack decode succeeded")
    }
    return decoded.getOrNull()
}

private fun readRawBytes(source: DataSource): BinaryData =
    BinaryData.of(source.readBytes(Smartint.decodeUnsigned(source).toUInt().toInt()))

private fun readPreString(source: DataSource): String =
    source.readBytes(Smartint.decodeUnsigned(source).toUInt().toInt()).decodeToString()

private fun readPreNullableString(source: DataSource): String? =
    if (source.readByte() == 0.toByte()) null else readPreString(source)

// A missing trailing field is treated as null.
private fun readPreNullableLong(source: DataSource): Long? =
    try {
        if (source.readByte() == 0.toByte()) null else Smartint.decodeSigned(source)
    } catch (e: DataSource.EndOfData) {
        null
    }

/**
 * A new SigningSecretKey is built from the stored bytes on every call, and principalId calls this
 * to get the verifying key.
 */
fun ClientIdentityVaultPayload.signingKey(): SigningSecretKey =
    SigningSecretKey(signingSecretKey.toByteArray().asUByteArray())

fun ClientIdentityVaultPayload.principalId(): PrincipalId =
    PrincipalId(BinaryData.of(signingKey().verifyingKey.keyBytes))

suspend fun StoredClientSession.open(
    protection: LocalSecretProtection,
): RestoredClientSession? {
    // A protection with a different id is rejected before anything is unsealed. A signing key that
    // fails to unseal gives null, but a passphrase that fails to unseal leaves vaultPassphrase
    // null while the session is still returned.
    if (protection.id != protectionId) return null
    val signingKeyBytes = protection.open(sealedSigningSecretKey) ?: return null
    val vaultPassphrase = sealedVaultPassphrase?.let { protection.open(it) }?.toByteArray()?.decodeToString()
    return RestoredClientSession(
        principalId = principalId,
        signingKey = SigningSecretKey(signingKeyBytes.toByteArray().asUByteArray()),
        login = login,
        realm = realm,
        vaultId = vaultId,
        connectionProfile = connectionProfile,
        vaultPassphrase = vaultPassphrase,
        createdAtMs = createdAtMs,
        updatedAtMs = updatedAtMs,
    )
}

/**
 * principalId is derived from the verifying key and kept unsealed next to the sealed secrets. Both
 * timestamps are supplied by the caller.
 */
suspend fun storeClientSession(
    signingKey: SigningSecretKey,
    protection: LocalSecretProtection,
    login: String? = null,
    realm: String? = null,
    vaultId: BinaryData? = null,
    connectionProfile: ClientConnectionProfile? = null,
    vaultPassphrase: String? = null,
    createdAtMs: Long,
    updatedAtMs: Long,
): StoredClientSession =
    StoredClientSession(
        principalId = PrincipalId(BinaryData.of(signingKey.verifyingKey.keyBytes)),
        login = login,
        realm = realm,
        vaultId = vaultId,
        connectionProfile = connectionProfile,
        protectionId = protection.id,
        sealedSigningSecretKey = protection.seal(BinaryData.of(signingKey.keyBytes)),
        sealedVaultPassphrase = vaultPassphrase?.let { protection.seal(BinaryData.fromUtf8(it)) },
        createdAtMs = createdAtMs,
        updatedAtMs = updatedAtMs,
    )

/**
 * Both the current-layout and the plain bipack decoders require a key of this size.
 */
private const val SIGNING_SECRET_KEY_BYTES: Int = 64
