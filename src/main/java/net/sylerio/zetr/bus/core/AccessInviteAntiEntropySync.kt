/*
 * Reconciles access-invite records between a local store and a remote peer by comparing digests
 * that map each hash to a version and state pair. syncWith first pushes the local records the
 * remote is behind on. It then pulls the records the local side is behind on and passes each
 * through applyPulledRecord. By default that function checks the issuer and then the signature
 * before upserting. Each pulled record's outcome is tallied into a single report.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * By default a pulled record is stored only when its issuer is one of [trustedIssuers] (none by
 * default) and its signature verifies.
 */
class AccessInviteAntiEntropySync(
    private val localStore: AccessInviteStore,
    trustedIssuers: Set<PrincipalId> = emptySet(),
    private val applyPulledRecord: suspend (AccessInviteStateRecord) -> AccessInviteReplicationApplyResult = { record ->
        val validation = when {
            /**
             * The issuer is checked first, so an untrusted record is counted as untrusted even
             * when its signature is also bad. With the default empty set, every pulled record is
             * rejected here unless a custom applyPulledRecord is supplied.
             */
            record.issuerId !in trustedIssuers -> AccessInviteValidationResult.ISSUER_NOT_TRUSTED
            !accessInviteSignatureValid(record) -> AccessInviteValidationResult.SIGNATURE_INVALID
            else -> AccessInviteValidationResult.VALID
        }
        AccessInviteReplicationApplyResult(
            validation = validation,
            upsert = if (validation == AccessInviteValidationResult.VALID) localStore.upsert(record) else null
        )
    }
) {
    // Both digests are read once at the start, so changes made on either side during the call are
    // not considered.
    suspend fun syncWith(remote: AccessInviteSyncProtocol): AccessInviteSyncReport {
        val localDigest = localStore.listDigest()
        val remoteDigest = remote.digest()

        // A side is ahead for a hash when the other lacks it, has a lower version,
        // or has the same version with a different state.
        val pullHashes = remoteDigest.filter { (hash, remoteSummary) ->
            val remoteVersion = remoteSummary.first
            val remoteState = remoteSummary.second
            val localSummary = localDigest[hash]
            localSummary == null ||
                remoteVersion > localSummary.first ||
                (remoteVersion == localSummary.first && remoteState != localSummary.second)
        }.keys.toList()

        // A hash with equal versions but different states, such as local (3, A) against remote (3,
        // B), lands in both this list and pullHashes, so it is pushed and pulled.
        val pushHashes = localDigest.filter { (hash, localSummary) ->
            val localVersion = localSummary.first
            val localState = localSummary.second
            val remoteSummary = remoteDigest[hash]
            remoteSummary == null ||
                localVersion > remoteSummary.first ||
                (localVersion == remoteSummary.first && localState != remoteSummary.second)
        }.keys.toList()

        // mapNotNull skips hashes whose record is no longer in the store, so pushed can be smaller
        // than pushHashes.
        val records = pushHashes.mapNotNull { localStore.get(it) }
        if (records.isNotEmpty()) remote.push(records)

        // Skips the remote call entirely when nothing is behind locally.
        val pulled = if (pullHashes.isEmpty()) emptyList() else remote.pull(pullHashes)

        var inserted = 0
        var updated = 0
        var ignored = 0
        var rejectedConflict = 0
        var issuerNotTrusted = 0
        var signatureInvalid = 0

        pulled.forEach { record ->
            val apply = applyPulledRecord(record)
            when (apply.validation) {
                AccessInviteValidationResult.ISSUER_NOT_TRUSTED -> issuerNotTrusted += 1
                AccessInviteValidationResult.SIGNATURE_INVALID -> signatureInvalid += 1
                AccessInviteValidationResult.VALID -> when (apply.upsert) {
                    AccessInviteUpsertResult.INSERTED -> inserted += 1
                    AccessInviteUpsertResult.UPDATED -> updated += 1
                    AccessInviteUpsertResult.IGNORED_OLDER_OR_EQUAL_VERSION -> ignored += 1
                    AccessInviteUpsertResult.REJECTED_VERSION_HASH_CONFLICT -> rejectedConflict += 1
                    // A VALID result with no upsert outcome can only come from a custom
                    // applyPulledRecord, and it is counted as ignored.
                    null -> ignored += 1
                }
            }
        }

        // Each pulled record increments exactly one counter, so the six outcome counts always add
        // up to pulled.
        return AccessInviteSyncReport(
            pushed = records.size,
            pulled = pulled.size,
            inserted = inserted,
            updated = updated,
            ignored = ignored,
            conflicts = rejectedConflict,
            rejectedUntrustedIssuer = issuerNotTrusted,
            rejectedInvalidSignature = signatureInvalid
        )
    }
}
