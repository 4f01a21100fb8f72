package net.sylerio.zetr.bus.protocol

/**
 * Vault login identity: a local part and an optional node domain.
 */
data class VaultLogin(
    val localPart: String,
    val nodeDomain: String? = null,
)
