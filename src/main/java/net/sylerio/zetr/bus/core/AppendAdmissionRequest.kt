/*
 * Append admission request. Construction throws IllegalArgumentException unless
 * estimatedBlockBytes is positive, so zero is rejected.
 */
package net.sylerio.zetr.bus.core

data class AppendAdmissionRequest(
    val retentionClass: RetentionClass,
    val estimatedBlockBytes: Long,
) {
    init {
        require(estimatedBlockBytes > 0) { "estimatedBlockBytes must be > 0" }
    }
}
