/*
 * Shared fixtures for the bus tests: fresh node key configurations, a pair of sessions joined
 * through one in-memory transport hub, principal ids taken from signing keys, and signed
 * entitlement records. Crypto is initialised inside nodeConfig, so linkedPair's default arguments
 * and any test that starts with nodeConfig have it ready before keys are made.
 */
package net.sylerio.zetr.bus

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.core.Ed25519EntitlementSignatureVerifier
import net.sylerio.zetr.bus.core.EntitlementRecord
import net.sylerio.zetr.bus.core.RightToken
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.InMemoryNodeTransportFactory
import net.sylerio.zetr.bus.protocol.InMemoryNodeTransportHub
import net.sylerio.zetr.bus.protocol.InMemoryNodeTransportOptions
import net.sylerio.zetr.bus.protocol.NodeEndpoint
import net.sylerio.zetr.bus.protocol.NodeId
import net.sylerio.zetr.bus.protocol.NodeTransportNodeConfig
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.PrincipalId

fun nodeConfig(): NodeTransportNodeConfig {
    // Runs before any key is generated, since this may be a caller's first crypto use; the node id
    // is then derived from the signing key.
    initCrypto()
    val signing = SigningSecretKey.new()
    val decryption = DecryptingSecretKey.new()
    val id = NodeId.fromSigningKey(signing)
    // The endpoint factory takes only a port and fills in everything else from this node's id and
    // public decryption key, so every endpoint it yields names the same node.
    return NodeTransportNodeConfig(signing, decryption) { port ->
        NodeEndpoint(id, "in-memory", port, "in-memory", id.value, BinaryData.of(decryption.publicKey.keyBytes))
    }
}

/** Node a dials node b through one hub; returns (a's session, b's session). */
suspend fun linkedPair(
    a: NodeTransportNodeConfig = nodeConfig(),
    b: NodeTransportNodeConfig = nodeConfig(),
    options: InMemoryNodeTransportOptions = InMemoryNodeTransportOptions(),
): Pair<NodeTransportSession, NodeTransportSession> = coroutineScope {
    val hub = InMemoryNodeTransportHub(listOf(a, b))
    // Accept on b runs in its own coroutine so it is already waiting when a dials, and awaiting it
    // after the dial pairs the two ends. Because this is a coroutineScope, a handshake failure on
    // either side is thrown from this call.
    val accepted = async { InMemoryNodeTransportFactory(hub, b.nodeId.value, options).accept() }
    InMemoryNodeTransportFactory(hub, a.nodeId.value, options).dial(b.publicEndpointFactory(0)) to accepted.await()
}

fun principal(key: SigningSecretKey = SigningSecretKey.new()) = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))

fun entitlement(
    issuer: SigningSecretKey,
    principalId: PrincipalId,
    tier: RightsTier = RightsTier.KNOWN,
    grants: Set<RightToken> = setOf(RightToken.PUBLISH, RightToken.RETENTION_DURABLE),
    version: Long = 1,
): EntitlementRecord {
    // Valid from 0 to 10_000 seconds, with issuer and changedBy both set to the issuer's
    // principal. The signature starts empty and is filled in by the copy returned below.
    val unsigned = EntitlementRecord(
        recordId = EntitlementId(BinaryData.random(8)), principalId = principalId, tier = tier, grants = grants,
        issuedAtSec = 0, notBeforeSec = 0, expiresAtSec = 10_000, version = version,
        issuerId = principal(issuer), changedBy = principal(issuer), signature = BinaryData.EMPTY,
    )
    // Signs the bytes that Ed25519EntitlementSignatureVerifier derives from the unsigned record,
    // then returns a copy carrying that signature, so a verifier recomputing the same payload can
    // check it.
    val payload = Ed25519EntitlementSignatureVerifier.signingPayload(unsigned).toByteArray().asUByteArray()
    return unsigned.copy(signature = BinaryData.of(issuer.sign(payload)))
}
