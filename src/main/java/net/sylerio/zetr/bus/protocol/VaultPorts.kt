/*
 * Defines the single bus port for vault and alias RPC commands and keeps the old names as
 * deprecated aliases.
 */
package net.sylerio.zetr.bus.protocol

object VaultPorts {
    /**
     * The four aliases below copy this value, so changing it moves all of them with it.
     */
    val VAULT_RPC: UShort = 0xA822u
    // Compatibility aliases: all resolve to VAULT_RPC.
    @Deprecated("Use VAULT_RPC for all vault/alias RPC commands")
    val VAULT_PUT: UShort = VAULT_RPC
    @Deprecated("Use VAULT_RPC for all vault/alias RPC commands")
    val VAULT_GET: UShort = VAULT_RPC
    @Deprecated("Use VAULT_RPC for all vault/alias RPC commands")
    val ALIAS_PUT: UShort = VAULT_RPC
    @Deprecated("Use VAULT_RPC for all vault/alias RPC commands")
    val ALIAS_GET: UShort = VAULT_RPC
}
