/*
 * Pins the bus core's pure decision functions to exact boundary values: block retention for each
 * retention class, storage pressure states and append admission, per-channel producer sequence
 * checks, and channel id derivation. Each test builds its inputs directly and calls the deciders
 * with no node or transport. Every expected result therefore follows from the numbers written in
 * the test.
 */
package net.sylerio.zetr.bus

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.sylerio.zetr.bus.core.*
import net.sylerio.zetr.bus.core.PressureState.*
import net.sylerio.zetr.bus.core.SequenceValidationResult.*
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientId

class NodePolicyTest {
    /**
     * Builds retention facts with the leading value fixed at 0 and nowMs as the clock, so each
     * threshold below is met exactly when nowMs equals it; ackedAt stays null unless a durable ack
     * is under test.
     */
    private fun facts(nowMs: Long, propagated: Boolean = false, acked: Boolean = false, ackedAt: Long? = null, manual: Boolean = false) =
        BlockRetentionFacts(0, nowMs, propagated, acked, ackedAt, manual)

    @Test
    fun retentionDeletesAtItsThresholds() {
        // Without propagation the block is deleted at ttlMs 1000, so 999 keeps it and 1000 deletes
        // it. Once propagated, only minHoldMs 100 must pass, so 99 keeps it and 100 deletes it.
        val eph = DeliveryRetentionPolicy("e", RetentionClass.EPHEMERAL, ephemeral = EphemeralRetention(ttlMs = 1000, minHoldMs = 100))
        assertFalse(RetentionDecider.shouldDelete(eph, facts(999)))
        assertTrue(RetentionDecider.shouldDelete(eph, facts(1000)))
        assertFalse(RetentionDecider.shouldDelete(eph, facts(99, propagated = true)))
        assertTrue(RetentionDecider.shouldDelete(eph, facts(100, propagated = true)))
        // An ack at 100 with ackGraceMs 50 makes 150 the first time that deletes. An unacked block
        // at 9_999 is still inside maxRetentionMs 10_000.
        val dur = DeliveryRetentionPolicy("d", RetentionClass.DURABLE, durable = DurableRetention(maxRetentionMs = 10_000, ackGraceMs = 50))
        assertFalse(RetentionDecider.shouldDelete(dur, facts(149, acked = true, ackedAt = 100)))
        assertTrue(RetentionDecider.shouldDelete(dur, facts(150, acked = true, ackedAt = 100)))
        assertFalse(RetentionDecider.shouldDelete(dur, facts(9_999)))
        // With manualDeleteOnly the block outlives maxRetentionMs 500 by far, at 1_000_000, yet
        // the manual flag deletes it at time 1.
        val arc = DeliveryRetentionPolicy("a", RetentionClass.ARCHIVE, archive = ArchiveRetention(maxRetentionMs = 500, manualDeleteOnly = true))
        assertFalse(RetentionDecider.shouldDelete(arc, facts(1_000_000)))
        assertTrue(RetentionDecider.shouldDelete(arc, facts(1, manual = true)))
    }

    @Test
    fun storagePressureUsesThresholdsWithHysteresis() {
        // With maxLedgerBytes 1000 the asserted ledger bounds are 900 for DEGRADED and 1000 for
        // CRITICAL. By free disk, 200 is already DEGRADED and 100, equal to minFreeDiskBytes, is
        // CRITICAL.
        val policy = StoragePressurePolicy(maxLedgerBytes = 1000, minFreeDiskBytes = 100)
        fun state(ledger: Long, free: Long?, prev: PressureState? = null) =
            StoragePressureDecider.resolveState(policy, StoragePressureSnapshot(ledger, free), prev)
        assertEquals(listOf(NORMAL, DEGRADED, CRITICAL), listOf(state(899, null), state(900, null), state(1000, null)))
        assertEquals(listOf(DEGRADED, CRITICAL), listOf(state(0, 200), state(0, 100)))
        // once degraded, it stays so until usage falls to the recovery level
        assertEquals(listOf(DEGRADED, NORMAL), listOf(state(850, null, DEGRADED), state(800, null, DEGRADED)))
        val degraded = StoragePressureSnapshot(950, null)
        // A ledger of 950 lies in the DEGRADED band. There an ephemeral append of size 10 is
        // refused while a durable one of the same size is accepted, so admission depends on the
        // retention class.
        fun admit(cls: RetentionClass) = StoragePressureDecider.decideAppendAdmission(policy, degraded, AppendAdmissionRequest(cls, 10)).code
        assertEquals(AdmissionResultCode.REJECTED_DISK_PRESSURE, admit(RetentionClass.EPHEMERAL))
        assertEquals(AdmissionResultCode.ACCEPTED, admit(RetentionClass.DURABLE))
    }

    @Test
    fun sequenceValidatorSeesGapsReplaysAndConflicts() {
        // One validator carries state across every check below, so each verdict depends on the
        // calls made before it; the last check shows that this state is kept separately per
        // channel.
        val validator = SequenceValidator()
        val producer = BinaryData.random(8)
        val (h1, h2) = BinaryData.random(8) to BinaryData.random(8)
        fun check(seq: Long, hash: BinaryData, channel: String = "ch-1") = validator.validateAndRecord(channel, producer, seq, hash)
        assertEquals(ACCEPTED_NEW, check(1, h1))
        assertEquals(ACCEPTED_DUPLICATE, check(1, h1))
        // The same sequence with a different hash is a conflict, not a duplicate.
        assertEquals(REJECTED_CONFLICT, check(1, h2))
        assertEquals(ACCEPTED_NEW, check(5, h2)) // a gap is accepted
        assertEquals(REJECTED_STALE, check(3, h1)) // filling it later is too late
        assertEquals(ACCEPTED_NEW, check(3, h1, channel = "ch-2"))
    }

    @Test
    fun channelIdIgnoresRecipientOrderButNotMode() {
        val sender = BinaryData.random(8)
        val (r1, r2) = ClientId(BinaryData.random(8)) to ClientId(BinaryData.random(8))
        // The same sender and recipients give one id in either insertion order, while MUTUAL mode
        // with the same parties gives another, so the id covers the mode but not the recipient
        // order.
        val id = BusManagedChannelResolver.resolveChannelId(sender, linkedSetOf(r1, r2), SendOptions())
        assertEquals(id, BusManagedChannelResolver.resolveChannelId(sender, linkedSetOf(r2, r1), SendOptions()))
        assertTrue(id.value.startsWith("ch-"))
        val mutual = SendOptions(mode = net.sylerio.zetr.bus.protocol.ChannelMode.MUTUAL)
        assertTrue(id != BusManagedChannelResolver.resolveChannelId(sender, setOf(r1, r2), mutual))
    }
}
