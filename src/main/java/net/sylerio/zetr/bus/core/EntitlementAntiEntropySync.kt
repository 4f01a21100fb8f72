/*
 * Reconciles the local entitlement store with one remote peer in a single pass. Both sides'
 * digests are compared per principal, and the local records the peer lacks or holds older are
 * pushed first. Then the remote records the store lacks or holds older are pulled, and each one
 * goes through applyPulledRecord. The validation and upsert outcomes are tallied into an
 * EntitlementSyncReport. The counters live only for one call; the default apply function writes
 * into the same localStore that the digest and push steps read.
 */
package net.sylerio.zetr.bus.core

import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Anti-entropy sync pass using digest-diff semantics. By default a pulled record is stored only
 * when EntitlementValidator finds it VALID: issued by one of [trustedIssuers] (none by default),
 * signed by it and within its time window now.
 */
class EntitlementAntiEntropySync(
    private val localStore: EntitlementStore,
    trustedIssuers: Set<PrincipalId> = emptySet(),
    private val applyPulledRecord: suspend (EntitlementRecord) -> EntitlementReplicationApplyResult = { record ->
        val validation = EntitlementValidator.validate(
            record, record.principalId, Clock.System.now().epochSeconds, trustedIssuers, Ed25519EntitlementSignatureVerifier,
        )
        val upsert = if (validation == EntitlementValidationResult.VALID) localStore.upsert(record) else null
        EntitlementReplicationApplyResult(validation = validation, upsert = upsert)
    },
) {
    // When both sides hold the same version but the second digest element differs, the principal
    // lands in both lists. It is then pushed and also pulled, so each side sees the other's
    // record.
    suspend fun syncWith(remote: EntitlementSyncProtocol): EntitlementSyncReport {
        val localDigest = localStore.listDigest()
        val remoteDigest = remote.digest()

        // A principal is pulled if only the remote holds it or the remote version is higher. For
        // example, local 2 and remote 5 pulls it, while local 5 and remote 2 never does.
        val pullPrincipals = remoteDigest.filter { (principal, remoteEntry) ->
            val localEntry = localDigest[principal]
            when {
                localEntry == null -> true
                remoteEntry.first > localEntry.first -> true
                remoteEntry.first < localEntry.first -> false
                // Same version: pull if the entries differ.
                else -> remoteEntry.second != localEntry.second
            }
        }.map { it.key }
        // Mirrors the pull rule from the local side, so a principal missing remotely or older
        // there is pushed.
        val pushPrincipals = localDigest.filter { (principal, localEntry) ->
            val remoteEntry = remoteDigest[principal]
            when {
                remoteEntry == null -> true
                localEntry.first > remoteEntry.first -> true
                localEntry.first < remoteEntry.first -> false
                else -> localEntry.second != remoteEntry.second
            }
        }.map { it.key }

        // mapNotNull drops principals whose record get no longer returns, so pushed can be smaller
        // than the push list.
        val recordsToPush = pushPrincipals.mapNotNull { localStore.get(it) }
        if (recordsToPush.isNotEmpty()) {
            remote.push(recordsToPush)
        }

        val pulled = if (pullPrincipals.isEmpty()) {
            emptyList()
        } else {
            remote.pull(pullPrincipals)
        }

        var inserted = 0
        var updated = 0
        var ignoredOlder = 0
        var rejectedConflict = 0
        var rejectedPrincipalMismatch = 0
        var rejectedIssuerNotTrusted = 0
        var rejectedSignatureInvalid = 0
        var rejectedNotYetValid = 0
        var rejectedExpired = 0

        for (record in pulled) {
            val result = applyPulledRecord(record)
            when (result.validation) {
                EntitlementValidationResult.VALID -> when (result.upsert) {
                    EntitlementUpsertResult.INSERTED -> inserted += 1
                    EntitlementUpsertResult.UPDATED -> updated += 1
                    // The default apply function returns null only for non-VALID results, so a
                    // null here under VALID comes only from a supplied applyPulledRecord.
                    null, EntitlementUpsertResult.IGNORED_OLDER_OR_EQUAL_VERSION -> ignoredOlder += 1
                    EntitlementUpsertResult.REJECTED_VERSION_HASH_CONFLICT -> rejectedConflict += 1
                }
                EntitlementValidationResult.PRINCIPAL_MISMATCH -> rejectedPrincipalMismatch += 1
                EntitlementValidationResult.ISSUER_NOT_TRUSTED -> rejectedIssuerNotTrusted += 1
                EntitlementValidationResult.SIGNATURE_INVALID -> rejectedSignatureInvalid += 1
                EntitlementValidationResult.NOT_YET_VALID -> rejectedNotYetValid += 1
                EntitlementValidationResult.EXPIRED -> rejectedExpired += 1
            }
        }

        // The pulled count is every record received, whether or not it was stored.
        return EntitlementSyncReport(
            pushed = recordsToPush.size,
            pulled = pulled.size,
            inserted = inserted,
            updated = updated,
            ignored = ignoredOlder,
            conflicts = rejectedConflict,
            rejectedPrincipalMismatch = rejectedPrincipalMismatch,
            rejectedUntrustedIssuer = rejectedIssuerNotTrusted,
            rejectedInvalidSignature = rejectedSignatureInvalid,
            rejectedNotYetValid = rejectedNotYetValid,
            rejectedExpired = rejectedExpired,
        )
    }
}
