/*
 * Wraps a single RPC client to the vault node and adds passphrase-based backup and restore of a
 * VaultSnapshot on top of the raw calls. Backup packs and encrypts the snapshot under a KDF
 * profile's policy. It then stores an owner-signed VaultBlob, and after that an owner-signed
 * AliasPointer keyed by the normalized login and realm. Restore derives the same alias key and
 * access proof, fetches the blob, and then unpacks, decrypts and unpacks again, returning null at
 * the first step that fails. Every call shares the one RpcClient, which close() shuts down.
 */
package net.sylerio.zetr.rpc

import kotlin.collections.asUByteArray
import kotlin.time.Clock
import kotlinx.coroutines.yield
import kotlinx.serialization.Serializable
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.AliasGetEnvelope
import net.sylerio.zetr.bus.protocol.AliasGetRequest
import net.sylerio.zetr.bus.protocol.AliasPointer
import net.sylerio.zetr.bus.protocol.AliasPutRequest
import net.sylerio.zetr.bus.protocol.AliasPutResult
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.VaultBlob
import net.sylerio.zetr.bus.protocol.VaultGetEnvelope
import net.sylerio.zetr.bus.protocol.VaultGetRequest
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultPorts
import net.sylerio.zetr.bus.protocol.VaultPutRequest
import net.sylerio.zetr.bus.protocol.VaultPutResult
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.aliasPointerSigningPayload
import net.sylerio.zetr.bus.protocol.computeVaultAliasKey
import net.sylerio.zetr.bus.protocol.normalizeVaultLogin
import net.sylerio.zetr.bus.protocol.policyFor
import net.sylerio.zetr.bus.protocol.vaultBlobSigningPayload
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Vault operations client over node RPC.
 */
class VaultClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-vault")),
    expectedSignerId: PrincipalId = remoteId,
    remotePort: UShort = VaultPorts.VAULT_RPC,
    config: RpcClientConfig = RpcClientConfig(),
) {
    /**
     * The single channel that every method below goes through, built from the config's wait,
     * busy-retry and authentication settings; once close() runs, it should not be used again.
     */
    private val rpc = RpcClient(
        clientSession,
        remoteId,
        expectedSignerId,
        remotePort,
        config.maxWait,
        config.serverBusyRetryCount,
        config.serverBusyRetryDelay,
        config.useAuthentication,
    )


    /**
     * Each of these thin wrappers pairs a VaultRpc descriptor with the request and returns
     * whatever typed result rpc.exec produces.
     */
    suspend fun putVaultBlob(request: VaultPutRequest): VaultPutResult =
        rpc.exec(VaultRpc.putVaultBlob, request)

    suspend fun getVaultBlobByAlias(request: VaultGetRequest): VaultGetEnvelope =
        rpc.exec(VaultRpc.getVaultBlobByAlias, request)

    suspend fun putAliasPointer(request: AliasPutRequest): AliasPutResult =
        rpc.exec(VaultRpc.putAliasPointer, request)

    suspend fun getAliasPointer(request: AliasGetRequest): AliasGetEnvelope =
        rpc.exec(VaultRpc.getAliasPointer, request)

    suspend fun checkAliasAvailability(request: AliasAvailabilityCheckRequest): AliasAvailabilityCheckResult =
        rpc.exec(VaultRpc.checkAliasAvailability, request)

    /**
     * The request is a singleton object. The result carries both the policy and the
     * allowedProfiles set that backup and restore rely on.
     */
    suspend fun getPolicy(): VaultPolicyGetResult =
        rpc.exec(VaultRpc.getPolicy, VaultPolicyGetRequest)

    /**
     * Fetch policy, select a backup profile automatically (see [selectBackupProfile]) and run the
     * regular [backupSnapshot] flow.
     */
    suspend fun backupSnapshotAuto(
        login: String,
        realm: String,
        passphrase: String,
        snapshot: VaultSnapshot,
        vaultId: BinaryData,
        ownerSigningKey: SigningSecretKey,
        preferredProfile: VaultKdfProfileId? = null,
        seq: Long = 1L,
    ): BackupSnapshotResult {
        // Policy is fetched on every call, so the chosen profile follows the node's current
        // allowed set.
        val policyResp = getPolicy()
        // Throws when no known profile is allowed, so nothing is stored in that case.
        val profile = selectBackupProfile(policyResp.allowedProfiles, preferredProfile)
        val putResults =
            backupSnapshot(
                login, realm, passphrase, snapshot, profile, policyResp.policy,
                vaultId, ownerSigningKey, seq,
            )
        return BackupSnapshotResult(
            putVault = putResults.first,
            putAlias = putResults.second,
            usedProfile = profile,
        )
    }

    @Deprecated(
        "Use backupSnapshotAuto() to fetch policy and select profile automatically",
        replaceWith = ReplaceWith("backupSnapshotAuto(login, realm, passphrase, snapshot, vaultId, ownerSigningKey, preferredProfile = profile, seq = seq)")
    )
    suspend fun backupSnapshot(
        login: String,
        realm: String,
        passphrase: String,
        snapshot: VaultSnapshot,
        profile: VaultKdfProfileId,
        policy: VaultPolicyConfig,
        vaultId: BinaryData,
        ownerSigningKey: SigningSecretKey,
        seq: Long = 1L,
    ): Pair<VaultPutResult, AliasPutResult> {
        // The profile chosen here is also written into the blob's kdfProfileId, which lets restore
        // look up the same KDF settings.
        val selectedPolicy = policy.policyFor(profile)
        // Restore normalizes the login the same way, so the alias key and aliasNorm match on both
        // sides.
        val normalizedLogin = normalizeVaultLogin(login)
        // Each yield lets other coroutines run between CPU-heavy steps, and throws if the caller
        // has been cancelled.
        yield()
        val plainPayload = WireCodec.pack(VaultSnapshot.serializer(), snapshot)
        yield()
        // Only the first component of the encryption result is kept.
        val (encrypted) = VaultCrypto.encryptPayload(plainPayload, passphrase, selectedPolicy)
        yield()
        val ciphertext = WireCodec.pack(VaultEncryptedPayload.serializer(), encrypted)
        yield()
        // The owner principal id is the raw verifying-key bytes of the signing key.
        val ownerId = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes))
        // The blob is built with an empty signature because the signing payload is computed from
        // this unsigned form. The hash covers the packed ciphertext bytes.
        val unsignedBlob =
            VaultBlob(
                vaultId = vaultId,
                ownerPrincipalId = ownerId,
                seq = seq,
                createdAtMs = Clock.System.now().toEpochMilliseconds(),
                kdfProfileId = profile,
                ciphertextHash = WireCodec.hash(ciphertext),
                ciphertext = ciphertext,
                ownerSignature = BinaryData.EMPTY,
            )
        yield()
        // The signature covers vaultBlobSigningPayload of the unsigned blob and is then set
        // through copy.
        val signedBlob = unsignedBlob.copy(
            ownerSignature = sign(ownerSigningKey, vaultBlobSigningPayload(unsignedBlob))
        )

        yield()

        // The blob is stored before the pointer. If this call throws, no pointer is written, but
        // if the pointer put later fails, the new blob stays stored without a matching pointer.
        val putVaultResult = putVaultBlob(VaultPutRequest(signedBlob))

        val aliasKey = computeVaultAliasKey(normalizedLogin, realm)
        // The pointer records vaultId and seq as hints. The pointerHash is taken over the "ptr"
        // bytes followed by vaultId, and the verifier uses the same passphrase-and-aliasKey
        // derivation that restore sends as accessProof.
        val unsignedAliasPtr =
            AliasPointer(
                aliasNorm = normalizedLogin,
                realm = realm,
                aliasKey = aliasKey,
                vaultIdHint = vaultId,
                ownerPrincipalId = ownerId,
                latestSeqHint = seq,
                pointerEnvelope = BinaryData.EMPTY,
                pointerHash = WireCodec.hash((BinaryData.fromUtf8("ptr") + vaultId)),
                accessProofVerifier = VaultCrypto.accessProofFromPassphrase(passphrase, aliasKey),
                updatedAtMs = Clock.System.now().toEpochMilliseconds(),
                ownerSignature = BinaryData.EMPTY
            )

        // Signed the same way as the blob, over the payload of the pointer with its signature
        // still empty.
        val signedAliasPtr = unsignedAliasPtr.copy(
            ownerSignature = sign(ownerSigningKey, aliasPointerSigningPayload(unsignedAliasPtr))
        )
        yield()

        val putAliasResult = putAliasPointer(
            AliasPutRequest(signedAliasPtr)
        )

        // Both node results are returned unchecked, and the caller must inspect them.
        return putVaultResult to putAliasResult
    }

    /**
     * Serializable result that also reports which profile the backup actually used.
     */
    @Serializable
    data class BackupSnapshotResult(
        val putVault: VaultPutResult,
        val putAlias: AliasPutResult,
        val usedProfile: VaultKdfProfileId,
    )

    @Deprecated(
        "Use restoreSnapshotByAlias(login, realm, passphrase) to fetch policy automatically",
        replaceWith = ReplaceWith("restoreSnapshotByAlias(login, realm, passphrase)"),
    )
    /**
     * Returns null on a missing or malformed blob, a failed decryption or a bad snapshot;
     * exceptions from the RPC call itself still propagate.
     */
    suspend fun restoreSnapshotByAlias(
        login: String,
        realm: String,
        passphrase: String,
        policy: VaultPolicyConfig,
    ): VaultSnapshot? {
        val normalizedLogin = normalizeVaultLogin(login)
        val aliasKey = computeVaultAliasKey(normalizedLogin, realm)
        val proof = VaultCrypto.accessProofFromPassphrase(passphrase, aliasKey)
        ZetrTrace.log("vault-restore", "restoreByAlias login=$normalizedLogin realm=$realm aliasKeyLen=${aliasKey.size}")
        /**
         * Each request carries a fresh random 12-byte nonce.
         */
        val env = getVaultBlobByAlias(
            VaultGetRequest(
                login = normalizedLogin,
                realm = realm,
                accessProof = proof,
                requestNonce = BinaryData.random(12),
            )
        )
        ZetrTrace.log("vault-restore", "getVaultBlobByAlias blobPackedLen=${env.blobRecordPacked.size}")
        yield()

        /**
         * runCatching turns unpack exceptions into null, so an absent blob and a corrupt blob look
         * the same here.
         */
        val blob = runCatching { WireCodec.unpack(VaultBlob.serializer(), env.blobRecordPacked) }.getOrNull()
        yield()
        if (blob == null) {
            ZetrTrace.log("vault-restore", "blob unpack failed — blob not found or malformed")
            return null
        }
        ZetrTrace.log("vault-restore", "blob ok vaultId=${blob.vaultId.toHex().take(8)} kdfProfile=${blob.kdfProfileId}")
        yield()

        val encrypted = runCatching { WireCodec.unpack(VaultEncryptedPayload.serializer(), blob.ciphertext) }.getOrNull()
        yield()
        if (encrypted == null) {
            ZetrTrace.log("vault-restore", "encrypted payload unpack failed")
            return null
        }
        ZetrTrace.log("vault-restore", "encrypted payload ok saltLen=${encrypted.salt.size} ciphertextLen=${encrypted.ciphertext.size}")
        yield()

        /**
         * The decryption settings come from the profile recorded in the blob, not from any choice
         * made by the caller.
         */
        val plain = VaultCrypto.decryptPayload(encrypted, passphrase, policy.policyFor(blob.kdfProfileId))
        yield()
        if (plain == null) {
            ZetrTrace.log("vault-restore", "decryptPayload failed — MAC mismatch or wrong passphrase (kdfProfile=${blob.kdfProfileId})")
            return null
        }
        ZetrTrace.log("vault-restore", "decryptPayload ok plainLen=${plain.size}")
        yield()

        /**
         * The final unpack logs its outcome either way and yields null on failure.
         */
        return runCatching { WireCodec.unpack(VaultSnapshot.serializer(), plain) }.let { r ->
            r.onFailure { e -> ZetrTrace.log("vault-restore", "VaultSnapshot unpack failed: ${e.message}") }
            r.onSuccess { ZetrTrace.log("vault-restore", "VaultSnapshot unpack ok") }
            r.getOrNull()
        }
    }

    /**
     * Tries a default VaultPolicyConfig first to skip the policy RPC when the defaults decrypt.
     * Otherwise it fetches the node policy and repeats the whole fetch-and-decrypt, so a wrong
     * passphrase costs two blob fetches plus one getPolicy.
     */
    suspend fun restoreSnapshotByAlias(
        login: String,
        realm: String,
        passphrase: String,
    ): VaultSnapshot? {
        val quickPolicy = VaultPolicyConfig()
        restoreSnapshotByAlias(login, realm, passphrase, quickPolicy)?.let { return it }
        ZetrTrace.log("vault-restore", "default policy restore failed; fetching node policy")
        val policy = getPolicy().policy
        return restoreSnapshotByAlias(login, realm, passphrase, policy)
    }

    suspend fun close() {
        rpc.close()
    }

    /**
     * Converts the payload to the UByteArray the key expects and wraps the signature bytes back
     * into BinaryData.
     */
    private fun sign(
        signingKey: SigningSecretKey,
        payload: BinaryData,
    ): BinaryData = BinaryData.of(signingKey.sign(payload.toByteArray().asUByteArray()))

    companion object {
        /**
         * Pick a KDF profile for backup given the set allowed by the node policy.
         *
         * Preference order:
         *  1. [preferred], if explicitly given AND allowed.
         *  2. [VaultKdfProfileId.PARANOID].
         *  3. [VaultKdfProfileId.MEDIUM].
         *  4. [VaultKdfProfileId.TESTONLY].
         *  5. Throw if none of the above are present.
         */
        fun selectBackupProfile(
            allowedProfiles: Set<VaultKdfProfileId>,
            preferred: VaultKdfProfileId? = null,
        ): VaultKdfProfileId {
            // For example, with allowed {MEDIUM, TESTONLY} and preferred PARANOID, the preference
            // is not allowed and PARANOID is absent, so MEDIUM is returned. An empty set reaches
            // error() and throws IllegalStateException.
            if (preferred != null && preferred in allowedProfiles) return preferred
            if (VaultKdfProfileId.PARANOID in allowedProfiles) return VaultKdfProfileId.PARANOID
            if (VaultKdfProfileId.MEDIUM in allowedProfiles) return VaultKdfProfileId.MEDIUM
            if (VaultKdfProfileId.TESTONLY in allowedProfiles) return VaultKdfProfileId.TESTONLY
            error("vault policy has no allowed kdf profiles")
        }
    }
}
