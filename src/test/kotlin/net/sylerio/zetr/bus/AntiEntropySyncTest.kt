/*
 * Tests anti-entropy sync of entitlements and access invites. The first test links two nodes: B
 * serves its stores on lanes of its multiplexer, and A reaches them through lanes for the matching
 * responses. Each sync compares digests, pushes what the remote lacks and pulls what the local
 * store lacks. The second test syncs against store-backed remotes directly. It checks that pulled
 * records with a broken signature, or from an untrusted issuer, never reach the local store.
 */
package net.sylerio.zetr.bus

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.core.AccessInviteAntiEntropySync
import net.sylerio.zetr.bus.core.AccessInviteStateRecord
import net.sylerio.zetr.bus.core.Ed25519EntitlementSignatureVerifier
import net.sylerio.zetr.bus.core.EntitlementAntiEntropySync
import net.sylerio.zetr.bus.core.EntitlementRecord
import net.sylerio.zetr.bus.core.EntitlementReplicationApplyResult
import net.sylerio.zetr.bus.core.EntitlementStore
import net.sylerio.zetr.bus.core.EntitlementValidationResult
import net.sylerio.zetr.bus.core.EntitlementValidator
import net.sylerio.zetr.bus.core.InMemoryAccessInviteStore
import net.sylerio.zetr.bus.core.InMemoryEntitlementStore
import net.sylerio.zetr.bus.core.NodeTransportAccessInviteSyncProtocol
import net.sylerio.zetr.bus.core.NodeTransportAccessInviteSyncResponder
import net.sylerio.zetr.bus.core.NodeTransportEntitlementSyncProtocol
import net.sylerio.zetr.bus.core.NodeTransportEntitlementSyncResponder
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.core.StoreBackedAccessInviteSyncProtocol
import net.sylerio.zetr.bus.core.StoreBackedEntitlementSyncProtocol
import net.sylerio.zetr.bus.core.ValidatingEntitlementSyncProtocol
import net.sylerio.zetr.bus.core.accessInviteSigningPayload
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType.*
import net.sylerio.zetr.bus.protocol.NodeTransportSessionMultiplexer

class AntiEntropySyncTest {
    init {
        initCrypto()
    }

    private val issuer = SigningSecretKey.new()

    /**
     * Builds the apply step used on both nodes. A record is upserted only when
     * EntitlementValidator rates it VALID against the single trusted issuer. The result carries
     * the validation together with the upsert result, or null when nothing was written.
     */
    private fun validatingApply(store: EntitlementStore): suspend (EntitlementRecord) -> EntitlementReplicationApplyResult = { record ->
        val validation = EntitlementValidator.validate(record, record.principalId, 100, setOf(principal(issuer)), Ed25519EntitlementSignatureVerifier)
        EntitlementReplicationApplyResult(validation, if (validation == EntitlementValidationResult.VALID) store.upsert(record) else null)
    }

    /**
     * Builds the invite with an empty signature, signs its signing payload with the given key,
     * then copies the signature in. codeHash is random, so each call gives a distinct invite.
     */
    private fun invite(version: Long, by: SigningSecretKey = issuer) = AccessInviteStateRecord(
        codeHash = BinaryData.random(16), tier = RightsTier.KNOWN, createdBy = principal(by), createdAtSec = 1,
        expiresAtSec = 100, version = version, issuerId = principal(by), changedBy = principal(by), signature = BinaryData.EMPTY,
    ).let { it.copy(signature = BinaryData.of(by.sign(accessInviteSigningPayload(it).toByteArray().asUByteArray()))) }

