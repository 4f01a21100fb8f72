/*
 * Pairs an admission verdict with the pressure state reported alongside it.
 */
package net.sylerio.zetr.bus.core

data class AppendAdmissionResult(
    val code: AdmissionResultCode,
    val pressureState: PressureState,
)
