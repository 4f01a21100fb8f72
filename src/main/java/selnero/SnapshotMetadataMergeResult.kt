/*
 * Carries four nullable values from a snapshot metadata merge: a name, an icon, and the instant
 * and principal of the last metadata update.
 */
package selnero

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

@OptIn(ExperimentalTime::class)
internal data class SnapshotMetadataMergeResult(
    val name: String?,
    val icon: BinaryData?,
    val metadataUpdatedAt: Instant?,
    val metadataUpdatedBy: PrincipalId?,
)
