/*
 * Selects a key-derivation policy for each profile and turns raw logins into a canonical lowercase
 * form. It derives a deterministic 32-byte alias key from the trimmed realm plus the normalized
 * login. It also builds signable payloads for blobs and alias pointers by copying their fields
 * into a signable type and packing it with WireCodec.
 */
package net.sylerio.zetr.bus.protocol

/**
 * The `when` is exhaustive over the enum, so adding a profile value requires a branch here.
 */
fun VaultPolicyConfig.policyFor(profileId: VaultKdfProfileId): VaultKdfPolicy = when (profileId) {
    VaultKdfProfileId.MEDIUM -> kdfProfiles.medium
    VaultKdfProfileId.PARANOID -> kdfProfiles.paranoid
    VaultKdfProfileId.TESTONLY -> kdfProfiles.testOnly
}

fun parseVaultLogin(raw: String): VaultLogin {
    val trimmed = raw.trim()
    require(trimmed.isNotEmpty()) { "login must not be blank" }
    val at = trimmed.indexOf('@')
    // A login with no '@' is taken as a bare local part with no domain.
    if (at < 0) return VaultLogin(localPart = trimmed)
    // Exactly one '@', with text on both sides: "a@b" passes, while "@b", "a@" and "a@b@c" fail.
    require(at == trimmed.lastIndexOf('@') && at > 0 && at < trimmed.lastIndex) {
        "login must have form local_part or local_part@node_domain"
    }
    return VaultLogin(localPart = trimmed.substring(0, at), nodeDomain = trimmed.substring(at + 1))
}

fun normalizeVaultLogin(raw: String): String {
    val login = parseVaultLogin(raw)
    val normalizedLocal = normalizeVaultLocalPart(login.localPart)
    val normalizedDomain = login.nodeDomain?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    return if (normalizedDomain == null) normalizedLocal else "$normalizedLocal@$normalizedDomain"
}

fun normalizeVaultLocalPart(raw: String): String = raw.trim().lowercase()

fun computeVaultAliasKey(login: String, realm: String): BinaryData {
    // Two FNV-1a style 64-bit hashes over the input, mixed into a 32-byte key.
    val input = "zetr:alias:v1|${realm.trim()}|${normalizeVaultLogin(login)}".encodeToByteArray()

    var h1 = 0xcbf29ce484222325UL
    var h2 = 0x9e3779b97f4a7c15UL
    input.forEach { b ->
        val v = (b.toInt() and 0xff).toULong()
        h1 = (h1 xor v) * 0x100000001b3UL
        h2 = (h2 xor (v + 157UL)) * 0x100000001b3UL
    }

    val out = ByteArray(32)
    // Writes the value big-endian, most significant byte first, into eight bytes at the offset.
    fun write(offset: Int, value: ULong) {
        val l = value.toLong()
        out[offset] = (l ushr 56).toByte()
        out[offset + 1] = (l ushr 48).toByte()
        out[offset + 2] = (l ushr 40).toByte()
        out[offset + 3] = (l ushr 32).toByte()
        out[offset + 4] = (l ushr 24).toByte()
        out[offset + 5] = (l ushr 16).toByte()
        out[offset + 6] = (l ushr 8).toByte()
        out[offset + 7] = l.toByte()
    }
    write(0, h1)
    write(8, h2)
    // The last 16 bytes mix both hashes, and the whole key depends only on the input string.
    write(16, h2 * 0x94d049bb133111ebUL xor h1)
    write(24, h1 * 0xff51afd7ed558ccdUL xor h2)
    return BinaryData.of(out)
}

/**
 * Only the listed fields enter the signed bytes, so a new VaultBlob field is covered only if added
 * here.
 */
fun vaultBlobSigningPayload(blob: VaultBlob): BinaryData = WireCodec.pack(
    VaultBlobSignable.serializer(),
    VaultBlobSignable(
        version = blob.version,
        vaultId = blob.vaultId,
        ownerPrincipalId = blob.ownerPrincipalId,
        seq = blob.seq,
        createdAtMs = blob.createdAtMs,
        prevBlobHash = blob.prevBlobHash,
        kdfProfileId = blob.kdfProfileId,
        ciphertext = blob.ciphertext,
        ciphertextHash = blob.ciphertextHash,
    ),
)

/**
 * As with blobs, a new AliasPointer field is signed only if it is copied here.
 */
fun aliasPointerSigningPayload(pointer: AliasPointer): BinaryData = WireCodec.pack(
    AliasPointerSignable.serializer(),
    AliasPointerSignable(
        version = pointer.version,
        aliasNorm = pointer.aliasNorm,
        realm = pointer.realm,
        aliasKey = pointer.aliasKey,
        ownerPrincipalId = pointer.ownerPrincipalId,
        vaultIdHint = pointer.vaultIdHint,
        latestSeqHint = pointer.latestSeqHint,
        pointerEnvelope = pointer.pointerEnvelope,
        pointerHash = pointer.pointerHash,
        accessProofVerifier = pointer.accessProofVerifier,
        updatedAtMs = pointer.updatedAtMs,
    ),
)
