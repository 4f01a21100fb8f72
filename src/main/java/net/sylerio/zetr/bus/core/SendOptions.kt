/*
 * Per-send settings with no tenant, one-way mode, and "default" as both the namespace and the
 * delivery policy key unless overridden.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.ChannelMode

data class SendOptions(
    val tenantId: String? = null,
    val namespace: String = "default",
    val mode: ChannelMode = ChannelMode.ONE_WAY,
    val deliveryPolicyKey: String = "default",
)
