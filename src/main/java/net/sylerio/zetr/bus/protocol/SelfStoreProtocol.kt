/*
 * Defines the canonical byte forms the self-store protocol relies on: slot ids, the signable
 * payloads for blobs and heads, and hashes of whole records. The signing payloads pack every
 * record field except ownerSignature. This lets SelfStoreCrypto sign a record that has an empty
 * signature and later verify the finished record against identical bytes. The record hashes work
 * differently: they pack the full serialized record, signature included.
 */
package net.sylerio.zetr.bus.protocol

/**
 * Computes the canonical logical slot identifier.
 *
 * Contract:
 * - slot id is the [WireCodec.hash] of the domain-separated payload
 *   `"zetr:self-store:slot:v1|" + ownerPrincipalId + "|" + namespace + "|" + logicalName`
 * - namespace and logical name are UTF-8 strings and are trimmed before encoding
 * - both must be non-blank
 */
fun computeSelfStoreSlotId(
    ownerPrincipalId: PrincipalId,
    namespace: String,
    logicalName: String,
): BinaryData {
    require(namespace.isNotBlank()) { "namespace must not be blank" }
    require(logicalName.isNotBlank()) { "logicalName must not be blank" }
    // The parts are joined with "|" and have no length prefixes. Because of trimming, namespace "
    // notes " and "notes" give the same slot id for the same owner and logical name.
    val payload = "zetr:self-store:slot:v1|".encodeToByteArray() +
        ownerPrincipalId.value.toByteArray() +
        "|".encodeToByteArray() +
        namespace.trim().encodeToByteArray() +
        "|".encodeToByteArray() +
        logicalName.trim().encodeToByteArray()
    return WireCodec.hash(BinaryData.of(payload))
}

/**
 * The version field comes from the blob itself, so a change of version also changes the signed
 * bytes.
 */
fun selfStoredBlobSigningPayload(blob: SelfStoredBlob): BinaryData =
    WireCodec.pack(
        SelfStoredBlobSignable.serializer(),
        SelfStoredBlobSignable(
            version = blob.version,
            ownerPrincipalId = blob.ownerPrincipalId,
            slotId = blob.slotId,
            seq = blob.seq,
            createdAtMs = blob.createdAtMs,
            prevBlobHash = blob.prevBlobHash,
            nonce = blob.nonce,
            ciphertext = blob.ciphertext,
            ciphertextHash = blob.ciphertextHash,
        ),
    )

fun selfStoredHeadSigningPayload(head: SelfStoredHead): BinaryData =
    WireCodec.pack(
        SelfStoredHeadSignable.serializer(),
        SelfStoredHeadSignable(
            version = head.version,
            ownerPrincipalId = head.ownerPrincipalId,
            slotId = head.slotId,
            latestSeq = head.latestSeq,
            latestBlobHash = head.latestBlobHash,
            updatedAtMs = head.updatedAtMs,
            state = head.state,
        ),
    )

/**
 * Hashes the complete blob, signature included, so two blobs with identical content but different
 * signatures hash differently.
 */
fun selfStoredBlobHash(blob: SelfStoredBlob): BinaryData =
    WireCodec.hash(WireCodec.pack(SelfStoredBlob.serializer(), blob))

/**
 * Hashes the complete head, signature and state included.
 */
fun selfStoredHeadHash(head: SelfStoredHead): BinaryData =
    WireCodec.hash(WireCodec.pack(SelfStoredHead.serializer(), head))
