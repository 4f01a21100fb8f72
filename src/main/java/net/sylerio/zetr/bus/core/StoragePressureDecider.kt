/*
 * Turns a storage snapshot and policy into a pressure state, with hysteresis, and then into an
 * append admission decision. Critical limits are checked first and override any prior state.
 * Otherwise the previous state decides which test runs: the degraded thresholds from NORMAL, and
 * the recovery thresholds from DEGRADED or CRITICAL. The hysteresis holds only if callers pass
 * back the state last returned, and null is read as NORMAL.
 */
package net.sylerio.zetr.bus.core

object StoragePressureDecider {
    fun resolveState(
        policy: StoragePressurePolicy,
        snapshot: StoragePressureSnapshot,
        previousState: PressureState? = null,
    ): PressureState {
        if (isCritical(policy, snapshot)) return PressureState.CRITICAL

        val prior = previousState ?: PressureState.NORMAL
        return when (prior) {
            PressureState.NORMAL -> if (isDegraded(policy, snapshot)) PressureState.DEGRADED else PressureState.NORMAL
            PressureState.DEGRADED -> if (isRecovered(policy, snapshot)) PressureState.NORMAL else PressureState.DEGRADED
            // Leaving CRITICAL without full recovery lands in DEGRADED, because the critical
            // limits were already ruled out above.
            PressureState.CRITICAL -> if (isRecovered(policy, snapshot)) PressureState.NORMAL else PressureState.DEGRADED
        }
    }

    fun decideAppendAdmission(
        policy: StoragePressurePolicy,
        snapshot: StoragePressureSnapshot,
        request: AppendAdmissionRequest,
        previousState: PressureState? = null,
    ): AppendAdmissionResult {
        val state = resolveState(policy, snapshot, previousState)
        val result = when (state) {
            PressureState.NORMAL -> AdmissionResultCode.ACCEPTED
            PressureState.CRITICAL -> when (policy.criticalMode) {
                CriticalMode.REJECT_ALL_NEW -> AdmissionResultCode.REJECTED_DISK_PRESSURE
            }
            PressureState.DEGRADED -> when (policy.degradedMode) {
                DegradedMode.ACCEPT_ALL -> AdmissionResultCode.ACCEPTED
                // Only EPHEMERAL appends are refused here, and every other retention class is
                // still accepted.
                DegradedMode.REJECT_EPHEMERAL_FIRST ->
                    if (request.retentionClass == RetentionClass.EPHEMERAL) {
                        AdmissionResultCode.REJECTED_DISK_PRESSURE
                    } else {
                        AdmissionResultCode.ACCEPTED
                    }
            }
        }
        return AppendAdmissionResult(result, state)
    }

    private fun isCritical(policy: StoragePressurePolicy, snapshot: StoragePressureSnapshot): Boolean {
        if (snapshot.ledgerBytes >= policy.maxLedgerBytes) return true
        // When free disk space is unknown, only the ledger limit can make the state critical.
        val free = snapshot.freeDiskBytes ?: return false
        return free <= policy.minFreeDiskBytes
    }

    private fun isDegraded(policy: StoragePressurePolicy, snapshot: StoragePressureSnapshot): Boolean {
        // For example, a max of 1,000,000 and a ratio of 0.8 give 800,000, and toLong() truncates
        // any fraction.
        val ledgerHigh = (policy.maxLedgerBytes * policy.degradedLedgerUsageRatio).toLong()
        if (snapshot.ledgerBytes >= ledgerHigh) return true

        val free = snapshot.freeDiskBytes ?: return false
        val degradedFreeMin = (policy.minFreeDiskBytes * policy.degradedFreeDiskFactor).toLong()
        return free <= degradedFreeMin
    }

    private fun isRecovered(policy: StoragePressurePolicy, snapshot: StoragePressureSnapshot): Boolean {
        val ledgerRecoverMax = (policy.maxLedgerBytes * policy.recoverLedgerUsageRatio).toLong()
        // The check is a strict greater-than, so a ledger exactly at the recovery cap counts as
        // recovered.
        if (snapshot.ledgerBytes > ledgerRecoverMax) return false

        // Unknown free space does not block recovery, which matches how the other checks treat it.
        val free = snapshot.freeDiskBytes ?: return true
        val recoverFreeMin = (policy.minFreeDiskBytes * policy.recoverFreeDiskFactor).toLong()
        return free >= recoverFreeMin
    }
}
