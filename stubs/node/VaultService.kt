// Stand-in for the project's node server, which can't be had: its vault service (VaultRpc on
// VaultPorts.VAULT_RPC), in memory. Blobs and alias pointers must carry their owner's signature;
// a vault or alias keeps its first owner; a vault is read only with the alias's access proof.
package node

import net.sylerio.zetr.bus.protocol.AliasGetEnvelope
import net.sylerio.zetr.bus.protocol.AliasPointer
import net.sylerio.zetr.bus.protocol.AliasPutResult
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultAliasPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultBlob
import net.sylerio.zetr.bus.protocol.VaultGetEnvelope
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultPutResult
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.aliasPointerSigningPayload
import net.sylerio.zetr.bus.protocol.computeVaultAliasKey
import net.sylerio.zetr.bus.protocol.vaultBlobSigningPayload
import net.sylerio.zetr.rpc.AliasAvailabilityCheckResult
import net.sylerio.zetr.rpc.RpcLocalInterface
import net.sylerio.zetr.rpc.VaultPolicyGetResult
import net.sylerio.zetr.rpc.VaultRpc

class VaultService(private val policy: VaultPolicyConfig, private val nodeDomain: String) {
    internal val blobs = mutableMapOf<BinaryData, VaultBlob>()
    internal val aliases = mutableMapOf<BinaryData, AliasPointer>()

    fun serveOn(li: RpcLocalInterface<String>) {
        li.on(VaultRpc.putVaultBlob) { _, req -> synchronized(this) { put(req.blob) } }
        li.on(VaultRpc.putAliasPointer) { _, req -> synchronized(this) { putAlias(req.pointer) } }
        li.on(VaultRpc.getVaultBlobByAlias) { _, req ->
            val (pointer, blob) = synchronized(this) {
                aliases[computeVaultAliasKey(req.login, req.realm)]
                    ?.takeIf { it.accessProofVerifier == req.accessProof }
                    .let { it to it?.let { p -> blobs[p.vaultIdHint] } }
            }
            // nothing found (or a wrong proof) gives empty records, which the client reads as "none"
            VaultGetEnvelope(
                aliasRecordPacked = pointer?.let { WireCodec.pack(AliasPointer.serializer(), it) } ?: BinaryData.EMPTY,
                blobRecordPacked = blob?.let { WireCodec.pack(VaultBlob.serializer(), it) } ?: BinaryData.EMPTY,
                payload = BinaryData.EMPTY,
                responseNonce = BinaryData.random(12),
            )
        }
        li.on(VaultRpc.getAliasPointer) { _, req ->
            val pointer = synchronized(this) { aliases[computeVaultAliasKey(req.login, req.realm)] }
            AliasGetEnvelope(
                aliasRecordPacked = pointer?.let { WireCodec.pack(AliasPointer.serializer(), it) } ?: BinaryData.EMPTY,
                responseNonce = BinaryData.random(12),
            )
        }
        li.on(VaultRpc.checkAliasAvailability) { _, req ->
            AliasAvailabilityCheckResult(synchronized(this) { computeVaultAliasKey(req.login, req.realm) !in aliases })
        }
        li.on(VaultRpc.getPolicy) { _, _ ->
            val allowed = setOf(VaultKdfProfileId.PARANOID, VaultKdfProfileId.MEDIUM) +
                if (policy.allowTestOnlyProfile) setOf(VaultKdfProfileId.TESTONLY) else emptySet()
            VaultPolicyGetResult(policy, VaultAliasPolicyConfig(nodeDomain), allowed)
        }
    }

    private fun put(blob: VaultBlob): VaultPutResult {
        val current = blobs[blob.vaultId]
        val refusal = when {
            !isSignedBy(blob.ownerPrincipalId, blob.ownerSignature, vaultBlobSigningPayload(blob)) -> "invalid-signature"
            blob.ciphertextHash != WireCodec.hash(blob.ciphertext) -> "ciphertext-hash-mismatch"
            blob.ciphertext.size > policy.maxEncryptedBlobBytes -> "too-large"
            current != null && current.ownerPrincipalId != blob.ownerPrincipalId -> "owner-mismatch"
            current != null && blob.seq < current.seq -> "stale-seq"
            else -> null
        }
        if (refusal == null) blobs[blob.vaultId] = blob
        return VaultPutResult(refusal == null, refusal)
    }

    private fun putAlias(pointer: AliasPointer): AliasPutResult {
        val current = aliases[pointer.aliasKey]
        val refusal = when {
            !isSignedBy(pointer.ownerPrincipalId, pointer.ownerSignature, aliasPointerSigningPayload(pointer)) -> "invalid-signature"
            pointer.aliasKey != computeVaultAliasKey(pointer.aliasNorm, pointer.realm) -> "alias-key-mismatch"
            current != null && current.ownerPrincipalId != pointer.ownerPrincipalId -> "alias owner change refused"
            blobs[pointer.vaultIdHint]?.ownerPrincipalId != pointer.ownerPrincipalId -> "unknown-vault"
            else -> null
        }
        if (refusal == null) aliases[pointer.aliasKey] = pointer
        return AliasPutResult(refusal == null, refusal)
    }
}
