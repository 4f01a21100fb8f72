package net.sylerio.zetr.bus.core

/**
 * Rights in effect: the tier, the allowed operations and the limits.
 *
 * @property allowedOperations operations that are allowed
 */
data class EffectiveRights(
    val tier: RightsTier,
    val allowedOperations: Set<RightToken>,
    val maxPayloadBytes: Long,
    val maxStoredBytes: Long? = null,
    val maxRecipients: Int,
    val requestsPerSecond: Long,
    val ingressBytesPerSecond: Long,
    val allowDurableRetention: Boolean,
    val allowArchiveRetention: Boolean,
)