    @Test
    fun twoNodesConvergeEntitlementsAndAccessInvites() = runBlocking {
        val (sa, sb) = linkedPair()
        val muxA = NodeTransportSessionMultiplexer(sa, this)
        val muxB = NodeTransportSessionMultiplexer(sb, this)
        val entA = InMemoryEntitlementStore().apply { upsert(entitlement(issuer, principal())) }
        val entB = InMemoryEntitlementStore().apply {
            upsert(entitlement(issuer, principal()))
            upsert(entitlement(issuer, principal()).copy(tier = RightsTier.AUTHORITY)) // signature no longer matches
        }
        val invA = InMemoryAccessInviteStore().apply { upsert(invite(1)) }
        val invB = InMemoryAccessInviteStore().apply { upsert(invite(2)) }

        // B's lanes take requests and pushes, while A's lanes below take the matching responses.
        val entLaneB = muxB.openLane(setOf(AUTHZ_DIGEST_REQ, AUTHZ_PULL_REQ, AUTHZ_PUSH))
        val invLaneB = muxB.openLane(setOf(ACCESS_INVITE_DIGEST_REQ, ACCESS_INVITE_PULL_REQ, ACCESS_INVITE_PUSH))
        launch { NodeTransportEntitlementSyncResponder(ValidatingEntitlementSyncProtocol(entB, validatingApply(entB))).serve(entLaneB) }
        launch { NodeTransportAccessInviteSyncResponder(StoreBackedAccessInviteSyncProtocol(invB)).serve(invLaneB) }
        val remoteEnt = NodeTransportEntitlementSyncProtocol(muxA.openLane(setOf(AUTHZ_DIGEST_RESP, AUTHZ_PULL_RESP)))
        val remoteInv = NodeTransportAccessInviteSyncProtocol(muxA.openLane(setOf(ACCESS_INVITE_DIGEST_RESP, ACCESS_INVITE_PULL_RESP)))

        val entReport = EntitlementAntiEntropySync(entA, applyPulledRecord = validatingApply(entA)).syncWith(remoteEnt)
        // A pushes its one record and pulls B's two. The valid one is inserted and the AUTHORITY
        // copy, whose signature no longer matches, is rejected, which leaves A with 2.
        assertEquals(listOf(1, 2, 1, 1), with(entReport) { listOf(pushed, pulled, inserted, rejectedInvalidSignature) })
        assertEquals(2, entA.listAll().size)
        // B's two records plus A's pushed one give 3.
        assertEquals(3, remoteEnt.digest().size) // the digest request is served after the push

        val invReport = AccessInviteAntiEntropySync(invA, setOf(principal(issuer))).syncWith(remoteInv)
        // Each side holds one distinct invite, so one is pushed and one is pulled and inserted,
        // after which both digests match.
        assertEquals(listOf(1, 1, 1), with(invReport) { listOf(pushed, pulled, inserted) })
        assertEquals(invA.listDigest(), remoteInv.digest())
        // Cancels the responders and any other children of this scope, since runBlocking waits for
        // its children before returning.
        coroutineContext.cancelChildren()
    }

    @Test
    fun pulledRecordsOfAnUntrustedIssuerOrWithABadSignatureAreNotStored() = runBlocking {
        val trusted = setOf(principal(issuer))
        val entA = InMemoryEntitlementStore()
        val entB = InMemoryEntitlementStore().apply {
            upsert(entitlement(issuer, principal()).copy(tier = RightsTier.AUTHORITY))
            upsert(entitlement(SigningSecretKey.new(), principal()))
        }
        // B's two records are both pulled. The tier change breaks one signature and the other
        // comes from an issuer outside trusted, so each counter is 1 and A stays empty.
        val ent = EntitlementAntiEntropySync(entA, trusted).syncWith(StoreBackedEntitlementSyncProtocol(entB))
        assertEquals(listOf(1, 1, 0), listOf(ent.rejectedInvalidSignature, ent.rejectedUntrustedIssuer, entA.listAll().size))
        val invA = InMemoryAccessInviteStore()
        // Gives invites the same two faults: a tier changed after signing, and a signer outside
        // the trusted set.
        val invB = InMemoryAccessInviteStore().apply { upsert(invite(1).copy(tier = RightsTier.AUTHORITY)); upsert(invite(1, SigningSecretKey.new())) }
        val inv = AccessInviteAntiEntropySync(invA, trusted).syncWith(StoreBackedAccessInviteSyncProtocol(invB))
        assertEquals(listOf(1, 1, 0), listOf(inv.rejectedInvalidSignature, inv.rejectedUntrustedIssuer, invA.listAll().size))
    }
}
